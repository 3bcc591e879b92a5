/*
 * Measures a wall-clock interval: start() and end() each stamp the local date-time and return the
 * same meter for chaining, and the getters format or subtract those stamps. Stamps stay null until
 * set, so start() must run before the start getters, and both calls before seconds() or the end
 * getter.
 */
package com.galrotix.aus.common.tool;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/**
 * 计时器
 * 
 *
 */
public class TimeMeter {
	
	/**
	 * AUS默认DTF
	 */
	private static final DateTimeFormatter AUS_DEFAULT_DTF = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * AUS紧凑型DTF
	 */
	private static final DateTimeFormatter AUS_COMPACTED_DTF = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");
	
	private LocalDateTime startDateTime = null;
	private LocalDateTime endDateTime = null;
	
	/**
	 * 计时开始
	 * @return
	 */
	public TimeMeter start() {
		startDateTime = LocalDateTime.now();
		return this;
	}
	
	/**
	 * 计时结束
	 * @return
	 */
	public TimeMeter end() {
		endDateTime = LocalDateTime.now();
		return this;
	}
	
	/**
	 * 获取AUS默认DTF开始字符串
	 * @return
	 */
	public String getAusDefaultDTFStart() {
		return startDateTime.format(AUS_DEFAULT_DTF);
	}
	
	/**
	 * 获取AUS默认DTF结束字符串
	 * @return
	 */
	public String getAusDefaultDTFEnd() {
		return endDateTime.format(AUS_DEFAULT_DTF);
	}
	
	/**
	 * 获取AUS紧凑型DTF开始字符串
	 * @return
	 */
	public String getCompactedDTFStart() {
		return startDateTime.format(AUS_COMPACTED_DTF);
	}
	
	/**
	 * 获取耗时秒数
	 * @return
	 */
	public long seconds() {
		// Both stamps use the same UTC offset, so the offset cancels; each is cut to whole seconds
		// before subtracting, so 00.900 to 01.100 yields 1 though only 0.2 s passed.
		long start = startDateTime.toInstant(ZoneOffset.UTC).getEpochSecond();
		long end= endDateTime.toInstant(ZoneOffset.UTC).getEpochSecond();
		return  end-start;
	}

	public LocalDateTime getStartDateTime() {
		return startDateTime;
	}

	public LocalDateTime getEndDateTime() {
		return endDateTime;
	}

}
