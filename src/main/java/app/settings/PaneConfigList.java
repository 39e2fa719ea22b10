/*
 * Keeps the pane configurations for the available layouts in a raw ArrayList, plus a separately
 * stored active layout. The no-argument constructor fills it with single-pane, two-pane and
 * verse-by-verse entries and sets the stored layout to single pane; the two-pane entry is preset
 * with link on and both sizes at 60. getLayout() returns the stored field, whereas
 * findActiveLayout scans the entries' active flags. setLayout changes only the field and does not
 * touch any flag. Lookups by layout return the first matching entry, or null.
 */
package app.settings;

import java.util.ArrayList;
import app.render.LayoutMode;

public class PaneConfigList extends ArrayList {

	private LayoutMode activeLayout;

	public PaneConfigList() {
		addDefaults();
	}

	public int countActive() {

		int result = 0;
		for (PaneConfig paneConfig: (Iterable<PaneConfig>) this) {
			if (paneConfig.isActive()) {
				result++;
			}
		}

		return result;
	}

	private void addDefaults() {

		activeLayout = LayoutMode.SINGLE_PANE;

		PaneConfig paneConfig;
		paneConfig = new PaneConfig(LayoutMode.SINGLE_PANE);
		add(paneConfig);

		paneConfig = new PaneConfig(LayoutMode.TWO_PANE);
		paneConfig.getPreferences().setBoolean("link", true);
		paneConfig.getPreferences().setInt("size-portrait", 60);
		paneConfig.getPreferences().setInt("size-landscape", 60);
		add(paneConfig);

		paneConfig = new PaneConfig(LayoutMode.VERSE_BY_VERSE);
		add(paneConfig);
	}

	public boolean hasActive() {

		for (PaneConfig paneConfig: (Iterable<PaneConfig>) this) {
			if (paneConfig.isActive()) {
				return true;
			}
		}

		return false;
	}

	public LayoutMode getLayout() {
		return activeLayout;
	}

	/**
	 * Returns the layout of the first active entry in list order, and falls back to single pane
	 * when none is active, for example after setActive(false) on all three defaults.
	 */
	public LayoutMode findActiveLayout() {

		LayoutMode result = LayoutMode.SINGLE_PANE;

		/* Find active layout */
		for (PaneConfig paneConfig: (Iterable<PaneConfig>) this) {
			if (paneConfig.isActive()) {
				result = paneConfig.getLayout();
				break;
			}
		}

		return result;
	}

	public boolean isActiveLayout(LayoutMode layout) {
		PaneConfig paneConfig = findConfig(layout);
		return (paneConfig != null && paneConfig.isActive());
	}

	public PaneConfig findConfig(LayoutMode layout) {

		PaneConfig result = null;
		for (PaneConfig paneConfig: (Iterable<PaneConfig>) this) {
			if (paneConfig.getLayout() == layout) {
				result = paneConfig;
				break;
			}
		}
		return result;
	}

	/**
	 * Ignores activeLayout; compares the entries pairwise, in order, with PaneConfig.equals.
	 */
	@Override
	public boolean equals(Object object) {

		boolean result = false;

		if (object instanceof PaneConfigList) {
			PaneConfigList list = (PaneConfigList)object;
			result = (list.size() == this.size());
			if (result) {
				for (int i = 0; i < this.size(); i++) {
					result = ((PaneConfig)this.get(i)).equals((PaneConfig)list.get(i));
					if (result == false) {
						break;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Does not call addDefaults, so the copy holds only a new PaneConfig for each source entry, in
	 * the same order, plus the source's stored layout.
	 */
	public PaneConfigList(PaneConfigList paneConfigList) {

		this.activeLayout = paneConfigList.getLayout();
		for (PaneConfig paneConfig: (Iterable<PaneConfig>) paneConfigList) {
			this.add(new PaneConfig(paneConfig));
		}
	}

	public void setLayout(LayoutMode layout) {
		this.activeLayout = layout;
	}

	/**
	 * Same result as findConfig and forMode; it returns the entry for the given layout, not the
	 * stored active layout.
	 */
	public PaneConfig getLayout(LayoutMode layout) {
		return findConfig(layout);
	}

	public PaneConfig forMode(LayoutMode layout) {
		return findConfig(layout);
	}
}
