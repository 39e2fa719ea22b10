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
}
