/*
 * Maps the kinds of menu item to their type values and back.
 */
package h8;

/**
 * The kind of a menu item (menu-item type).
 */
public enum MenuItemType {
	LINK("link"),
	APP_RATING("app-rating"),
	FACEBOOK("facebook"),
	CONTENTS("contents"),
	PLANS("plans"),
	BOOK("book");

	private final String value;

	MenuItemType(String value) {
		this.value = value;
	}

	/**
	 * The constant whose value matches, ignoring case; null for a missing or unknown value.
	 */
	public static MenuItemType fromValue(String value) {
		for (MenuItemType item : values()) {
			// Case is ignored, so "App-Rating" gives APP_RATING; a null or unknown value ends in
			// null.
			if (item.value.equalsIgnoreCase(value)) {
				return item;
			}
		}
		return null;
	}
}
