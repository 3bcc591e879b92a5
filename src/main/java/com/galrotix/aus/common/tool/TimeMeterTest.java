/*
 * Runs a meter around a ten-second sleep and prints the elapsed seconds and the formatted stamps
 * for a visual check; nothing is asserted.
 */
package com.galrotix.aus.common.tool;

import org.junit.Test;

public class TimeMeterTest {
	
	
	@Test
	public void test() throws InterruptedException {
		//计时器
		TimeMeter timeMeter = new TimeMeter();
		//计时开始
		timeMeter.start();
		// Expect 10 or 11 printed, because of whole-second truncation.
		Thread.sleep(10000);
		//计时结束
		timeMeter.end();
		//秒数
		System.out.println(timeMeter.seconds());
		//开始时间字符串 AUS默认DTF
		System.out.println(timeMeter.getAusDefaultDTFStart());
		//开始时间字符串 AUS紧凑DTF
		System.out.println(timeMeter.getCompactedDTFStart());
		//结束时间字符串 AUS默认DTF结束字符串
		System.out.println(timeMeter.getAusDefaultDTFEnd());
	}

}
