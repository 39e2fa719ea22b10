/*
 * Keeps tabs in insertion order and gives any unnamed tab the smallest positive number not yet
 * used as a name. Every add goes through addTab, so a tab added through the inherited add is named
 * too.
 */
package app.settings;

import java.util.ArrayList;
import util.StringUtils;

public class TabList extends ArrayList {

	private boolean autoNamed = false;

	public Tab addNamed(String name) {
		Tab tab = new Tab(name);
		addTab(tab);
		return tab;
	}

	@Override
	public boolean add(Object object) {
		return addTab((Tab)object);
	}

	public boolean addTab(Tab tab) {

		boolean result = super.add(tab);

		if (tab.hasName() == false) {

			// The new tab is already in the list but cannot match, since its name is empty. For
			// example, with tabs "1" and "3", a new unnamed tab becomes "2".
			int number = 1;
			while (true) {
				String name = Integer.toString(number);
				if (findTab(name) == null) {
					tab.setName(name);
					break;
				}
				number++;
			}
		}

		return result;
	}

	public Tab findTab(String name) {

		Tab result = null;

		if (StringUtils.isNotEmpty(name)) {

			for (Tab tab: (Iterable<Tab>) this) {
				if (name.equals(tab.getName())) {
					result = tab;
					break;
				}
			}
		}

		return result;
	}

	/**
	 * The tab with that name, added when there is none yet.
	 */
	public Tab getOrCreate(String name) {
		Tab tab = findTab(name);
		return tab != null ? tab : addNamed(name);
	}
}
