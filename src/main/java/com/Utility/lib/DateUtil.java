/*
 * Static helpers that format dates with fixed patterns and US-locale digits, count whole days
 * between two date strings, and turn server time numbers in three units into Java milliseconds.
 * calendar is a shared Calendar that reads the clock whenever it is queried. The helpers return ""
 * or 0 for null or unparsable input instead of throwing.
 */
package com.Utility.lib;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date formatting and conversion helpers. Patterns are applied with Locale.US, so digits are
 * always ASCII (they also build file names).
 */
public class DateUtil {

	public static final String TIME_FORMAT = "HH:mm:ss";
	public static final String FORMAT_DATE = "yyyy-MM-dd";
	public static final String FORMAT_DATE_TIME = "yyyy-MM-dd HH:mm:ss";

	/** .NET DateTime ticks (100 ns since 0001-01-01) at 1970-01-01. */
	private static final long TICKS_AT_EPOCH = 621355968000000000L;

	/**
	 * One day in milliseconds, 86,400,000.
	 */
	private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

	/**
	 * The current time. ActivityChat reads DateUtil.calendar.getTime() to name a photo. A plain
	 * Calendar field would keep the time the class was loaded, and nothing in DateUtil runs
	 * before that read that could refresh it (getTime() is final in Calendar). So this
	 * calendar sets itself to the current time whenever it is read: getTime() goes through
	 * getTimeInMillis(), and get(field) is covered too. Setting or adding to it has no
	 * lasting effect.
	 */
	public static final Calendar calendar = new GregorianCalendar() {
		private static final long serialVersionUID = 1L;

		@Override
		public synchronized long getTimeInMillis() {
			// synchronized so that two threads reading at once cannot interleave the set with the
			// read of the shared Calendar fields.
			setTimeInMillis(System.currentTimeMillis());
			return super.getTimeInMillis();
		}

		@Override
		public synchronized int get(int field) {
			setTimeInMillis(System.currentTimeMillis());
			return super.get(field);
		}
	};

	/** Formats date with pattern; a null date gives "". */
	public static String format(String pattern, Date date) {
		if (date == null || pattern == null)
			return "";
		// A new SimpleDateFormat is made per call because one shared instance cannot be used by
		// several threads at once.
		return new SimpleDateFormat(pattern, Locale.US).format(date);
	}

	/** The date as "yyyy-MM-dd"; null gives "". */
	public static String formatDate(Date date) {
		return format(FORMAT_DATE, date);
	}

	/**
	 * Time of day with the AM or PM word first and a 12-hour clock, e.g. "上午 09:05" or
	 * "下午 12:30". A null date gives "".
	 */
	public static String formatTime(Date date, String am, String pm) {
		if (date == null)
			return "";
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		// Both the AM/PM word and the "hh:mm" digits use the default time zone, so they always
		// agree.
		String word = c.get(Calendar.AM_PM) == Calendar.AM ? am : pm;
		// hh is the 12-hour clock, 01 to 12, so 12:30 in the afternoon prints as "12:30" after the
		// pm word.
		String time = format("hh:mm", date);
		if (word == null || word.length() == 0)
			return time;
		return word + " " + time;
	}

	/**
	 * Whole days from second to first, both "yyyy-MM-dd" (positive when first is later):
	 * daysBetween("2024-12-31", "2024-01-01") is 365. Unparsable input gives 0.
	 */
	public static int daysBetween(String first, String second) {
		if (first == null || second == null)
			return 0;
		SimpleDateFormat f = new SimpleDateFormat(FORMAT_DATE, Locale.US);
		// Non-lenient parsing throws on dates such as "2024-02-30" instead of rolling them into
		// March, so such input gives 0.
		f.setLenient(false);
		// UTC has no daylight saving shifts, so midnight to midnight is always a whole day.
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			long a = f.parse(first.trim()).getTime();
			long b = f.parse(second.trim()).getTime();
			// In UTC both values are exact midnights, so the difference divides evenly:
			// "2024-03-02" minus "2024-03-01" is 86,400,000 ms, which gives 1.
			return (int) ((a - b) / DAY_MILLIS);
		} catch (ParseException e) {
			return 0;
		}
	}

	/**
	 * Converts a time the server sends as a number to Java milliseconds since 1970: .NET
	 * DateTime ticks (values from 10^16 on), milliseconds (from 10^11 on) or seconds (below).
	 * 0 or less gives 0.
	 */
	public static long getLongTime(long value) {
		if (value <= 0)
			return 0;
		// Ticks are 100 ns each, so after subtracting the epoch ticks, dividing by 10,000 gives
		// milliseconds; TICKS_AT_EPOCH + 10,000 gives 1.
		if (value >= 10000000000000000L)
			return (value - TICKS_AT_EPOCH) / 10000;
		// A seconds value such as 1,700,000,000 is below 10^11, so it is multiplied to
		// 1,700,000,000,000 ms.
		if (value >= 100000000000L)
			return value;
		return value * 1000;
	}
}
