package h8;

import core.ImageEntries;
import core.LabelSource;

/**
 * An item of a menu (menu-item): its type, title, link and link id by language, and its images.
 */
public class MenuItem {

	private MenuItemType type;
	private final LabelSource title = new LabelSource();
	private final LabelSource link = new LabelSource();
	private final LabelSource linkId = new LabelSource();
	private final ImageEntries images = new ImageEntries("menu");

	public MenuItemType getType() {
		return type;
	}

	public void setType(MenuItemType type) {
		this.type = type;
	}

	public LabelSource getTitle() {
		return title;
	}

	public LabelSource getLink() {
		return link;
	}

	public LabelSource getLinkId() {
		return linkId;
	}

	public ImageEntries getImages() {
		return images;
	}
}
