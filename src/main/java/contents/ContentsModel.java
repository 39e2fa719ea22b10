/*
 * Groups a screen's id, its title keyed by language, and its ordered items. Each item's list index
 * is the number ContentsRenderer puts in that item's links.
 */
package contents;

import java.util.ArrayList;
import java.util.List;

import core.LabelSource;

/**
 * One contents screen (contents-screen): its id, its title by language and its items in order.
 */
public class ContentsModel {

	private final String id;
	private final LabelSource title = new LabelSource();
	private final List<ContentsItem> items = new ArrayList<>();

	public ContentsModel(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public LabelSource getTitle() {
		return title;
	}

	public List<ContentsItem> getItems() {
		return items;
	}
}
