/*
 * Runs one search over the current book's models and pages. setNavigator must be called before
 * run, and setStopped(true) from another thread ends the run early. run compiles the query once;
 * for each verse it renders the plain text, strips the leading verse number and marks the matches.
 * Each hit increments the query's match count and is reported as a SearchResult with a chapter
 * reference and the marked text. When accents are ignored, removeAccents also builds an index map,
 * so matches found in the folded text are marked in the original text.
 */
package search;

import app.bible.navigation.BibleNavigator;
import app.bible.navigation.Book;
import app.bible.navigation.BookModel;
import app.bible.navigation.ChapterRequest;
import app.bible.navigation.Page;
import app.bible.navigation.Ref;
import app.bible.navigation.SearchResult;
import app.common.PlaybackState;
import app.render.ReaderSettings;
import app.selection.SelectionList;

import reference.SelectedElement;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Searches the verses of the books of the current collection for the navigator's query
 * (getPlayback): its pattern with its flags, on the plain verse text that the reader settings give.
 * With "match accents" off, text and pattern are compared with their accents removed. Each verse
 * that matches goes to the callbacks, which also load each book and page before they are searched.
 */
public class SearchEngine {

	private final SearchCallbacks callbacks;
	private BibleNavigator navigator;
	/**
	 * Volatile so that a stop set on another thread is seen by the loop, which checks it before
	 * each book model and each verse.
	 */
	private volatile boolean stopped = false;

	public SearchEngine(SearchCallbacks callbacks) {
		this.callbacks = callbacks;
	}

	public void setNavigator(BibleNavigator navigator) {
		this.navigator = navigator;
	}

	/**
	 * run never clears the flag, so after a stop it has to be set false again before the engine
	 * can search again.
	 */
	public void setStopped(boolean stopped) {
		this.stopped = stopped;
	}

	public void run() {
		PlaybackState query = navigator.getPlayback();
		Book book = navigator.getCurrentBook();
		// With no query or no current book, the run ends without any callback.
		if (query == null || book == null) {
			return;
		}
		boolean matchAccents = query.isMatchAccents();
		// Without accent matching the pattern is folded as well, so a query "é" becomes "e" and
		// matches both "e" and "é" in the folded text.
		String patternText = matchAccents ? query.getPattern() : removeAccents(query.getPattern(), null);
		Pattern pattern = Pattern.compile(patternText, query.getFlags());
		// The whole-words pattern puts the separators around the query in groups 1 and 3
		int group = query.isWholeWords() ? 2 : 0;
		ReaderSettings settings = callbacks.getReaderSettings();

		for (BookModel model : book.getBookModels()) {
			if (stopped) {
				return;
			}
			callbacks.loadModel(book, model);
			// Pages follow the model's order and verses follow text order, so results arrive in
			// reading order.
			for (Page page : (List<Page>) model.getPages()) {
				callbacks.loadPage(book, model, page);
				for (String verse : getVerses(page)) {
					if (stopped) {
						return;
					}
					SelectionList selection = new SelectionList();
					selection.add(new SelectedElement(verse));
					String text = settings.renderParagraphs(book, model, page, selection);
					// A verse item's text starts with its number
					if (text.startsWith(verse + " ")) {
						// Dropping the number and its space keeps a query such as "3" from
						// matching the verse label; for verse "3", the text "3 In the beginning"
						// becomes "In the beginning".
						text = text.substring(verse.length() + 1);
					}
					// null means this verse has no match, so nothing is counted or reported.
					String context = markMatches(pattern, group, text, matchAccents);
					if (context != null) {
						query.incrementMatchCount();
						// Built from the book id, the model's label and the page number; the verse
						// label, such as "7-9", is added next.
						ChapterRequest reference = new ChapterRequest(book.getId(), model.getLabel(), page.getNumber());
						reference.setVerses(verse);
						callbacks.onResult(new SearchResult(reference, context));
					}
				}
			}
		}
	}

	// The verse numbers of a page's verse items, in text order
	private static List<String> getVerses(Page page) {
		// A verse label seen twice on a page is kept once, at its first position.
		List<String> verses = new ArrayList<>();
		for (Ref item : (Iterable<Ref>) page.getItems()) {
			if (item.getMarker().equals("v") && !verses.contains(item.getNumber())) {
				verses.add(item.getNumber());
			}
		}
		return verses;
	}

	/**
	 * The text as HTML with each match in a "search-match" span; null when nothing matches.
	 */
	private static String markMatches(Pattern pattern, int group, String text, boolean matchAccents) {
		int[] origin = null;
		String target = text;
		if (!matchAccents) {
			// One slot for each char of the decomposed text, plus one for the end; folding keeps
			// only some decomposed chars, so this bounds every index removeAccents writes.
			origin = new int[Normalizer.normalize(text, Normalizer.Form.NFD).length() + 1];
			target = removeAccents(text, origin);
		}
		Matcher matcher = pattern.matcher(target);
		StringBuilder sb = new StringBuilder();
		int last = 0;
		boolean found = false;
		while (matcher.find()) {
			// Falls back to the whole match when the pattern has fewer groups than requested, such
			// as a plain pattern when group 2 is asked for.
			int g = matcher.groupCount() >= group ? group : 0;
			// Folded positions are mapped back through origin. In "cafe" followed by a combining
			// acute and " x", a match of "cafe" ends at folded index 4, which maps to index 5, the
			// space; the dropped mark therefore falls inside the span.
			int start = origin != null ? origin[matcher.start(g)] : matcher.start(g);
			int end = origin != null ? origin[matcher.end(g)] : matcher.end(g);
			// Text between matches and text inside them are escaped separately, so only the span
			// tags remain as markup.
			sb.append(escape(text.substring(last, start)));
			sb.append("<span class=\"search-match\">").append(escape(text.substring(start, end))).append("</span>");
			last = end;
			found = true;
		}
		// The tail after the last match is appended even when nothing matched, but the result is
		// then discarded.
		sb.append(escape(text.substring(last)));
		return found ? sb.toString() : null;
	}

	/**
	 * The text without its combining marks (accents). When origin is given, it receives for each
	 * char of the result the index in text of the char it comes from, and text.length() after the
	 * last one.
	 */
	private static String removeAccents(String text, int[] origin) {
		StringBuilder sb = new StringBuilder();
		int i = 0;
		while (i < text.length()) {
			// Steps by code point so that a surrogate pair is normalized as one unit.
			int next = text.offsetByCodePoints(i, 1);
			String part = Normalizer.normalize(text.substring(i, next), Normalizer.Form.NFD);
			for (int k = 0; k < part.length(); k++) {
				char c = part.charAt(k);
				// Only non-spacing marks are dropped; spacing and enclosing combining marks are
				// kept.
				if (Character.getType(c) != Character.NON_SPACING_MARK) {
					if (origin != null) {
						// Every kept char, even one of several from a single decomposed code
						// point, maps back to the start of that code point in text.
						origin[sb.length()] = i;
					}
					sb.append(c);
				}
			}
			i = next;
		}
		if (origin != null) {
			// The end slot lets a match that reaches the end of the folded text map to
			// text.length().
			origin[sb.length()] = text.length();
		}
		return sb.toString();
	}

	private static String escape(String text) {
		// "&" is escaped first, so the entities added for "<" and ">" are not escaped a second
		// time.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
