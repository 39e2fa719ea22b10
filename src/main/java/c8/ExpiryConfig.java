/*
 * Holds expiry settings that a reader sets one by one, then answers isEnabled and isExpired. The
 * caller passes in both the first-run date and today, so no clock is read here.
 */
package c8;

import java.util.Calendar;

/**
 * When the app expires (expiry, expiry-date, expiry-days), the message then shown, and whether the
 * app then closes.
 */
public class ExpiryConfig {

	private ExpiryType type;
	private boolean stopOnExpiry;
	private Calendar date;
	private int days;
	private String message;

	public void setType(ExpiryType type) {
		this.type = type;
	}

	public boolean shouldCloseApp() {
		return stopOnExpiry;
	}

	public void setStopOnExpiry(boolean stopOnExpiry) {
		this.stopOnExpiry = stopOnExpiry;
	}

	public void setDate(Calendar date) {
		this.date = date;
	}

	public void setDays(int days) {
		this.days = days;
	}

	/**
	 * True when an expiry date or a number of days is given.
	 */
	public boolean isEnabled() {
		return date != null || days > 0;
	}

	/**
	 * True when today is after the expiry date, or more than the given number of days after the
	 * start date (the first run). When both are given, passing either one expires the app.
	 */
	public boolean isExpired(Calendar startDate, Calendar today) {
		// Calendar.after is strict, so a today equal to the expiry instant is not yet expired.
		// Today must be non-null whenever a date or days is set.
		boolean expired = date != null && today.after(date);
		if (days > 0) {
			// The clone lets adding days leave the caller's start date unchanged. Calendar.add
			// carries into the next month, so 30 days from a start late in a month lands in the
			// month after.
			Calendar end = (Calendar) startDate.clone();
			end.add(Calendar.DAY_OF_MONTH, days);
			expired = expired || today.after(end);
		}
		return expired;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
