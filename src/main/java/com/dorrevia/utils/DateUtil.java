/*
 * Formats and shifts java.util.Date values with a fresh Calendar or SimpleDateFormat on each call,
 * in the default time zone and locale, so no formatter is shared between threads.
 */
package com.dorrevia.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {
	/**
	 * "yyyy-MM-dd HH:mm:ss"; null gives "".
	 */
	public static String dateToString(Date date) {
		return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}

	/**
	 * "yyyy-MM-dd"; null gives "".
	 */
	public static String formatStdDate(Date date) {
		return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(date);
	}

	public static Date incDay(Date date, long days) {
		// The long count is narrowed to int before Calendar.add.
		return add(date, Calendar.DATE, (int) days);
	}

	public static Date incMonth(Date date, int months) {
		// Calendar.add keeps the date valid, so adding one month to the 31st of a month followed
		// by a 30-day month ends on the 30th.
		return add(date, Calendar.MONTH, months);
	}

	public static Date incYear(Date date, int years) {
		return add(date, Calendar.YEAR, years);
	}

	/**
	 * 1 for Sunday to 7 for Saturday.
	 */
	public static int dayOfWeek(Date date) {
		return get(date, Calendar.DAY_OF_WEEK);
	}

	public static int dayOfMonth(Date date) {
		return get(date, Calendar.DAY_OF_MONTH);
	}

	public static int yearOf(Date date) {
		return get(date, Calendar.YEAR);
	}

	public static int daysInMonth(Date date) {
		// getActualMaximum takes the month and year into account, giving 28 or 29 for February.
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	/**
	 * The date part of "yyyy-MM-dd HH:mm:ss" text: all before the first space.
	 */
	public static String getDatePart(String text) {
		int pos = text.indexOf(' ');
		// Text with no space is returned whole.
		return pos == -1 ? text : text.substring(0, pos);
	}

	private static Date add(Date date, int field, int amount) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(field, amount);
		return cal.getTime();
	}

	private static int get(Date date, int field) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal.get(field);
	}
}
