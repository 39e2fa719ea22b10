/*
 * Represents one named tab with an ImageEntries collection, a LabelSource, options, and a TabKind
 * that starts as IMAGE. getLabel resolves a label in three steps: first the key given, then
 * LabelSource.DEFAULT_KEY, then the source's fallback string. It moves to the next step whenever
 * StringUtils.isEmpty reports the result so far as empty.
 */
package app.settings;

import core.ImageEntries;
import core.LabelSource;
import util.StringUtils;

public class Tab {

	private String name;
	private final ImageEntries tabs;
	private ChatRole options;
	private final LabelSource labelSource;
	private TabKind kind;

	/**
	 * The name may be empty here; TabList.addTab gives such a tab a number when it is added.
	 */
	public Tab(String name) {
		setName(name);
		labelSource = new LabelSource();
		tabs = new ImageEntries("tab");
		kind = TabKind.IMAGE;
	}
	
	private String resolveLabel(LabelSource labelSource, String key) {

		String label;

		/* Extract string by key */
		label = labelSource.getString(key);

		/* If no string found for the key, extract the default string */
		if (StringUtils.isEmpty(label)) {
			label = labelSource.getString(LabelSource.DEFAULT_KEY);
		}

		/* If still not found, use the fallback string */
		if (StringUtils.isEmpty(label)) {
			label = labelSource.getFallbackString();
		}

		/* Return label */
		return label;
	}

	public ChatRole getOptions() {
		return options;
	}

	public String getName() {
		return name;
	}

	public ImageEntries getTabs() {
		return tabs;
	}
	
	public LabelSource getLabelSource() {
		return labelSource;
	}
	
	public String getLabel(String s) {
		return resolveLabel(labelSource, s);
	}
	
	public TabKind getKind() {
		return kind;
	}

	public boolean hasName() {
		return StringUtils.isNotEmpty(name);
	}
	
	public boolean hasTabs() {
		return (tabs.isEmpty() == false);
	}

	public void setOptions(ChatRole options) {
		this.options = options;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public void setKind(TabKind kind) {
		this.kind = kind;
	}	
}
