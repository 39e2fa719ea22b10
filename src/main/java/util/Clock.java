/*
 * Static helpers over java.util Date and Calendar; nothing is stored, and each call reads the
 * clock or converts afresh.
 */
package util;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Date and time arithmetic.
 */
public class Clock {

	/**
	 * The time from one date to a later one, in the given unit (negative when "to" is earlier).
	 */
	public static long elapsed(Date from, Date to, TimeUnit unit) {
		// convert truncates, so 90000 ms in MINUTES gives 1; a null date throws
		// NullPointerException.
		return unit.convert(to.getTime() - from.getTime(), TimeUnit.MILLISECONDS);
	}

	/**
	 * The current date and time.
	 */
	public static Date now() {
		return new Date();
	}

	/**
	 * The date as a calendar in the default time zone.
	 */
	public static Calendar toCalendar(Date date) {
		// getInstance also uses the default locale, which decides things such as the first day of
		// the week.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar;
	}
}
