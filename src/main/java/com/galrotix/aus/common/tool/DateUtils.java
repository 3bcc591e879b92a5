/*
 * Converts between date strings, epoch milliseconds and Date values, and builds lists of time
 * labels. Three maps keyed by the unit letters y, M, d, h, m and s are filled once in the static
 * block: mapX holds full patterns from year down to second, mapY the single field and unitMap the
 * Calendar field. getTs, format, getRangeTime and the getters read these maps. toDate rewrites
 * either the space form or the T form into the space form and parses it through getTs, shifting by
 * a zone offset when one is given. The label builders step a lenient Calendar, which rolls over
 * out-of-range fields, and format each stop.
 */
package com.galrotix.aus.common.tool;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class DateUtils {
	/**
	 * Full patterns, each ending at its unit. Insertion order runs from year to second, and the
	 * six lengths (4, 7, 10, 13, 16, 19) all differ, which lets getTs pick a pattern by input
	 * length.
	 */
	private static LinkedHashMap<String, String>	mapX	     = new LinkedHashMap<String, String>();
	/**
	 * Single-field pattern for each unit letter, read through getFormatY.
	 */
	private static LinkedHashMap<String, String>	mapY	     = new LinkedHashMap<String, String>();
	/**
	 * Calendar field for each unit letter; d maps to DAY_OF_YEAR, which add() moves by whole days
	 * just as DATE does.
	 */
	private static LinkedHashMap<String, Integer>	unitMap      = new LinkedHashMap<String, Integer>();
	/** 默认时间格式 */
	public static final DateTimeFormatter          AUS_DEFAULT_DTF
			                                                     = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * Space form: a year, optionally month and day, then optionally a space and HH, HH:mm or
	 * HH:mm:ss. Group 1 is the date and group 6 the time, used as $1 and $6 by getDateFormat.
	 */
	public static final String                           DEFAULT_FORMAT    = "(\\d{4}(-\\d\\d(-\\d\\d)?)?)((\\s)(\\d\\d(:\\d\\d(:\\d\\d)?)?)?)?";
	
	/**
	 * T form: the date, a literal T, an optional time in group 5, then any tail in group 8, such
	 * as a fraction or a zone.
	 */
	public static final String                           GMT_UTC_FORMAT    = "(\\d{4}(-\\d\\d(-\\d\\d)?)?)(T)(\\d\\d(:\\d\\d(:\\d\\d)?)?)?(.*)";
	
	/**
	 * Current wall time in the default zone, formatted as yyyy-MM-dd HH:mm:ss.
	 */
	public static String getAusDefaultDTFNow() {
		return LocalDateTime.now()
				.format(AUS_DEFAULT_DTF);
	}
	
	/**
	 * 按照日期格式转化为毫秒时间
	 * 
	 * @param dateFormatString
	 * @return
	 */
	public static long getTs(String dateFormatString) {
		// Walks the patterns from seconds back to year and tries only the one whose length equals
		// the input's, so a 16-character input is read as yyyy-MM-dd HH:mm and a 10-character one
		// as yyyy-MM-dd, in the default zone. The lock is mapX itself.
		synchronized (mapX) {
			Collection<String> patterns = mapX.values();
			String[] values = new String[patterns.size()];
			patterns.toArray(values);
			for (int i = values.length - 1; i >= 0; --i) {
				if (values[i].length() == dateFormatString.length()) {
					try {
						return new SimpleDateFormat(values[i]).parse(dateFormatString).getTime();
					} catch (Exception e) {
					}
				}
			}
		}
		// Reached when no pattern length matches or that pattern's parse failed; the parse error
		// is swallowed above, so only this exception leaves.
		throw new IllegalArgumentException("Date format cannot match - " + dateFormatString);
	}
	
	public static String format(long ts) {
		// Always uses the seconds pattern in the default zone, so its output is 19 characters long
		// and getTs reads it back.
		return new SimpleDateFormat(mapX.get("s")).format(ts);
	}
	
	static {
		mapX.put("y", "yyyy");
		mapX.put("M", "yyyy-MM");
		mapX.put("d", "yyyy-MM-dd");
		mapX.put("h", "yyyy-MM-dd HH");
		mapX.put("m", "yyyy-MM-dd HH:mm");
		mapX.put("s", "yyyy-MM-dd HH:mm:ss");
		
		mapY.put("y", "yyyy");
		mapY.put("M", "MM");
		mapY.put("d", "dd");
		mapY.put("h", "HH");
		mapY.put("m", "mm");
		mapY.put("s", "ss");
		
		unitMap.put("y", Calendar.YEAR);
		unitMap.put("M", Calendar.MONTH);
		unitMap.put("d", Calendar.DAY_OF_YEAR);
		unitMap.put("h", Calendar.HOUR_OF_DAY);
		unitMap.put("m", Calendar.MINUTE);
		unitMap.put("s", Calendar.SECOND);
	}
	
	public static String getFormatX(String f) {
		return mapX.get(f);
	}
	
	public static String getFormatY(String f) {
		return mapY.get(f);
	}
	
	/**
	 * An unknown letter has no entry, so unboxing the null throws NullPointerException.
	 */
	public static int getCalendarUnit(String f) {
		return unitMap.get(f).intValue();
	}
	
	/**
	 * Steps from start by len units until reaching end plus one step, formatting each stop with
	 * the unit's own pattern, then adds the first stop not before that bound. For start 10:00, end
	 * 12:00, unit h and len 1 the bound is 13:00, and the labels are the hours 10, 11, 12 and 13.
	 * len must be positive for the loop to advance.
	 */
	public static ArrayList<String> getRangeTime(Date start, Date end, String unit, int len) {
		SimpleDateFormat sdf = new SimpleDateFormat(getFormatX(unit));
		int u = getCalendarUnit(unit);
		Calendar c_begin = new GregorianCalendar();
		Calendar c_end = new GregorianCalendar();
		c_begin.setTime(start);
		c_end.setTime(end);
		c_end.add(u, len);
		ArrayList<String> list = new ArrayList<String>();
		while (c_begin.before(c_end)) {
			list.add(sdf.format(c_begin.getTime()));
			c_begin.add(u, len);
		}
		list.add(sdf.format(c_begin.getTime()));
		return list;
	}
	
	/**
	 * Same stepping as getRangeTime, but every label uses the full seconds pattern whatever the
	 * unit, and a non-positive len is rejected before any Calendar work.
	 */
	public static ArrayList<String> getRangeTimeUseDefaultFormat(Date start, Date end, String unit, int len) {
		if (len <= 0)
			throw new IllegalArgumentException("Interval MUST bigger than 0.");
		SimpleDateFormat sdf = new SimpleDateFormat(getFormatX("s"));
		int u = getCalendarUnit(unit);
		Calendar c_begin = new GregorianCalendar();
		Calendar c_end = new GregorianCalendar();
		c_begin.setTime(start);
		c_end.setTime(end);
		c_end.add(u, len);
		ArrayList<String> list = new ArrayList<String>();
		while (c_begin.before(c_end)) {
			list.add(sdf.format(c_begin.getTime()));
			c_begin.add(u, len);
		}
		list.add(sdf.format(c_begin.getTime()));
		return list;
	}
	
	/**
	 * Returns the two neighbouring labels at selected and selected + 1, so selected must leave a
	 * next entry. With unit M and len 3 the list is 01, 04, 07, 10, and selected 1 gives 04 and
	 * 07. Units other than M, q, d and h return null.
	 */
	public static ArrayList<String> getSliceTime(String unit, int len, int selected) {
		ArrayList<String> slice = new ArrayList<String>();
		ArrayList<String> list = null;
		if ("M".equals(unit)) {
			list = getMonthOfYear(len);
		} else if ("q".equals(unit)) {
			list = getQuaterOfYear(len);
		} else if ("d".equals(unit)) {
			list = getDayOfMonth(len);
		} else if ("h".equals(unit)) {
			list = getHourOfDay(len);
		} else {
			return null;
		}
		slice.add(list.get(selected));
		slice.add(list.get(selected + 1));
		return slice;
	}
	
	/**
	 * Same dispatch as the three-argument form, but returns the whole label list.
	 */
	public static ArrayList<String> getSliceTime(String unit, int len) {
		if ("M".equals(unit)) {
			return getMonthOfYear(len);
		} else if ("q".equals(unit)) {
			return getQuaterOfYear(len);
		} else if ("d".equals(unit)) {
			return getDayOfMonth(len);
		} else if ("h".equals(unit)) {
			return getHourOfDay(len);
		} else {
			return null;
		}
	}
	
	/**
	 * Months of the current year from January, in steps of step months. Month 12 rolls over to
	 * January of the next year, which bounds the loop. Step 1 gives 01 to 12, and step 5 gives 01,
	 * 06 and 11.
	 */
	public static ArrayList<String> getMonthOfYear(int step) {
		if (step < 1 || step > 11)
			throw new RuntimeException("Step must be in [1,...,11]");
		SimpleDateFormat sdf = new SimpleDateFormat("MM");
		Calendar start = Calendar.getInstance();
		start.set(Calendar.MONTH, 0);
		Calendar end = (Calendar) start.clone();
		end.set(Calendar.MONTH, 12);
		ArrayList<String> list = new ArrayList<String>();
		while (start.before(end)) {
			list.add(sdf.format(start.getTime()));
			start.add(Calendar.MONTH, step);
		}
		return list;
	}
	
	/**
	 * Like getMonthOfYear, but the step counts quarters of three months: step 1 gives 01, 04, 07
	 * and 10, step 2 gives 01 and 07, and step 3 gives 01 and 10.
	 */
	public static ArrayList<String> getQuaterOfYear(int step) {
		if (step < 1 || step > 3)
			throw new RuntimeException("Step must be in [1,2,3]");
		SimpleDateFormat sdf = new SimpleDateFormat("MM");
		Calendar start = Calendar.getInstance();
		start.set(Calendar.MONTH, 0);
		Calendar end = (Calendar) start.clone();
		end.set(Calendar.MONTH, 12);
		ArrayList<String> list = new ArrayList<String>();
		while (start.before(end)) {
			list.add(sdf.format(start.getTime()));
			start.add(Calendar.MONTH, step * 3);
		}
		return list;
	}
	
	public static ArrayList<String> getDayOfWeek() {
		// Names are English short forms whatever the default locale, and the week runs Sunday to
		// Saturday, as in the English calendar.
		SimpleDateFormat sdf = new SimpleDateFormat("E", Locale.ENGLISH);
		Calendar start = Calendar.getInstance(Locale.ENGLISH);
		start.set(Calendar.DAY_OF_WEEK, 1);
		Calendar end = Calendar.getInstance(Locale.ENGLISH);
		end.set(Calendar.DAY_OF_WEEK, 7);
		ArrayList<String> list = new ArrayList<String>();
		// Both calendars stay in the current week, and end is read from the clock after start, so
		// Saturday's start is not after end and the inclusive test keeps it, giving seven names.
		while (!start.after(end)) {
			list.add(sdf.format(start.getTime()));
			start.add(Calendar.DAY_OF_WEEK, 1);
		}
		return list;
	}
	
	/**
	 * Hours of the current day from 00. Hour 24 rolls over to midnight of the next day, which
	 * bounds the loop. Step 1 gives 24 labels, and step 5 gives 00, 05, 10, 15 and 20.
	 */
	public static ArrayList<String> getHourOfDay(int step) {
		if (step < 1 || step > 23)
			throw new RuntimeException("Step must be in [1,...,23]");
		SimpleDateFormat sdf = new SimpleDateFormat("HH");
		Calendar start = Calendar.getInstance();
		start.set(Calendar.HOUR_OF_DAY, 0);
		Calendar end = (Calendar) start.clone();
		end.set(Calendar.HOUR_OF_DAY, 24);
		ArrayList<String> list = new ArrayList<String>();
		while (start.before(end)) {
			list.add(sdf.format(start.getTime()));
			start.add(Calendar.HOUR_OF_DAY, step);
		}
		return list;
	}
	
	/**
	 * Days of January of the current year. Day 32 rolls over to the first of February, so step 1
	 * gives 01 to 31 and step 10 gives 01, 11, 21 and 31.
	 */
	public static ArrayList<String> getDayOfMonth(int step) {
		if (step < 1 || step > 30)
			throw new RuntimeException("Step must be in [1,...,30]");
		SimpleDateFormat sdf = new SimpleDateFormat("dd");
		Calendar start = Calendar.getInstance();
		start.set(Calendar.MONTH, 0);
		start.set(Calendar.DATE, 1);
		Calendar end = (Calendar) start.clone();
		end.set(Calendar.MONTH, 0);
		end.set(Calendar.DATE, 32);
		ArrayList<String> list = new ArrayList<String>();
		while (start.before(end)) {
			list.add(sdf.format(start.getTime()));
			start.add(Calendar.DATE, step);
		}
		return list;
	}
	
	/**
	 * One Timestamp per whole unit from d1 to d2, with both ends truncated by integer division and
	 * both included. With MINUTES, d1 at 90000 ms and d2 at 200000 ms give 1 and 3, so the tags
	 * fall at 60000, 120000 and 180000 ms. A d2 before d1 gives an empty list.
	 */
	public static ArrayList<Date> getMinuteTags(Date d1, Date d2, TimeUnit unit) {
		long start = d1.getTime() / unit.toMillis(1);
		long end = d2.getTime() / unit.toMillis(1);
		ArrayList<Date> list = new ArrayList<Date>();
		for (long i = start; i <= end; ++i) {
			Date ts = new Timestamp(i * unit.toMillis(1));
			list.add(ts);
		}
		return list;
	}
	
	/**
	 * Midnight on the first day of dt's month in the default zone, with milliseconds cleared.
	 */
	public static Date moveToMonthBegin(Date dt) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(dt);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}
	
	public static Date moveToMonthEnd(Date dt) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(dt);
		// getActualMaximum follows the month's length, e.g. 29 in a leap February. The time
		// becomes 23:59:59.999.
		cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
		cal.set(Calendar.HOUR_OF_DAY, cal.getActualMaximum(Calendar.HOUR_OF_DAY));
		cal.set(Calendar.MINUTE, cal.getActualMaximum(Calendar.MINUTE));
		cal.set(Calendar.SECOND, cal.getActualMaximum(Calendar.SECOND));
		cal.set(Calendar.MILLISECOND, cal.getActualMaximum(Calendar.MILLISECOND));
		return cal.getTime();
	}
	
	public static void main(String[] args) {
		System.out.println(getRangeTime(new Date(System.currentTimeMillis() - 31536000000L),
				new Date(System.currentTimeMillis()), "y", 1));
	}
	
	/**
	 * 计算两个时间的 时间差
	 * 
	 * @param startTime
	 *            开始（早）时间字符串
	 * @param endTime
	 *            结束（晚）时间字符串
	 * @param format
	 *            具体的时间格式如（yyyy-MM-dd hh:mm:ss）
	 * @return 返回时间差 毫秒数
	 */
	public static Long getDateInterval(String startTime, String endTime, SimpleDateFormat format) {
		// Returns end minus start in milliseconds, which is negative when end is earlier. A parse
		// failure returns -1, which cannot be told apart from a real difference of -1 ms.
		try {
			return format.parse(endTime)
					.getTime()
					- format.parse(startTime)
							.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return -1L;
	}
	
	/**
	 * 将时间单位转换为毫秒数
	 * 
	 * @param unit
	 *            时间单位 {"y", "M", "d", "h", "m", "s"}
	 * @return
	 */
	public static Long getDateInterval(String unit) {
		// Fixed lengths: y is 365 days and M is 30 days whatever the calendar, so shifts by them
		// ignore month and leap-year lengths. An unknown letter gives -1, and a null unit throws
		// NullPointerException from the string switch.
		switch (unit) {
		case "y":
			return 31536000000L;
			
		case "M":
			return 2592000000L;
			
		case "d":
			return 86400000L;
			
		case "h":
			return 3600000L;
			
		case "m":
			return 60000L;
			
		case "s":
			return 1000L;
			
		default:
			return -1L;
		}
	}
	
	/**
	 * 计算 距离某个时间 向前 或者向后 差 threhold * unit 的时间
	 * 
	 * @param endDate
	 *            时间点
	 * @param format
	 *            时间格式
	 * @param threhold
	 *            时间量度
	 * @param unit
	 *            时间单位
	 * @return
	 */
	public static String getForwardGateDate(String endDate, SimpleDateFormat format, int threhold, String unit) {
		Long GateDate = 0L;
		try {
			// A negative threhold moves back in time. An unknown unit shifts by threhold
			// milliseconds in the opposite direction. If parsing fails, null is returned.
			GateDate = format.parse(endDate)
					.getTime()
					+ getDateInterval(unit) * threhold; // 下一个时间
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
		// Formats with the same pattern, so precision below the pattern is dropped: with
		// yyyy-MM-dd, five hours forward from midnight gives the same day back.
		return format.format(GateDate);
	}
	
	public static String getDateFormat(String date) throws ParseException {
		// Returns a replacement template for String.replaceAll, not a date. $1 $6 rewrites the
		// space form as date and time, and leaves a trailing space when there is no time.
		if (date.matches(DEFAULT_FORMAT)) {
			return "$1 $6";
		} else if (date.matches(GMT_UTC_FORMAT)) {
			// For the T form the template keeps the date, the T and the time, and appends the
			// input's own tail as literal text, so a tail such as Z comes out unchanged.
			return "$1T$5"
					+ date.replaceAll(GMT_UTC_FORMAT, "$8");
		} else {
			throw new ParseException("Unknown date format - " + date, date.length());
		}
	}
	
	public static Date toDate(String date) throws ParseException {
		// Stays empty unless the T form has a tail, and an empty zone skips the offset step below.
		String zone = "";
		if (date.matches(GMT_UTC_FORMAT)) {
			// This rewrites the T form as date, space, time. Its trailing text, less any fraction
			// of a second, is the zone (Z, an offset such as +08:00, or a name such as UTC) the
			// time is read in.
			zone = date.replaceAll(GMT_UTC_FORMAT, "$8").replaceFirst("^\\.\\d+", "").trim();
			// Joins group 1 and group 5 with a space, dropping the T and the tail, so the rest
			// must fit one getTs pattern by length. A T form with no time leaves a trailing space
			// that matches no pattern length, so getTs throws IllegalArgumentException.
			date = date.replaceAll(GMT_UTC_FORMAT, "$1 $5");
		}
		if (date.matches(DEFAULT_FORMAT)) {
			// getTs reads the wall time in the default zone. Adding the default offset and
			// subtracting the zone's offset moves the result to the same wall time in that zone:
			// with a default offset of +8 hours and zone Z, the instant moves 8 hours later. Zone
			// text that ZoneId.of cannot read throws DateTimeException rather than ParseException.
			long ts = DateUtils.getTs(date);
			// Without a zone the value is read in the default time zone.
			return new Date(zone.isEmpty() ? ts : ts + TimeZone.getDefault().getOffset(ts) - ZoneId.of(zone).getRules().getOffset(Instant.ofEpochMilli(ts)).getTotalSeconds() * 1000L);
		} else {
			throw new ParseException("Unknown date format - " + date, date.length());
		}
	}
}
