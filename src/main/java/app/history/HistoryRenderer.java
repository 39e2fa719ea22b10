/*
 * Builds an app-format HTML page that lists history entries, newest first. renderHistory runs a
 * fixed order of steps: head, style sheet, scripts, the style rules taken from settings and from
 * each book's and page's text configs, layout and container, then the body. Each entry becomes a
 * block whose id is its index in the store. An embedded script climbs from the clicked element to
 * that id and navigates to 'I-' plus the index. An empty store gets two translated placeholder
 * messages instead.
 */
package app.history;

import app.bible.navigation.BibleNavigator;
import app.bible.navigation.Book;
import app.bible.navigation.BookModel;
import app.bible.navigation.ChapterRequest;
import html.Constants;
import html.OutputFormat;
import css.CssMode;
import css.CssRule;
import app.index.IndexSet;
import app.render.BaseRenderer;
import app.settings.TextConfig;
import app.settings2.AppSettings;
import util.StringUtils;

public class HistoryRenderer extends BaseRenderer {

	// -- Variables --

	private final BibleNavigator navigator;
	private final int layoutDirection;

	// -- Constructors --

	public HistoryRenderer(BibleNavigator navigator) {
		super(OutputFormat.APP);
		this.navigator = navigator;
		// Read once in the constructor. A value of 1 gives left-aligned dates; any other value,
		// including the default 0, gives right-aligned dates.
		this.layoutDirection = navigator.getSession().getPreferences().getInt("layout-direction", 0);
	}

	// -- Functions --

	private void writeHistoryItem(BaseFragment item, String itemIndex) {
		// Entries with no date are skipped, and so are entries whose formatted reference is empty;
		// neither writes anything, not even the wrapper div.
		if (item.hasDate()) {
			ChapterRequest request = item.getRequest();
			Book book = navigator.findBook(request.getCollectionId());
			String title;
			String shortTitle = (book != null ? book.getId() : "");
			String text = request.getBookId();
			String collection = "";
			String reference = navigator.formatReference(book, request);

			if (StringUtils.hasText(reference)) {
				writeLine("<div id=\"" + itemIndex + "\" class=\"history-item-block\">");

				// The collection title line is written only when the navigator holds more than one
				// book.
				if (navigator.getBooks().size() > 1) {
					collection = (book != null ? book.getTitles().getText() : "");

					if (StringUtils.hasText(collection)) {
						writeLine(divWithClass("history-item-book-collection", collection));
					}
				}

				title = buildReference("history-item-reference", shortTitle, text);
				writeLine(openDiv(title));
				writeLine(reference);
				writeLine(closeDiv());

				if (item.showsDate()) {
					writeLine(openDiv("history-item-date " + getAlignClass()));
					writeLine(formatDate(item.getDate()));
					writeLine(closeDiv());
				}

				writeLine(closeDiv());
			}
		}
	}

	private String getAlignClass() {
		return (isLeftAligned() ? "history-align-left" : "history-align-right");
	}

	private boolean isLeftAligned() {
		return (layoutDirection == 1);
	}

	private void writeEntries() {
		AppSettings settings = navigator.getSession();

		// Write the style rules
		writeStyles(settings.getTextOptions(), getDefaultFont(), getDefaultSize());
		writeFontFaces(settings.getFonts(), getDefaultFont(), getDefaultSize());

		IndexSet indexSet = settings.getColorSet();
		String languageCode = settings.getCurrentLanguage().getCode();
		// With the APP format passed in the constructor, this picks single-line CSS.
		CssMode mode = (outputFormat == OutputFormat.HTML ? CssMode.MULTI_LINE : CssMode.SINGLE_LINE);

		for (CssRule rule : settings.getTextOptions()) {

			if (!rule.isDisabled() && !rule.isInternal()) {
				writeLine(rule.render(indexSet, languageCode, mode, getCssContext()));
			}
		}

		// Write book settings
		for (Book book : navigator.getBooks()) {
			// The book's text config is written as the base rule for reference divs. A page model
			// adds its own rule only when its settings are not inherited.
			writeStyleRule("div.history-item-reference", indexSet, languageCode, book, null, book.getTextConfig());

			// Write page settings
			for (BookModel pageModel : book.getBookModels()) {
				TextConfig pageSettings = pageModel.getPageSettings();

				if (!pageSettings.isInherited()) {
					writeStyleRule("div.history-item-reference", indexSet, languageCode, book, pageModel, pageSettings);
				}
			}
		}
	}

	private void writeClickScript() {
		writeLine("function onClickItem(e) {");
		writeLine("    var target = e.target;");
		// A click can land on a child element without an id, so the loop climbs to the nearest
		// ancestor that has one, which is the entry-index id of the item block.
		writeLine("    while (target.id == '') { target = target.parentNode; }");
		writeLine("    window.location.href = 'I-' + target.id;");
		writeLine("}");
		writeLine("");
		writeLine("els = document.getElementsByTagName('div');");
		writeLine("");
		writeLine("for (var i = 0; i < els.length; i++) {");
		writeLine("    if ((els[i].className.indexOf('history-item-block') >= 0) || (els[i].className.indexOf('history-item-referemce') >= 0) || (els[i].className.indexOf('history-item-date') >= 0)) {");
		writeLine("        els[i].addEventListener('click', onClickItem, false);");
		writeLine("    }");
		writeLine("}");
		writeLine("");
	}

	public String renderHistory(AudioQueueStore history) {
		startDocument();
		writeHead();
		writeStyleSheet();
		writeScripts();
		writeEntries();
		writeLayout();
		writeContainer();
		beginBody("history");

		if (!history.isEmpty()) {

			// Walks from the end, so the entry appended last is shown first. The id written is the
			// store index i, not the display position, so 'I-' + id points back to the same stored
			// entry.
			for (int i = history.size() - 1; i >= 0; i--) {
				BaseFragment entry = (BaseFragment) history.get(i);

				writeHistoryItem(entry, Integer.toString(i));
			}
		} else {
			writeLine(divWithClass("history-message-none", Constants.translate("History_None")));
			writeLine(divWithClass("history-message-none-info", Constants.translate("History_None_Info")));
		}

		// The script goes after the entries so that getElementsByTagName finds every item div when
		// it runs.
		writeLine("<script>");
		writeClickScript();
		writeLine("</script>");

		closeBody();
		endDocument();

		return getOutput();
	}
}
