/*
 * Maps register-skip-action text to one of three re-prompt rules.
 */
package c8;

/**
 * When a user who skipped the registration form is asked again (security feature
 * register-skip-action): never again, after some days (register-skip-days) or every time.
 */
public enum SkipAction {
	NEVER_AGAIN("never-again"),
	AFTER_DAYS("after-days"),
	EVERY_TIME("every-time");

	private final String value;

	SkipAction(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * The constant whose value matches, ignoring case; null for a missing or unknown value.
	 */
	public static SkipAction fromValue(String value) {
		// The match ignores case, so "After-Days" gives AFTER_DAYS. Null or unknown text gives
		// null, which leaves the caller to choose a default.
		for (SkipAction item : values()) {
			if (item.value.equalsIgnoreCase(value)) {
				return item;
			}
		}
		return null;
	}
}
