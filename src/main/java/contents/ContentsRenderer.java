/*
 * Builds each page by calling the BaseRenderer steps in a fixed order (document start, head,
 * styles, layout, container, body) and then returns the output built up so far. The navigator's
 * current session language picks the text of every title. The link filter is optional, and without
 * one every reference link is kept.
 */
package contents;

import app.bible.navigation.BibleNavigator;
import app.render.BaseRenderer;
import app.settings2.AppSettings;
import html.OutputFormat;

/**
 * Writes a contents screen as an HTML page: its title, then one block per item. An item that
 * links somewhere is a link "I-<index>" and an item with an audio clip gets a link
 * "A-<index>"; the index is the item's place in the screen. A reference the link filter does not
 * accept is shown without its link.
 */
public class ContentsRenderer extends BaseRenderer {

	/**
	 * Says whether a link target (a reference) can be opened in the app.
	 */
	public interface LinkFilter {
		boolean accept(String link);
	}

	private final BibleNavigator navigator;
	private LinkFilter linkFilter;

	public ContentsRenderer(BibleNavigator navigator) {
		super(OutputFormat.APP);
		this.navigator = navigator;
	}

	public void setLinkFilter(LinkFilter linkFilter) {
		this.linkFilter = linkFilter;
	}

	public String render(ContentsModel screen) {
		AppSettings settings = navigator.getSession();
		// With no current language the code is null, and textFor receives null for every title.
		String language = settings.getCurrentLanguage() != null ? settings.getCurrentLanguage().getCode() : null;
		startDocument();
		writeHead();
		writeStyles(settings.getTextOptions(), getDefaultFont(), getDefaultSize());
		writeLayout();
		writeContainer();
		beginBody("contents");
		String title = screen.getTitle().textFor(language);
		// A screen with no title text gets no title block at all, not an empty one.
		if (title != null) {
			writeLine(divWithClass("contents-title", title));
		}
		for (int i = 0; i < screen.getItems().size(); i++) {
			ContentsItem item = screen.getItems().get(i);
			String text = item.getTitle().textFor(language);
			if (isLinked(item)) {
				// For the third item i is 2, so the href is "I-2"; the number is the item's
				// zero-based place in getItems.
				text = "<a href=\"I-" + i + "\">" + text + "</a>";
			}
			if (item.hasAudio()) {
				text += " <a class=\"contents-audio\" href=\"A-" + i + "\">&#9654;</a>";
			}
			writeLine(divWithClass("contents-item", text));
		}
		closeBody();
		endDocument();
		return getOutput();
	}

	private boolean isLinked(ContentsItem item) {
		switch (item.getLinkType()) {
			case NONE:
				return false;
			case LINK_TO_REFERENCE:
				// A missing filter accepts every reference, and screen and other links are never
				// filtered.
				return linkFilter == null || linkFilter.accept(item.getLinkTarget());
			default:
				return true;
		}
	}
}
