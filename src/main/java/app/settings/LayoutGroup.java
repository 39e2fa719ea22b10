/*
 * Holds a titled group of items for one pane layout. The item list is created on first use, so
 * getItems never returns null, and hasTitle tests the title with StringUtils.isNotEmpty.
 */
package app.settings;

import java.util.ArrayList;
import java.util.List;
import util.StringUtils;

public class LayoutGroup {

	private String title;
	private PaneMode layout;
	private List items;

	public String getTitle() {
		return title;
	}

	public List getItems() {
		if (items == null) {
			items = new ArrayList<>();
		}
		return items;
	}

	public PaneMode getLayout() {
		return layout;
	}

	public boolean hasTitle() {
		return StringUtils.isNotEmpty(title);
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setLayout(PaneMode layout) {
		this.layout = layout;
	}

}
