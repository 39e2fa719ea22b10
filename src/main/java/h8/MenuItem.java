/*
 * Holds one menu item: its type, three LabelSource maps for title, link and link id, and its
 * images of type "menu". The getters take a language and resolve it through each map's fallback
 * chain.
 */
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

	/**
	 * The title in the given language, else the default title, else the first one given.
	 */
	public String getTitle(String lang) {
		String text = lang != null ? title.get(lang) : null;
		// Example: a title of {"default": "Home", "fr": "Accueil"} gives "Accueil" for "fr" and
		// "Home" for "de" or null; an empty map gives null.
		return text != null ? text : title.getText();
	}

	/**
	 * The link in the given language, else the default link, else the first one given.
	 */
	public String getUrl(String lang) {
		String text = lang != null ? link.get(lang) : null;
		return text != null ? text : link.getText();
	}

	/**
	 * The Facebook page id (link-id) in the given language, else the default one, else the first.
	 */
	public String getFacebookPageId(String lang) {
		String text = lang != null ? linkId.get(lang) : null;
		return text != null ? text : linkId.getText();
	}

	public boolean hasIcon() {
		return !images.isEmpty();
	}

	/**
	 * True when the item links to a named target (its link-id), such as one contents screen.
	 */
	public boolean hasLinkId() {
		// getText falls back to the first text, so a link id in any language counts, but an empty
		// text does not.
		return linkId.getText() != null && !linkId.getText().isEmpty();
	}
}
