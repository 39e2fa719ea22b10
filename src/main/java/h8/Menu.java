/*
 * Holds one menu's items in order, with an on/off flag that starts enabled.
 */
package h8;

import java.util.ArrayList;

/**
 * A menu of the app (menu-items: the drawer or the bottom bar), its items in document order.
 */
public class Menu extends ArrayList<MenuItem> {

	private boolean enabled = true;

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * True when the menu has an item of the type that links to the named target (its link-id).
	 */
	public boolean contains(MenuItemType type, String linkId) {
		for (MenuItem item : this) {
			// hasLinkId comes first, so getText is non-null before equals is called; getText falls
			// back to the default or first link id, so a link id given only in another language
			// still matches.
			if (item.getType() == type && item.hasLinkId() && item.getLinkId().getText().equals(linkId)) {
				return true;
			}
		}
		return false;
	}
}
