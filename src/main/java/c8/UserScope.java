/*
 * Names where user records live; top-level is its only location.
 */
package c8;

/**
 * Where the users' records are kept in the database: at the top level, shared by apps.
 */
public enum UserScope {
	TOP_LEVEL("top-level");

	private final String value;

	UserScope(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
