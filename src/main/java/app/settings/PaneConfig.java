/*
 * Describes one pane layout: its LayoutMode, an attribute list, a preferences AppConfig, and an
 * active flag that starts true. Both constructors go through initialize. The copy constructor then
 * re-adds each attribute by name and value and each preference by key and value, so the copy gets
 * its own AttributeList and AppConfig. equals compares the layout, then the attributes, then the
 * preferences, and ignores the active flag. getProperties and getFeatures both return the same
 * preferences object.
 */
package app.settings;

import core.AppConfig;
import core.SettingEntry;
import app.render.LayoutMode;

public class PaneConfig {

	private AppConfig preferences;
	private AttributeList attributes;
	private LayoutMode layout;
	private boolean active;

	public PaneConfig(LayoutMode layout) {
		initialize(layout);
	}

	private void initialize(LayoutMode layout) {

		/* Create objects */
		active = true;
		this.layout = layout;
		this.attributes = new AttributeList();
		this.preferences = new AppConfig();

	}

	public boolean isActive() {
		return active;
	}

	public AppConfig getPreferences() {
		return preferences;
	}

	public AttributeList getAttributes() {
		return attributes;
	}

	public LayoutMode getLayout() {
		return layout;
	}

	public boolean hasAttributes() {
		return (attributes.isEmpty() == false);
	}

	@Override
	public boolean equals(Object object) {

		boolean result = false;

		if (object instanceof PaneConfig) {

			PaneConfig paneConfig = (PaneConfig)object;

			/* Compare layouts */
			result = (layout == paneConfig.getLayout());

			/* Compare attributes */
			if (result) {
				result = (attributes.size() == paneConfig.getAttributes().size());
				if (result) {
					// Attributes must match position by position, so the same attributes listed in
					// a different order make two configs unequal.
					for (int i = 0; i < attributes.size(); i++) {
						result = (attributes.get(i).equals(paneConfig.getAttributes().get(i)));
						if (result == false) {
							break;
						}
					}
				}
			}

			/* Compare preferences */
			if (result) {
				result = preferences.equals(paneConfig.getPreferences());
			}
		}

		return result;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public PaneConfig(PaneConfig paneConfig) {

		initialize(paneConfig.getLayout());

		/* Copy attributes */
		for (Attribute attribute: (Iterable<Attribute>) paneConfig.getAttributes()) {
			attributes.addAttribute(attribute.getName(), attribute.getValue());
		}

		/* Copy preferences */
		AppConfig preferences = paneConfig.getPreferences();
		for (SettingEntry entry: (Iterable<SettingEntry>) preferences) {
			this.preferences.addValue(entry.getKey(), entry.getValue());
		}
	}

	public AppConfig getProperties() {
		return getPreferences();
	}

	public AppConfig getFeatures() {
		return getPreferences();
	}
}
