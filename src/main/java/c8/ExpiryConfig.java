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

	public ExpiryType getType() {
		return type;
	}

	public void setType(ExpiryType type) {
		this.type = type;
	}

	public boolean shouldCloseApp() {
		return stopOnExpiry;
	}

	public void setStopOnExpiry(boolean stopOnExpiry) {
		this.stopOnExpiry = stopOnExpiry;
	}

	public Calendar getDate() {
		return date;
	}

	public void setDate(Calendar date) {
		this.date = date;
	}

	public int getDays() {
		return days;
	}

	public void setDays(int days) {
		this.days = days;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
