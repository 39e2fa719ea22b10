/*
 * Lists the kinds of share link domain, each with its text value, and finds one from that text,
 * ignoring case.
 */
package app.share;

/**
 * The kind of a share link domain (uri type).
 */
public enum ShareDomain {
	NONE("none"),
	BRANCH_LINK_DOMAIN("branch-link-domain");

	private final String value;

	ShareDomain(String value) {
		this.value = value;
	}

	/**
	 * The constant whose value matches, ignoring case; null for a missing or unknown value.
	 */
	public static ShareDomain fromValue(String value) {
		for (ShareDomain item : values()) {
			// equalsIgnoreCase is false for a null argument, so a null value falls through to the
			// null result.
			if (item.value.equalsIgnoreCase(value)) {
				return item;
			}
		}
		return null;
	}
}
