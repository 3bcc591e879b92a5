/*
 * Pins DateUtils' parsing, formatting, interval and calendar-slice behaviour with fixed dates. The
 * helpers date and format go through getTs and format(long), so expected values stay in the local
 * default pattern and the range and tag methods can be checked as lists of strings. Exact epoch
 * values appear only for inputs that carry a zone, and the intervals use a formatter set to UTC,
 * so those results do not depend on the machine's zone. The last test records how each method
 * handles input it cannot use: an exception, null or -1.
 */
package com.galrotix.aus.common.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class DateUtilsTest {

    private static Date date(String s) {
        // getTs accepts partial dates such as "2017" or "2017-01-02 12" and fills the missing
        // fields with their lowest values.
        return new Date(DateUtils.getTs(s));
    }

    private static List<String> format(List<Date> dates) {
        List<String> out = new ArrayList<>();
        for (Date d : dates)
            out.add(DateUtils.format(d.getTime()));
        return out;
    }

    @Test
    public void formatsAndParsing() throws ParseException {
        long ts = DateUtils.getTs("2017-01-02 12:30:45");
        assertEquals("2017-01-02 12:30:45", DateUtils.format(ts));
        assertEquals("2017-01-01 00:00:00", DateUtils.format(DateUtils.getTs("2017")));
        assertEquals("2017-01-02 12:00:00", DateUtils.format(DateUtils.getTs("2017-01-02 12")));
        assertTrue(DateUtils.getAusDefaultDTFNow().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // getFormatX maps a unit letter to the label pattern at that granularity (a month gives
        // year-month), while getFormatY gives only the slot within the larger period (an hour
        // gives HH).
        assertEquals("yyyy-MM", DateUtils.getFormatX("M"));
        assertEquals("HH", DateUtils.getFormatY("h"));
        // Day maps to DAY_OF_YEAR, so adding days rolls over month and year boundaries.
        assertEquals(Calendar.DAY_OF_YEAR, DateUtils.getCalendarUnit("d"));
        // getDateFormat gives the template that rewrites a value into its own form
        String local = "2017-01-02 12:30";
        assertEquals(local, local.replaceAll(DateUtils.DEFAULT_FORMAT, DateUtils.getDateFormat(local)));
        String utc = "2017-01-02T12:30:45Z";
        assertEquals(utc, utc.replaceAll(DateUtils.GMT_UTC_FORMAT, DateUtils.getDateFormat(utc)));
        // the zone suffix is kept: Z is UTC, +08:00 eight hours ahead of it
        assertEquals(1483360245000L, DateUtils.toDate(utc).getTime());
        assertEquals(1483360245000L, DateUtils.toDate("2017-01-02T12:30:45 UTC").getTime());
        assertEquals(1483360245000L, DateUtils.toDate("2017-01-02T20:30:45+08:00").getTime());
        // Without a zone suffix, toDate reads local time, the same way getTs does.
        assertEquals(new Date(ts), DateUtils.toDate("2017-01-02 12:30:45"));
    }

    @Test
    public void intervalsAndRanges() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The two times are 90 seconds apart, and the interval is returned in milliseconds, 90000.
        assertEquals(Long.valueOf(90000L), DateUtils.getDateInterval("2017-01-02 12:00:00", "2017-01-02 12:01:30", f));
        // Unit intervals have fixed lengths whatever the calendar says: a year is 365 days,
        // 31,536,000,000 ms, and a month is 30 days, 2,592,000,000 ms.
        assertEquals(Long.valueOf(31536000000L), DateUtils.getDateInterval("y"));
        assertEquals(Long.valueOf(2592000000L), DateUtils.getDateInterval("M"));
        assertEquals(Long.valueOf(60000L), DateUtils.getDateInterval("m"));
        assertEquals("2017-01-05 12:00:00", DateUtils.getForwardGateDate("2017-01-02 12:00:00", f, 3, "d"));
        // The amount can be negative and moves backward: -2 hours from 12:00 gives 10:00.
        assertEquals("2017-01-02 10:00:00", DateUtils.getForwardGateDate("2017-01-02 12:00:00", f, -2, "h"));

        // The range holds both endpoints plus one step past the end: 1 to 3 January with a one-day
        // step gives four labels ending on the 4th, each formatted with the unit's pattern.
        assertEquals(Arrays.asList("2017-01-01", "2017-01-02", "2017-01-03", "2017-01-04"),
                DateUtils.getRangeTime(date("2017-01-01"), date("2017-01-03"), "d", 1));
        assertEquals(Arrays.asList("2016-11", "2016-12", "2017-01", "2017-02"),
                DateUtils.getRangeTime(date("2016-11"), date("2017-01"), "M", 1));
        // getRangeTimeUseDefaultFormat gives the same stepping but formats every entry in the full
        // default pattern.
        assertEquals(Arrays.asList("2017-01-02 10:00:00", "2017-01-02 12:00:00", "2017-01-02 14:00:00"),
                DateUtils.getRangeTimeUseDefaultFormat(date("2017-01-02 10"), date("2017-01-02 12"), "h", 2));
        // Minute tags run from the start truncated to the minute up to the end truncated,
        // inclusive, so 10:00:30 to 10:02:10 gives three tags.
        assertEquals(Arrays.asList("2017-01-02 10:00:00", "2017-01-02 10:01:00", "2017-01-02 10:02:00"),
                format(DateUtils.getMinuteTags(date("2017-01-02 10:00:30"), date("2017-01-02 10:02:10"), TimeUnit.MINUTES)));
        // Adding 678 ms shows that the begin and end moves also reset the millisecond field.
        Date mid = new Date(date("2016-02-15 10:20:30").getTime() + 678);
        assertEquals(date("2016-02-01 00:00:00"), DateUtils.moveToMonthBegin(mid));
        // 2016 is a leap year, so February ends on the 29th at 23:59:59.999.
        assertEquals(new Date(date("2016-02-29 23:59:59").getTime() + 999), DateUtils.moveToMonthEnd(mid));
    }

    @Test
    public void calendarLists() {
        // Months count from 01 in steps of the given size up to 12, so a step of 5 gives 01, 06
        // and 11.
        assertEquals(Arrays.asList("01", "06", "11"), DateUtils.getMonthOfYear(5));
        // The quarter step counts whole quarters of three months, so a step of 1 gives the first
        // month of each quarter.
        assertEquals(Arrays.asList("01", "04", "07", "10"), DateUtils.getQuaterOfYear(1));
        assertEquals(Arrays.asList("Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"), DateUtils.getDayOfWeek());
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY); // weeks start on Monday
        try {
            // The names stay English and in Sunday-first order even when the default locale starts
            // weeks on Monday.
            assertEquals(Arrays.asList("Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"), DateUtils.getDayOfWeek());
        } finally {
            Locale.setDefault(locale);
        }
        // Hours start at 00 and days at 01, stepping up to the period's maximum.
        assertEquals(Arrays.asList("00", "05", "10", "15", "20"), DateUtils.getHourOfDay(5));
        assertEquals(Arrays.asList("01", "11", "21", "31"), DateUtils.getDayOfMonth(10));
        // With a third argument, months with step 5 give 06 and 11 instead of 01, 06 and 11, while
        // quarters keep only 04 and 07.
        assertEquals(Arrays.asList("04", "07"), DateUtils.getSliceTime("q", 1, 1));
        assertEquals(Arrays.asList("06", "11"), DateUtils.getSliceTime("M", 5, 1));
        // Without the third argument, getSliceTime returns the same list as the matching per-unit
        // method.
        assertEquals(Arrays.asList("00", "06", "12", "18"), DateUtils.getSliceTime("h", 6));
        assertEquals(DateUtils.getDayOfMonth(7), DateUtils.getSliceTime("d", 7));
    }

    @Test
    public void rejectedInput() {
        // getTs throws IllegalArgumentException naming the input when no known pattern fits,
        // whereas toDate and getDateFormat throw ParseException.
        assertEquals("Date format cannot match - 2017/01/02",
                assertThrows(IllegalArgumentException.class, () -> DateUtils.getTs("2017/01/02")).getMessage());
        assertThrows(ParseException.class, () -> DateUtils.toDate("02.01.2017"));
        assertThrows(ParseException.class, () -> DateUtils.getDateFormat("02.01.2017"));
        // An unknown unit letter gives a NullPointerException here, but null from getSliceTime and
        // -1 from getDateInterval.
        assertThrows(NullPointerException.class, () -> DateUtils.getCalendarUnit("w"));
        assertThrows(IllegalArgumentException.class,
                () -> DateUtils.getRangeTimeUseDefaultFormat(new Date(), new Date(), "d", 0));
        // Each list method limits its step to one less than the period length, as the messages
        // state.
        assertEquals("Step must be in [1,...,11]", assertThrows(RuntimeException.class, () -> DateUtils.getMonthOfYear(12)).getMessage());
        assertEquals("Step must be in [1,2,3]", assertThrows(RuntimeException.class, () -> DateUtils.getQuaterOfYear(4)).getMessage());
        assertEquals("Step must be in [1,...,23]", assertThrows(RuntimeException.class, () -> DateUtils.getHourOfDay(0)).getMessage());
        assertEquals("Step must be in [1,...,30]", assertThrows(RuntimeException.class, () -> DateUtils.getDayOfMonth(31)).getMessage());
        assertNull(DateUtils.getSliceTime("w", 1));
        assertNull(DateUtils.getSliceTime("w", 1, 0));
        assertEquals(Long.valueOf(-1L), DateUtils.getDateInterval("w"));
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        // An unparsable start date also gives -1.
        assertEquals(Long.valueOf(-1L), DateUtils.getDateInterval("bad", "2017-01-02 12:00:00", f));
        // an unparsable date gives no date
        assertNull(DateUtils.getForwardGateDate("bad", f, 1, "d"));
    }
}
