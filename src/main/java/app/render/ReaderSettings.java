/*
 * Turns the marked-up items of books into HTML pages, note popups, style sheets and scripts for
 * app, web (HTML) and EPUB output. Entry points write the document head, and renderChapter(Book,
 * BookModel, EditSession) builds a page body. It hands the page's items to the item-walking
 * renderChapter, which picks a writer per item from its marker's ItemKinds and passes text through
 * expandMacros and fixTypography. One ViewState per item list tracks open elements, the current
 * verse and audio timing; fields hold settings from loadSettings, lazily compiled patterns and the
 * note caller counter. BookContent numbers notes, references and images, which later become links
 * and script maps.
 */
package app.render;

import app.fonts.FontList;


import app.bookmark.Bookmark;
import app.bookmark.BookmarkList;
import app.bible.navigation.Annotation;
import app.bible.navigation.AudioInfo;
import app.bible.navigation.BibleNavigator;
import app.bible.navigation.Book;
import app.bible.navigation.BookContent;
import app.bible.navigation.BookModel;
import app.bible.navigation.BookNames;
import app.bible.navigation.ChapterRequest;
import app.bible.navigation.ChapterSection;
import app.bible.navigation.EditSession;
import app.bible.navigation.Footnote;
import app.bible.navigation.GlossaryIndex;
import app.bible.navigation.Page;
import core.LabelSource;
import app.bible.navigation.PageTimer;
import app.bible.navigation.Phrase;
import app.bible.navigation.Ref;
import app.bible.navigation.RefBuilder;
import app.bible.navigation.Section;
import app.bible.navigation.TextLevel;
import app.bible.navigation.VerseRange;
import html.Constants;
import html.OutputFormat;
import styles.ItemKind;
import app.model.ItemList;
import app.video.VideoItem;
import insertions.Insertion;
import app.plan.view.PlanEntry;
import app.plan.view.PlanState;
import app.selection.ReferenceList;
import app.selection.SelectionList;
import app.settings.ImageMode;
import app.settings.Locator;
import app.settings.NoteStyle;
import app.settings.ReaderConfig;
import app.settings.TextConfig;
import util.StringUtils;
import app.util.TagUtils;
import app.bible.navigation.CrossReference;
import core.AppConfig;
import core.TextDirection;
import app.common.MediaFile;
import common.MediaLink;
import css.CssMode;
import css.CssRule;
import text.TextOptions;
import app.index.IndexSet;
import study.ExtraBlock;
import app.fonts.FontSettings;
import insertions.InsertPosition;
import app.markers.Index;
import styles.Rules;
import markup.Attributes;
import media.BorderImageSpec;
import core.ImageEntries;
import model.MediaType;
import media.ZoomMode;
import model.SidebarItem;
import reference.SelectedElement;
import resources.Resource;
import app.settings.TextStyle;
import study.ExtraBlockEntry;
import util.Alignment;
import java.text.DecimalFormat;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Renders chapter text to HTML for display in the reader.
 */
public class ReaderSettings extends BaseRenderer {
	private ReaderConfig config;
	private boolean hasNotes;
	private boolean compact;
	private boolean showVerseNumbers;
	private NoteStyle crossRefSymbolStyle;
	private String audioPhraseEndChars;
	private BibleNavigator book;
	private BookModel chapter = null;
	/**
	 * The book whose settings apply to the text being expanded: replaceFootnotes and
	 * expandFootnotes read its caller options, and resolveLink falls back to the navigator's
	 * current book while it is null. renderSection, renderCoverPage and renderAnnotation set it;
	 * renderLink sets it for one note and puts the previous value back afterwards.
	 */
	private Book currentModule = null;
	/**
	 * Lazily compiled patterns: each getter builds its pattern on first use and keeps it. The ones
	 * built from separators take the separator in force at that moment, and the separator setters
	 * clear only formatPattern.
	 */
	private Pattern crossRefPattern = null;
	private Pattern noteMarkerPattern = null;
	private Pattern emphasisPattern = null;
	private Pattern footnotePattern = null;
	private Pattern chapterRangePattern = null;
	private String language = null;
	/**
	 * Read from "show-footnotes" by loadSettings. When false, expandFootnotes strips footnotes
	 * from the text, and the page body gets neither the note asides nor the bottom audio toolbar.
	 */
	private boolean footnotesEnabled = true;
	private boolean indentPoetry = true;
	/**
	 * Read through isInlineMode and closeSectionBookmarks. When true, the top toolbar is written,
	 * the content div gets an 80px top margin, and each change of bookmark section closes the
	 * previous bookmarks span.
	 */
	private boolean bookmarksOpen = true;
	/**
	 * Anchor ids known for the output, set by setLinks; qualifyAnchor and findLinkTargetIn match
	 * against it. While it is null, no id is qualified and no link target is found.
	 */
	private List anchorIds = null;
	/**
	 * Sequence number for automatic note callers in nextLabel. closeNotes and createNotes set it
	 * back to zero, so each page or note map starts again at "a".
	 */
	private int counter = 0;
	private String stylesheetName = "stylesheet.css";
	/**
	 * True while renderTableRow has an open <table>. It is set when the first row is written and
	 * cleared when the item after a row is not another "tr" row.
	 */
	private boolean hasIntro = false;
	private final boolean trimWhitespaceFlag;
	/**
	 * The bookmarks and notes of the verse being written, set in renderVerse. appendBookmarks and
	 * appendAnnotationNotes write them once and then set the field to null, so later items of the
	 * same verse do not repeat them.
	 */
	private BookmarkList bookmarkList;
	private BookmarkList annotationList;
	private boolean hasPreviewImage;
	private boolean showHeadings;
	private boolean chapterNumbersEnabled;
	private boolean showGlossaryWords;
	private String pendingAnchor;
	/**
	 * Formats milliseconds as seconds with at most two decimals in formatSeconds.
	 */
	private final DecimalFormat df;
	/**
	 * Passed to StringUtils.isInnerPunctuation by insertPageBreaks. The pattern string is also the
	 * set of separators that never close a phrase when they stand between digits, as in "3:16".
	 */
	private final String wordStartChars;
	private final String pattern;

	/**
	 * Builds a renderer over the navigator's session for one output format. The order counts.
	 * setBook must run before readDisplayFlags, because hasSetting reads preferences and
	 * configuration through bookStore. setQuoteMarks(null) must run before any text is split into
	 * phrases, because isQuoteCloser, isLeadingChar and isBracketCloser read the strings it fills.
	 */
	public ReaderSettings(BibleNavigator book, OutputFormat c) {
		super(c);

		trimWhitespaceFlag = false;
		bookmarkList = null;
		annotationList = null;
		hasPreviewImage = false;
		showHeadings = true;
		chapterNumbersEnabled = true;
		showGlossaryWords = false;
		pendingAnchor = null;

		setBook(book);

		readDisplayFlags();

		df = new DecimalFormat("#.##");
		wordStartChars = ".-'\u2019";
		pattern = ".,:-;";

		setQuoteMarks(null);
	}

	/**
	 * The label of the phrase most recently handed out by finishNote. finishNote formats the item
	 * count and then increments it, so the count minus one is the last label used. Example: after
	 * finishNote returned the label for 0 the count is 1, and this gives the label for 0 again.
	 */
	private String sectionClassName(ViewState state) {
		return PageTimer.labelFor(state.getItemCount() - 1);
	}

	/**
	 * Ids and audio timing labels use "-" where the reference has "=". Both openBlock and
	 * appendPageVariables go through here, so a phrase id on the page and its label in the timings
	 * script give the same string.
	 */
	private String toHyphenated(String ref) {
		return ref.replace("=", "-");
	}

	/**
	 * Tells renderVerse whether a verse has text to show. Text on the verse item itself answers
	 * true at once. Otherwise the items after it are scanned until the next "v" marker, section
	 * headings are skipped, and the first item with non-empty text makes the answer true. Example:
	 * a verse, an "s1" heading, then a "p" item with text gives true; a verse followed straight by
	 * another verse gives false.
	 */
	private boolean isFollowedByText(RefBuilder scan, String strNew, int i) {
		boolean strText = StringUtils.isNotEmpty(strNew);
		while (!strText && ++i < scan.size()) {
			Ref r = (Ref) scan.get(i);
			String strCode = r.getMarker();
			if (strCode.equals("v")) {
				break;
			} else if (!Rules.getKinds(getCatalog().lookup(strCode)).contains(ItemKind.SECTION_HEADING)) {
				strText = StringUtils.isNotEmpty(r.getText());
			}
		}
		return strText;
	}

	/**
	 * Gives the session's indent, whatever book and chapter are passed. writeNodeContents compares
	 * the scaled line height with it and writes line-height only when the two differ.
	 */
	private int computeIndent(Book bi, BookModel v) {
		return bookStore.getIndent();
	}

	/**
	 * Finds the audio timing of the current chapter, stores it in the state and chooses how text
	 * is split. A single-file story model takes its link kind from the page and looks up the
	 * phrase of the state's audio tag; it is phrase level only when the timing is phrase-based.
	 * Other models are phrase level unless the item list is marked skipped. With no timing, no
	 * phrase found, or a skipped list, the state's text level stays as it was.
	 */
	private void applyLinkKind(RefBuilder scan, ViewState state) {
		PageTimer timing = findPageLayout(state.getParent(), state.getConfig());
		state.setPageLayout(timing);
		state.setPhraseStarted(false);
		if (state.hasPageLayout()) {
			TextLevel lvl;
			if (BookModel.isSingleFileStoryModel(state.getParent())) {
				String linkKind = state.getConfig().getLinkKind();
				state.setLinkKind(linkKind);

				Phrase audioPh = timing.findPhrase(state.getAudioTag());
				if (audioPh == null) return;

				String strId = audioPh.getId();
				state.setPhraseId(strId);
				if (timing.isPhraseLevel()) {
					lvl = TextLevel.PHRASE_LEVEL;
				} else {
					lvl = TextLevel.NONE;
				}
			} else {
				if (scan.isSkipped()) {
					return;
				} else {
					lvl = TextLevel.PHRASE_LEVEL;
				}
			}

			state.setTextDirection(lvl);
		}
	}

	/**
	 * Writes an audio element inside an audio-player div. For webm and 3gp files three sources
	 * come from the same base name: the file itself, a .caf and an .mp3 twin, and the browser
	 * plays the first it supports. Spaces become %20. Example: "Gen 1.webm" gives "Gen%201.webm",
	 * "Gen%201.caf" and "Gen%201.mp3"; "a b.mp3" gives the single source "a%20b.mp3".
	 */
	private void appendAudioPlayer(StringBuilder builder, String strAudio) {
		builder.append("<div class=\"audio-player\">");
		builder.append(Constants.NEWLINE);

		builder.append("  <audio id=\"audio\" controls>");
		builder.append(Constants.NEWLINE);

		String strExt = StringUtils.getExtension(strAudio);
		if (strExt.equalsIgnoreCase("webm") || strExt.equalsIgnoreCase("3gp")) {

			String strBase = StringUtils.removeExtension(strAudio);
			strBase = strBase.replace(" ", "%20");

			builder.append("    <source id=\"audio1\" src=\"");
			builder.append(strBase);
			builder.append(".");
			builder.append(strExt);
			builder.append("\" type=\"audio/");
			builder.append(strExt);
			builder.append("\" />");

			builder.append(Constants.NEWLINE);
			builder.append("    <source id=\"audio2\" src=\"");
			builder.append(strBase);
			builder.append(".caf");
			builder.append("\" type=\"audio/x-caf\" />");

			builder.append(Constants.NEWLINE);
			builder.append("    <source id=\"audio3\" src=\"");
			builder.append(strBase);
			builder.append(".mp3");
			builder.append("\" type=\"audio/mp3\" />");

		} else {
			String strPath = strAudio.replace(" ", "%20");
			builder.append("    <source id=\"audio1\" src=\"");
			builder.append(strPath);
			builder.append("\" />");
		}
		builder.append(Constants.NEWLINE);
		builder.append("  </audio>");
		builder.append(Constants.NEWLINE);
		builder.append("</div>");
		builder.append(Constants.NEWLINE);
	}

	private String planProgressButtonClass() {
		return "plan-progress-button";
	}

	/**
	 * Used for blank-line items. Any pending break and open paragraph are closed first, so the
	 * segment is not nested in them. The segment is then wrapped through wrapParagraph with
	 * contentSuffix (empty), and the state no longer has text pending.
	 */
	private void appendTextSegment(StringBuilder builder, ViewState state, String strSeg) {
		flushPendingBreak(builder, state);
		flushPendingParagraph(builder, state);
		String strClass = contentSuffix;
		builder.append(wrapParagraph(strSeg, strClass));
		state.setTextPending(false);
	}

	/**
	 * Writes the book's major titles at the top of a first page. Each title marker loses its level
	 * 1 (mt1 becomes mt), its text is expanded, and the span is wrapped under that name. Two empty
	 * "b" paragraphs then separate the titles from the text.
	 */
	private void appendAttributeSpans(Book bi, BookModel v, StringBuilder builder, BookContent xrefs, ViewState state) {
		// Attributes
		for (Ref b : (Iterable<Ref>) v.getMajorTitles()) {
			String strNew = b.getMarker();
			strNew = normalizeTagName(strNew);

			String strText = b.getText();
			strText = expandMacros(bi, v, strText, xrefs, state);

			String strSpan = span(strNew, strText);
			builder.append(wrapParagraph(strNew, strSpan));
		}

		builder.append(wrapParagraph("b", ""));
		builder.append(wrapParagraph("b", ""));
	}

	/**
	 * EPUB link target: the two-digit book position (getBookIndex plus one), the book id and the
	 * three-digit chapter, plus a verse anchor when verses are given. Example: index 0, "GEN",
	 * chapter 1 and verses "3" give "01-GEN-001.xhtml#v3".
	 */
	private String buildTargetHref(Book bi, ChapterRequest ref) {
		String strFile = StringUtils.padZeros(bi.getBookIndex(ref.getBookId()) + 1, 2) + "-" + ref.getBookId() + "-"
				+ StringUtils.padZeros(ref.getChapter(), 3) + ".xhtml";
		return ref.hasVerses() ? strFile + "#v" + ref.getVerses() : strFile;
	}

	/**
	 * Maps the level-1 form of the listed markers to the bare name used as the class, so "q1" and
	 * "q" share styles, and turns "st" into "mt2". Any other marker comes back unchanged: "q2"
	 * stays "q2" and "p" stays "p".
	 */
	private String normalizeTagName(String strRef) {
		if (strRef.endsWith("1")) {
			if (strRef.equals("s1")) {
				strRef = "s";
			} else if (strRef.equals("sd1")) {
				strRef = "sd";
			} else if (strRef.equals("li1")) {
				strRef = "li";
			} else if (strRef.equals("pi1")) {
				strRef = "pi";
			} else if (strRef.equals("q1")) {
				strRef = "q";
			} else if (strRef.equals("qm1")) {
				strRef = "qm";
			} else if (strRef.equals("m1")) {
				strRef = "m";
			} else if (strRef.equals("ms1")) {
				strRef = "ms";
			} else if (strRef.equals("mt1")) {
				strRef = "mt";
			} else if (strRef.equals("mte1")) {
				strRef = "mte";
			} else if (strRef.equals("ili1")) {
				strRef = "ili";
			} else if (strRef.equals("im1")) {
				strRef = "im";
			} else if (strRef.equals("imt1")) {
				strRef = "imt";
			} else if (strRef.equals("imte1")) {
				strRef = "imte";
			} else if (strRef.equals("io1")) {
				strRef = "io";
			} else if (strRef.equals("is1")) {
				strRef = "is";
			}
		} else if (strRef.equals("st")) {
			strRef = "mt2";
		}
		return strRef;
	}

	/**
	 * Writes a chapter label ("cl") item with class "cl" when chapter numbers are shown. It then
	 * moves the chapter-number place to the top of the page and clears the title, so renderChapter
	 * does not write the text a second time.
	 */
	private void appendClosingText(StringBuilder builder, BookContent xrefs, ViewState state) {
		String strNew = expandMacros(state.getEntry(), state.getParent(), state.getTitle(), xrefs, state);
		appendClassSpan(builder, state.getParent(), strNew, "cl", state);

		state.setLocator(Locator.TOP_OF_PAGE);
		state.setChapterPending(false);
		state.clearTitle();
	}

	/**
	 * Writes the fixed bottom bar with an audio player. This happens only when notes are enabled
	 * and the chapter has an audio file; audioPath gives an empty string when there is none.
	 */
	private void appendBottomToolbar(StringBuilder builder, BookModel v, EditSession noteInfo) {
		if (isFootnotesEnabled()) {
			String strAudio = audioPath(v, noteInfo);
			if (StringUtils.isNotEmpty(strAudio)) {
				builder.append(Constants.NEWLINE);
				builder.append("<div id=\"toolbar-bottom\">");
				builder.append(Constants.NEWLINE);
				appendAudioPlayer(builder, strAudio);
				builder.append("</div>");
				builder.append(Constants.NEWLINE);
				builder.append(Constants.NEWLINE);
			}
		}
	}

	/**
	 * A string from the application configuration, or the default when the key has no value.
	 */
	private String resolveMessage(String strKey, String strDefault) {
		return bookStore.getAppConfig().getString(strKey, strDefault);
	}

	/**
	 * Null when there is no model or the chapter has no audio information. Callers read null as
	 * "no audio timing".
	 */
	private PageTimer findPageLayout(BookModel v, EditSession noteInfo) {
		PageTimer timing = null;
		AudioInfo ait = null;
		if (v != null) {
			ait = v.getCurrentChapter(noteInfo);
		}
		if (ait != null) {
			timing = ait.getTimings();
		}
		return timing;
	}

	/**
	 * Handles a "c" item. The title comes from the page, or else from the book for that chapter
	 * number. A model with its own chapter label writes "label title" as class "cl". Otherwise a
	 * chapter number placed at the top of the page is written as class "c". In any other placement
	 * nothing is written here: the text is kept in the state for a later writer, or emptied when
	 * chapter numbers are hidden. Example: label "Psalm" and title "23" give "Psalm 23".
	 */
	private void appendNodeText(Book bi, BookModel v, EditSession noteInfo, StringBuilder builder, ViewState state, Ref b) {
		String chapter = noteInfo.getChapterTitle();
		if (StringUtils.isEmpty(chapter)) {
			chapter = bi.getChapterTitle(v, b.getNumber());
		}

		String strClass;
		if (v.hasChapterLabel()) {
			strClass = "cl";
			chapter = v.getChapterLabel() + " " + chapter;
			appendClassSpan(builder, v, chapter, strClass, state);
			chapter = "";
		} else {
			switch (state.getLocator()) {
				case TOP_OF_PAGE:
					strClass = "c";
					appendClassSpan(builder, v, chapter, strClass, state);
					chapter = "";
					break;
				default:
					if (!isShowChapterNumbers(v)) {
						chapter = "";
					}
					break;
			}
		}

		state.setChapterLabel(chapter);
		state.setChapterPending(false);
	}

	/**
	 * Renders the page's own items with the page's note store.
	 */
	private void appendProperties(Book bi, BookModel v, EditSession noteInfo, StringBuilder builder) {
		RefBuilder notes = noteInfo.getItems();
		BookContent xrefs = noteInfo.getNotes();
		renderChapter(notes, bi, v, noteInfo, builder, xrefs);
	}

	/**
	 * The chapter's footer wins over the book's. The text is taken in the session's current
	 * language, image file names in it are replaced by their link targets, and the result is
	 * wrapped in a footer div. No book, or an empty footer, gives an empty string.
	 */
	private String buildFooter(Book bi, BookModel v) {
		if (bi != null) {
			LabelSource ait;
			if (v != null && v.hasFooter()) {
				ait = v.getFooter();
			} else {
				ait = bi.getFooter();
			}
			if (ait != null && !ait.isEmpty()) {
				StringBuilder footer = new StringBuilder();
				String strFile = ait.textFor(book.getSession().getCurrentLanguage().getCode());
				strFile = linkImageFiles(strFile);
				String strFooter = wrapDiv("footer", strFile);
				footer.append(strFooter);
				return footer.toString();
			}
		}
		return "";
	}

	/**
	 * Collects the navigator's videos that have an insertion pointing at this book, chapter and
	 * page. A video is added once for each insertion that matches. Without a model or page the
	 * list stays empty.
	 */
	private ItemList collectMatchingRules(Book bi, BookModel v, EditSession noteInfo) {
		ItemList matchingNotes = new ItemList();
		if (v != null && noteInfo != null) {
			for (VideoItem n : (Iterable<VideoItem>) book.getItems()) {
				if (n.hasInsertions()) {
					List verses = n.getInsertions();
					for (Object o : verses) {
						Insertion h = (Insertion) o;
						if (isCurrentBookmark(bi, v, noteInfo, h)) {
							matchingNotes.add(n);
						}
					}
				}
			}
		}
		return matchingNotes;
	}

	/**
	 * Writes the text under the given class, followed by a space, but only when chapter numbers
	 * are shown for the model.
	 */
	private void appendClassSpan(StringBuilder builder, BookModel v, String s, String type, ViewState state) {
		if (isShowChapterNumbers(v)) {
			builder.append(wrapParagraph(type, s));
			builder.append(" ");
		}
	}

	/**
	 * Writes the bookmark icons of the current verse. When an id is given they are wrapped in a
	 * span "bookmarks" + id, the element the page script's addBookmark appends to. Each bookmark
	 * is numbered in the note store, and its link "B-n" and span "bookmark" + n use that number,
	 * matching removeBookmark. The list is then dropped, so the icons are written only once.
	 */
	private void appendBookmarks(StringBuilder builder, BookContent xrefs, String id) {
		boolean strIdNull = StringUtils.isNotEmpty(id);
		if (strIdNull) builder.append("<span id=\"bookmarks" + id + "\">");
		if (bookmarkList != null) {
			for (Bookmark h : (AbstractCollection<Bookmark>) bookmarkList) {
				int i = xrefs.addBookmark(h);
				String strID = "B-" + i;
				String strLink = "<a href=\"" + strID + "\">";
				String iconName = "ic_bookmark_24_red.png";
				strLink += "<img src=\"" + iconName + "\"";
				strLink += " class=\"annotation-bookmark\"";
				strLink += "/></a>";
				String strSpan = "<span id=\"bookmark" + i + "\">" + strLink + "</span>";
				builder.append(strSpan);
			}
			bookmarkList = null;
		}
		if (strIdNull) builder.append("</span>");
	}

	/**
	 * Caller text for a footnote, following the book's footnote style and custom symbol.
	 */
	private String applyLabelStyle(String s) {
		return nextLabel(s, footnoteStyle, footnoteCallerSymbol);
	}

	/**
	 * The definition's value of a "show-..." setting, unless the user has chosen otherwise on the
	 * settings screen, which stores the choice under the key without "show-" ("verse-numbers").
	 */
	private boolean hasSetting(String key) {
		return bookStore.getPreferences().getBoolean(key.replaceFirst("^show-", ""),
				bookStore.getAppConfig().getBoolean(key));
	}

	// Splits the text into audio phrase blocks, closing and reopening a block at each phrase boundary
	private String insertPageBreaks(String strContent, String strTag, Bookmark currentNote, ViewState state) {
		// Walks the expanded verse text one character at a time, copying each character. After a
		// break point it closes the current phrase block and opens the next one. Tags are copied
		// whole and never split. A <span> that is open at a break is closed before the </div> and
		// reopened inside the new block, so the markup stays nested.
		StringBuilder builder;
		PageTimer timing;
		int nLen = strContent.length();
		builder = new StringBuilder(nLen);
		timing = state.getPageLayout();
		String strContentNoLinks = state.getDisplayText();
		String strLabel1 = sectionClassName(state);
		int nStartPage = state.getIndex();
		// The phrase that starts this verse is looked up from the page reached so far. The
		// position is saved in the state, so the next verse continues from there instead of
		// searching from the start.
		int nPage = timing.findPage(strTag, strLabel1, nStartPage);
		state.setIndex(nPage);
		Phrase phrase = timing.getPhrase(nPage);
		String strKeepTogether = "";

		boolean insideTag = false;
		int nPhrase = 0;
		boolean sawStartPunctuation = false;
		for (int n = 0; n < nLen; n++) {
			char ch = strContent.charAt(n);
			builder.append(ch);

			// Breaks are made only while the current phrase belongs to this verse's tag. Once the
			// phrases run on to another verse, the rest of the text is copied unchanged.
			boolean isCurrentPhrase = phrase != null && phrase.getId().equals(strTag);

			// At "<" followed by a letter or "/", the whole tag is read. Only tags matching the
			// TagUtils pattern switch to tag mode. The opening or closing of a span is remembered
			// so the span can be carried across a break.
			if (ch == '<' && !insideTag) {
				if (n < nLen - 1) {
					char ch2 = strContent.charAt(n + 1);
					if (Character.isLetter(ch2) || ch2 == '/') {
						String tag = TagUtils.readTag(strContent, n);
						insideTag = matchesNumeric(tag);
						if (insideTag) {
							if (tag.startsWith("<span")) {
								strKeepTogether = tag;
							} else if (tag.startsWith("</span>")) {
								strKeepTogether = "";
							}
						}
					}
				}
			} else if (ch == '>' && insideTag) {
				insideTag = false;
			} else if (!insideTag && n == 0) {
				// Look for start punctuation
				sawStartPunctuation = StringUtils.isInnerPunctuation(strContent, 0, wordStartChars, pattern);
				if (sawStartPunctuation) {
					++nPhrase;
					sawStartPunctuation = true;
				}
			} else if (!insideTag && n > 0 && n < nLen - 4 && isCurrentPhrase) {
				// A break candidate is a phrase-end character, from the "audio-phrase-end-chars"
				// setting or the phrase's display text, in a phrase that breaks at punctuation.
				// The first position and the last four are never candidates, so a block is not
				// left holding only a closing mark.
				boolean pageBreak = phrase.breaksAtPunctuation() && isIgnoredChar(ch, strContentNoLinks);

				if (pageBreak) {
					// A separator between digits belongs to a number or reference, not to a pause:
					// "3:16", "1,2" and "1, 2" do not break.
					if (pattern.indexOf(ch) >= 0 && Character.isDigit(strContent.charAt(n - 1))) {
						char followingCh = strContent.charAt(n + 1);
						char followingCh2 = strContent.charAt(n + 2);
						if (Character.isDigit(followingCh) || followingCh == ' ' && Character.isDigit(followingCh2)) {
							pageBreak = false;
						}
					}

					// A "!" or "?" followed directly by a letter is inside a word, so it does not
					// break.
					if ((ch == '!' || ch == '?') && Character.isLetter(strContent.charAt(n + 1))) {
						pageBreak = false;
					}

					if (ch == ';') {
						int gt = builder.lastIndexOf("&");
						if (gt >= 0) {
							int nCurrLen = builder.length();
							// The distance from the last '&' to this ';' must be under 7, so
							// "&nbsp;" (5) qualifies. Then ';' ends one of the listed entities
							// rather than a clause.
							if (nCurrLen - 1 - gt < 7) {
								String code = builder.subSequence(gt, nCurrLen).toString();
								if (code.equals("&nbsp;") || code.equals("&lt;") || code.equals("&gt;")) {
									pageBreak = false;
								}
							}
						}
					}
				}

				// Increment phrase when last ending punctuation changes to starting
				boolean bumpPhrase = false;
				// A punctuation break restarts the count of inner-punctuation runs used for phrase
				// counting.
				if (pageBreak) {
					nPhrase = 0;
				}
				// For phrases that count sub-phrases instead of breaking at punctuation, each run
				// of inner punctuation starting at the next character adds one to nPhrase. The
				// first ordinary character after the run ends it. The block closes when a run ends
				// and nPhrase has reached the phrase's count minus one. Example: with a count of
				// 3, and text that does not start with punctuation, the end of the second run
				// closes the block.
				if (!pageBreak && phrase.countsPhrases()) {
					boolean sawPhraseEnd = false;
					if (StringUtils.isInnerPunctuation(strContent, n + 1, wordStartChars, pattern)) {
						if (!sawStartPunctuation) {
							++nPhrase;
							sawPhraseEnd = false;
							sawStartPunctuation = true;
						}
					} else if (sawStartPunctuation) {
						sawPhraseEnd = true;
						sawStartPunctuation = false;
					}

					if (sawPhraseEnd && nPhrase == phrase.getPhraseCount().intValue() - 1) {
						bumpPhrase = true;
					}
				}

				if (pageBreak || bumpPhrase) {
					// A space at a break is taken back out of the block and the index stepped back
					// one. The space is then read again below and written after the </div> with
					// the other trailing spaces.
					if (ch == ' ' && pageBreak) {
						// Remove the space that was just appended
						int nBuilderLength = builder.length();
						builder.setLength(nBuilderLength - 1);
						n -= 1;
					} else if (ch == '\u0591') {
						while (n < nLen - 1) {
							char ch2 = strContent.charAt(n + 1);
							if (Character.isAlphabetic(ch2)) {
								builder.append(ch2);
								n += 1;
							} else {
								break;
							}
						}
					}

					// Before the block closes, characters that belong with the text just read are
					// pulled into it: closing quotes and brackets, further phrase-end characters,
					// a tag's ">", a space followed by such a closer, and a "</span>" right after
					// or after one space. The index moves by what is consumed: 7 for "</span>", 8
					// when a space comes before it (that space is dropped), and 2 for a space and
					// its closer.
					if (n < nLen - 1) {
						char chNext = n < nLen - 1 ? strContent.charAt(n + 1) : 0;
						char chNext2 = n < nLen - 2 ? strContent.charAt(n + 2) : 0;
						while ((isQuoteCloser(chNext) ||
								isBracketCloser(chNext) ||
								chNext != ' ' && isIgnoredChar(chNext, strContentNoLinks) ||
								chNext == '>') ||
								(chNext == ' ' && (isLeadingChar(chNext2) || isBracketCloser(chNext2) || chNext2 == '>')) ||
								(chNext == '<' && chNext2 == '/' && TagUtils.readTag(strContent, n + 1).equals("</span>")) ||
								(chNext == ' ' && chNext2 == '<' && TagUtils.readTag(strContent, n + 2).equals("</span>")) && n < nLen - 1) {
							if (chNext == '<') {
								builder.append("</span>");
								n += 7;
								strKeepTogether = "";
							} else if (chNext == ' ' && chNext2 == '<') {
								builder.append("</span>");
								n += 8;
								strKeepTogether = "";
							} else {
								builder.append(chNext);
								if (chNext == ' ') {
									builder.append(chNext2);
									n += 2;
								} else {
									++n;
								}
							}

							if (n < nLen - 1) {
								chNext = strContent.charAt(n + 1);
								chNext2 = n < nLen - 2 ? strContent.charAt(n + 2) : 0;
							} else {
								break;
							}
						}
					}

					// Append footnote and punctuation spans that follow directly
					for (; ; ) {
						String strNext = strContent.substring(n + 1);
						if (strNext.startsWith("<span class=\"footnote") || strNext.startsWith("<span class=\"punct")) {
							int footLen = strNext.indexOf("</span>");
							if (footLen > 0) {
								footLen += 7;
								String strSpan = strNext.substring(0, footLen);
								builder.append(strSpan);
								n += strSpan.length();
								continue;
							}
						}
						break;
					}

					// With fewer than four characters left, the remainder is copied into this
					// block instead of starting a new block for so little text.
					if (nLen - n < 4) {
						++n;
						String strRemainder = strContent.substring(n);
						builder.append(strRemainder);
						n = nLen - 1;
					}

					// Spaces after the break are gathered to be written between the blocks. At the
					// end of the text they are copied as they are, and no new block is opened.
					StringBuilder ending = new StringBuilder();
					for (; (n < nLen - 1) && (strContent.charAt(n + 1) == ' '); n += 1) {
						ending.append(' ');
					}

					if (!(n < nLen - 1)) {
						builder.append(ending);
						continue;
					}

					// The remembered span is closed inside the block, the block ends, and the
					// gathered spaces follow outside it.
					if (StringUtils.isNotEmpty(strKeepTogether)) {
						builder.append("</span>");
					}
					builder.append("</div>");
					builder.append(ending);

					String strLabelStyle;
					String strNextTag;
					// A punctuation break gets a new phrase label from finishNote and searches the
					// timing for that tag from the current page onward. A counted break simply
					// steps to the phrase's next tag and the next page.
					if (pageBreak) {
						strLabelStyle = finishNote(state);
						strNextTag = Phrase.makeTag(strTag, strLabelStyle);
						nPage = timing.findPage(strTag, strLabelStyle, nPage);
					} else {
						strNextTag = phrase.getNextTag();
						nPage++;
					}

					// The next block opens with the same bookmark highlight and the remembered
					// span reopened inside it. The phrase and the punctuation flag are then reset
					// for the new block.
					openBlock(builder, strNextTag, currentNote, state);

					if (StringUtils.isNotEmpty(strKeepTogether)) {
						builder.append(strKeepTogether);
					}
					phrase = timing.getPhrase(nPage);
					sawStartPunctuation = false;
				}
			}
		}
		return builder.toString();
	}

	/**
	 * Writes the whole style sheet: font faces, the fixed rules, and the per-target and app-only
	 * rules.
	 */
	private void appendNodeContents(StringBuilder builder, Book bi, BookModel v) {
		boolean fInsertAnchor = true;
		boolean bHiddenMate = true;
		writeNodeContents(builder, bi, v, fInsertAnchor, bHiddenMate);
	}

	/**
	 * When the verse's bookmark section differs from the one open, the open bookmarks span is
	 * closed and a new one is written for this verse. This keeps bookmark icons with their verse.
	 */
	private void appendSectionChange(StringBuilder builder, BookContent xrefs, ViewState state) {
		String strNew = state.getSectionId();
		String strOld = state.getCurrentSectionId();
		if (!strOld.equals(strNew)) {
			closeSectionBookmarks(builder, xrefs);
			appendBookmarks(builder, xrefs, strNew);
			state.setCurrentSectionId(strNew);
		}
	}

	/**
	 * Splits footnote text into its parts. Group 1 is the part marker, with "*" for a closing
	 * marker, and group 2 runs up to the next \f or \xt marker or the end. Example: "\fr 1:1 \ft
	 * In the beginning" gives "fr" with " 1:1 " and "ft" with " In the beginning".
	 */
	private Pattern getFormatPattern() {
		if (noteMarkerPattern == null) {
			String strPattern = "\\\\(f[a-z]+\\*?|xt\\*?)(.*?)(?=\\\\f|\\\\xt|$)";
			noteMarkerPattern = compilePattern(strPattern);
		}
		return noteMarkerPattern;
	}

	/**
	 * Phrase-end characters for audio splitting, set per book and chapter; isIgnoredChar reads
	 * them.
	 */
	private void loadAudioPhraseEnds(Book bi, BookModel v) {
		audioPhraseEndChars = book.getSetting(bi, v, "audio-phrase-end-chars");
		audioPhraseEndChars = StringUtils.normalizeText(audioPhraseEndChars);
	}

	/**
	 * Turns each cross-reference note "\x caller content\x*" into a caller; with cross references
	 * off, all such notes are removed. A "-" caller becomes "+" (automatic) when the book sets
	 * "crossref-caller-no-caller-to-auto", and a "-" that remains under the default style drops
	 * the note. Otherwise the content is stored and numbered X-n and the caller is written. Web
	 * pages get a selectable span with that id, the app gets a link to "X-n", and other formats
	 * get nothing.
	 */
	private String replaceFootnotes(String strNew, BookModel v, BookContent xrefs) {
		String strID;
		String strCaller;
		String strCalled;
		String strResult = strNew;
		if (crossRefsEnabled) {
			Matcher m = getCrossRefNotePattern().matcher(strNew);
			StringBuffer sb = new StringBuffer(strNew.length());

			while (m.find()) {
				strResult = m.group(3);
				strCaller = "";
				if (strResult != null) {
					strCaller = m.group(3).trim();
				}
				if (strCaller.equals("-") && currentModule != null) {
					String strStartCaller = "crossref-caller-no-caller-to-auto";
					if (currentModule.getConfig().getBoolean(strStartCaller)) {
						strCaller = "+";
					}
				}
				if (strCaller.equals("-") && crossRefSymbolStyle == NoteStyle.DEFAULT) {
					strID = "";
				} else {
					String strX = m.group(4);
					int nID = xrefs.addCrossReference(strX, v);
					String strEnd;

					strCaller = symbolFor(strCaller);
					strCalled = "X-" + nID;
					switch (outputFormat) {
						case HTML:
							strID = "<span class=\"footnote selectable\" id=\"" + strCalled + "\">";
							strID += "<sup>" + strCaller + "</sup>";
							strID += "</span>";
							break;
						case APP:
							String strId = "footnote";
							strEnd = "<a href=\"" + strCalled + "\">";
							strEnd += "<sup>" + strCaller + "</sup>";
							strEnd += "</a>";
							strID = span(strId, strEnd);
							break;
						default:
							strID = "";
							break;
					}
				}

				String strReplacement = Matcher.quoteReplacement(strID);
				m.appendReplacement(sb, strReplacement);
			}
			m.appendTail(sb);
			strResult = sb.toString();
		} else {
			strResult = removeFootnotes(strNew);
		}
		return strResult;
	}


    private ReaderConfig bookStore;

    private String chapterVerseSeparator;
    private String verseRangeSeparator;





    private String bodyClass;

    private void writeNodeContents(StringBuilder builder, Book module, BookModel bookModel, boolean includeBootstrap, boolean javaCheckStyles) {
        // Holds the body rule's original background colour while bodyClass overrides it. It is put
        // back at the end, so the shared stylesheet is left as found.
        String htmlOutputMode = null;

        // Font faces are written only for a full style sheet.
        if (includeBootstrap) {
            appendFontFaces(bookStore.getFonts(), getFontDirectory(), builder);
        }

        // The chapter's own text settings win over the book's unless they are marked inherited. tc
        // is whichever applies, or null.
        TextConfig bookTc = null;
        if (module != null) {
            bookTc = module.getTextConfig();
        }

        TextConfig modelTc = null;
        if ((bookModel != null) && !bookModel.getPageSettings().isInherited()) {
            modelTc = bookModel.getPageSettings();
        }

        TextConfig tc = modelTc != null ? modelTc : bookTc;

        TextOptions options = bookStore.getTextOptions();
        CssRule rule = options.findRule("body");
        if ((rule != null) && (tc != null)) {
            if (TextDirection.fromValue(rule.getProperty("direction")) != tc.getDirection()) {
                // work on a copy so the shared stylesheet keeps its direction
                options = new TextOptions(bookStore.getTextOptions());
                options.normalize();
            }
        }

        // When the directions agree, options is still the session's own stylesheet, so the
        // properties added below change it in place.
        rule = options.findRule("body");
        if (rule != null) {
            if (tc != null) {
                rule.addProperty("direction", tc.getDirection().getValue());

                String fontFile = module.getFontFamily(bookModel);

                if (StringUtils.isNotEmpty(fontFile)) {
                    rule.addProperty("font-family", fontFile);
                }
            }

            // bodyClass, when set, becomes the body background colour for this output; the
            // original value is kept so it can be restored.
            if (bodyClass != null) {
                htmlOutputMode = rule.getProperty("background-color");
                rule.addProperty("background-color", bodyClass);
            }

            // Full-screen width drops the font size. Otherwise the size is the session base size
            // scaled by the width ratio from computeImageWidth, and a line height is written only
            // when the scaled value differs from the session indent. Example: base 20, first book
            // width 100 and this book width 120 give "24px".
            if (isFullScreenWidth()) {
                rule.removeProperty("font-size");
            } else if (module != null) {
                int fontSize = computeImageWidth(module, bookModel);

                String s = fontSize + "px";
                rule.addProperty("font-size", s);

                int lineHeightPercent = computeScaledWidth(module, bookModel);

                if (lineHeightPercent != computeIndent(module, bookModel)) {
                    rule.addProperty("line-height", lineHeightPercent + "%");
                }
            }
        }

        IndexSet iset = null;

        // For javaCheckStyles the index settings are passed to formatting, and the output mode is
        // multi-line for web pages and single-line otherwise. Without it, rules are written as CSS
        // variables.
        if (javaCheckStyles) {
            iset = bookStore.getBooksSettings();
        }

        String imageDir = bookStore.getImageDirectory();
        CssMode mode = CssMode.CSS_VARS;

        if (javaCheckStyles) {
            if (outputFormat == OutputFormat.HTML) {
                mode = CssMode.MULTI_LINE;
            } else {
                mode = CssMode.SINGLE_LINE;
            }
        }

        TextOptions moduleDefaults = null;
        TextOptions modelDefaults = null;
        TextOptions dest = new TextOptions();

        if (bookTc != null) {
            moduleDefaults = bookTc.getOptions();
        }

        if (modelTc != null) {
            modelDefaults = modelTc.getOptions();
        }

        // Builds the rules to write. A rule also defined in the book's or chapter's defaults is
        // merged: for a full sheet from the stylesheet rule, book rule and chapter rule, otherwise
        // from the book and chapter rules only. Rules without overrides are kept only for a full
        // sheet, except "body", which is always kept. Empty and unnamed rules are skipped.
        for (CssRule originalRule : options) {
            String ruleName = originalRule.getSelector();
            if (originalRule.isEmpty() || !StringUtils.isNotEmpty(ruleName)) {
                continue;
            }

            CssRule mdRule = null;
            CssRule bookRule = null;
            if (moduleDefaults != null) {
                bookRule = moduleDefaults.findRule(ruleName);
            }
            if (modelDefaults != null) {
                mdRule = modelDefaults.findRule(ruleName);
            }

            if ((mdRule != null) || (bookRule != null)) {
                CssRule combinedRule;
                if (includeBootstrap) {
                    combinedRule = TextOptions.merge(originalRule, bookRule, mdRule);
                } else {
                    combinedRule = TextOptions.combine(bookRule, mdRule);
                }
                dest.add(combinedRule);
            } else if (includeBootstrap || ruleName.equals("body")) {
                dest.add(originalRule);
            }
        }

        // Rules that only some outputs use are dropped: div.selected outside the app, span.wj
        // unless notes or a preview image are in use, and the highlighting rule unless phrase
        // highlighting is on.
        if (outputFormat != OutputFormat.APP) {
            dest.removeRule("div.selected");
        }

        if (!hasNotes && !isHasPreviewImage()) {
            dest.removeRule("span.wj");
        }

        if (!hasSetting("audio-highlight-phrase")) {
            dest.removeRule("highlighting");
        }

        // For full-width videos, the video block gets the negative of the body's side margins so
        // it spans them. Example: a body margin-left of "16px" gives the block margin-left
        // "-16px".
        if (hasSetting("video-full-screen-width")) {
            CssRule body_div = dest.findRule("body." + cssClassFor(bookModel));

            if (body_div != null) {
                String leftMargin = body_div.getProperty("margin-left");
                String rightMargin = body_div.getProperty("margin-right");
                CssRule c_div = dest.findRule("div.video-block");

                if (c_div != null) {
                    if (StringUtils.isNotEmpty(leftMargin)) {
                        c_div.addProperty("margin-left", "-" + leftMargin);
                    }

                    if (StringUtils.isNotEmpty(rightMargin)) {
                        c_div.addProperty("margin-right", "-" + rightMargin);
                    }
                }
            }
        }

        // Stylesheet rules whose font the session knows get that font's language override and its
        // OpenType feature settings.
        for (CssRule crule : options) {
            String fontFamily = crule.getProperty("font-family");

            if (StringUtils.isNotEmpty(fontFamily)) {
                FontSettings settings = bookStore.getFonts().findFont(fontFamily);

                if (settings != null) {
                    if (settings.hasLanguageOverride()) {
                        crule.addProperty("font-language-override", settings.getLanguageOverride());
                    }

                    if (settings.hasFeatureSettings()) {
                        crule.addProperty("font-feature-settings", settings.getFeatureSettings());
                    }
                }
            }
        }

        // Each rule is formatted with the image folder and mode. Full-screen width also strips
        // direction declarations, and empty results are not written.
        for (CssRule aDest : dest) {
            String src = aDest.format(iset, imageDir, mode, getCssOptions());

            if (isFullScreenWidth()) {
                src = src.replaceAll("direction:\\s*\\w*;", "");
            }

            if (StringUtils.isNotEmpty(src)) {
                appendLine(builder, src);
            }
        }

        // Fixed rules of the full sheet: image sizing, inline text segments, icons, floats, and
        // video containers, where 56.25% bottom padding keeps a 16:9 box. They also set a 480px
        // video width on screens 500px and wider, note links, and collapsible study blocks.
        if (includeBootstrap) {
            appendLine(builder, "img { max-width: 100%; }");
            appendLine(builder, ".txs { display: inline; }");

            // Per target: no tap highlight in the app, the media overlay highlight in EPUB, and
            // the toolbar and menu styles for web pages.
            switch (outputFormat) {
                case APP:
                    appendLine(builder, "* { -webkit-tap-highlight-color: rgba(0, 0, 0, 0); }");
                    break;
                case EPUB:
                    appendLine(builder, ".-epub-media-overlay-active { background-color: #FFFF99; }");
                    break;
                case HTML:
                    appendStyles(builder, module);
                    break;
            }

            appendLine(builder, ".icon-launch { height: 40px; width: 28px; margin-left: 2px; margin-right: 2px; }");
            appendLine(builder, ".float-left { float: left; overflow:hidden; }");
            appendLine(builder, ".float-right { float: right; overflow:hidden; }");
            appendLine(builder, ".plan-close-icon { height:30px; width:18px; margin-left:2px; margin-right:2px; }");
            appendLine(builder, ".icon-left { position: absolute; left:6px; }");
            appendLine(builder, ".icon-right { position: absolute; right:6px; }");

            appendLine(builder, "");
            appendLine(builder, ".video-container { position:relative; height:0; overflow:hidden; background-size:contain; background-repeat:no-repeat; background-position:center; }");
            appendLine(builder, ".video-16-9 { padding-bottom:56.25%; }");
            appendLine(builder, ".video-youtube { padding-top:0px; }");
            appendLine(builder, ".video-vimeo { padding-top:0px; }");
            appendLine(builder, ".video-jesus { padding-top:0px; padding-bottom: calc(56.25% + 16px); background-position: 8px 8px; background-size: calc(100% - 16px);}");
            appendLine(builder, ".video-jesus-no-calc { padding-top:0px; padding-bottom: 59%; background-position: 8px 8px; background-size: 95%;}");
            appendLine(builder, ".video-container iframe, .video-container object, .video-container embed { position:absolute; top:0; left:0; width:100%; height:100%; }");
            appendLine(builder, ".video-container video { position:absolute; top:0; left:0; width:100%; height:100%; }");
            appendLine(builder, ".video-container img { max-height:100%; max-width:100%; width:18%; height:auto; position:absolute; top:0; bottom:0; left:0; right:0; margin:auto; opacity:0.8; }");

            appendLine(builder, "");
            appendLine(builder, "@media (min-width: 500px) {");
            appendLine(builder, "    div.video-block {");
            appendLine(builder, "        max-width: 480px;");
            appendLine(builder, "        margin-left: auto;");
            appendLine(builder, "        margin-right: auto;");
            appendLine(builder, "    }");
            appendLine(builder, "}");

            appendLine(builder, "span.footnote > a:link { text-decoration: none; }");
            appendLine(builder, ".collapsible-button { cursor: pointer; padding: 12px; width: 100%; border: none; text-align: left; outline: none; }");
            appendLine(builder, ".collapsible-button:after { content: '\\002B'; color: white; font-weight: bold; float: right; margin-left: 5px; }");
            appendLine(builder, ".active:after { content: '\\2212'; }");
            appendLine(builder, ".collapsible-element { padding: 0; max-height: 0; overflow: hidden; transition: max-height 0.2s ease-out; }");

            if (bookStore.getLayout() == LayoutMode.VERSE_BY_VERSE) {
                // one style per extra book shown side by side, sized relative to the main book
                List<Book> bs = book.getSelectedBooks();
                for (int i = 1; i < bs.size(); i++) {
                    Book b = bs.get(i);
                    String cssName = "div.verse-by-verse-" + i;

                    CssRule verseRule = bookStore.getTextOptions().getStyle(cssName);

                    // The font comes from the same-named model of that book, or the session's
                    // default font when the book has none and fallback is on. Without either, no
                    // font-family is set.
                    String bookFont = b.getFontFamily(b.findBookModel(bookModel != null ? bookModel.getLabel() : null));
                    if (StringUtils.isEmpty(bookFont)) {
                        if (bookStore.useDefaultFontFallback()) {
                            bookFont = bookStore.getFonts().getDefault().getFamily();
                        }
                    }

                    if (StringUtils.isNotEmpty(bookFont)) {
                        verseRule.addProperty("font-family", bookFont);
                    }

                    // Font size as a whole percentage of the main book's. Example: main 20 and
                    // this book 16 give "80%"; the division is truncated, so main 30 and this book
                    // 20 give "66%".
                    int baseSize = module.getTextConfig().getFontSize();
                    int thisBookSize = (int) (b.getTextConfig().getFontSize() * 100.0 / baseSize);

                    verseRule.addProperty("font-size", thisBookSize + "%");
                    verseRule.addProperty("direction", b.getTextConfig().getDirection().getValue());

                    appendLine(builder, verseRule.format(iset, imageDir, mode, getCssOptions()));
                }
            }
        }

        // Rules the user changed come last so they override the generated ones; they are left out
        // of the javaCheckStyles sheet.
        if (!javaCheckStyles && includeBootstrap) {
            appendUserStyles(bookStore, builder);
        }

        // Puts back the body background colour saved above.
        if (htmlOutputMode != null) {
            if (rule != null) {
                rule.addProperty("background-color", htmlOutputMode);
            }
        }
    }

    /**
     * Writes a note icon for each annotation of the current verse, linked "N-n" by its number in
     * the note store. The list is then dropped so the icons are written once.
     */
    private void appendAnnotationNotes(StringBuilder builder, BookContent result) {
        if (annotationList != null) {
            for (Bookmark annotation : annotationList) {
                int footnote = result.addAnnotation(annotation);
                String incipit = "<img src=\"" + noteIconName() + "\" class=\"annotation-note\"/>";

                builder.append(span("note", "<a href=\"N-" + footnote + "\">" + incipit + "</a>"));
            }
            annotationList = null;
        }
    }

    /**
     * Runs all four writers for the position, in this order: extra blocks, video insertions,
     * in-text images, plan progress. Each one runs even when an earlier one wrote something. The
     * result says whether any wrote, which finishVerseBlock uses to reopen a paragraph.
     */
    private boolean appendSections(InsertPosition position, StringBuilder builder, BookContent result, ViewState state) {
        boolean match = false;
        state.getSubtitle();

        if (appendExtras(position, builder, result, state)) {
            match = true;
        }

        if (appendInsertions(position, builder, result, state)) {
            match = true;
        }

        if (appendCrossReferences(position, builder, result, state)) {
            match = true;
        }

        if (appendPlanProgress(position, builder, result, state)) {
            match = true;
        }

        return match;
    }

    private String expandFootnotes(String s, BookModel key, BookContent bookContent) {
        // With notes off, each footnote and endnote is removed from the text.
        if (!footnotesEnabled) {
            return stripFootnotes(s);
        }

        Matcher matcher = getFootnotePattern().matcher(s);
        StringBuffer sb = new StringBuffer(s.length());

        boolean identifiedByChapterVerse;

        while (matcher.find()) {
            String replacement = "";

            identifiedByChapterVerse = StringUtils.isNotEmpty(StringUtils.trimToEmpty(matcher.group(1)));

            String marker = StringUtils.trimToEmpty(matcher.group(2));

            // Only the "ef" kind is an endnote; "f" and "fe" are stored as footnotes.
            boolean isEndnote = matcher.group(3).contains("ef");

            String link = "";

            if (matcher.group(5) != null) {
                link = matcher.group(5).trim();
            }

            // A "-" caller means no caller. The book can turn it into "+", an automatic caller.
            // Otherwise, under the default style, the note is dropped and its replacement stays
            // empty.
            if (link.equals("-")) {
                if (currentModule != null) {
                    if (currentModule.getConfig().getBoolean("footnote-caller-no-caller-to-auto")) {
                        link = "+";
                    }
                }
            }

            if (!(link.equals("-") && footnoteStyle == NoteStyle.DEFAULT && !identifiedByChapterVerse)) {
                String fch = matcher.group(6);

                // The caller follows the footnote style: a custom symbol, a letter sequence, or
                // the written caller with "+" turned into the next letter. Example: the third
                // automatic caller after a reset is "c".
                link = applyLabelStyle(link);

                int counter;

                // an optional \cat ...\cat* marker gives the note's category
                String category = "";
                Pattern p = Pattern.compile("\\\\cat (.*?)\\\\cat\\*");
                Matcher mc = p.matcher(fch);
                if (mc.find()) {
                    category = mc.group(1);
                    fch = fch.replace(mc.group(0), "");
                }

                String prefix;
                String refPrefix;

                // Endnotes are stored with their category and linked as E-n or #e n; footnotes are
                // linked as F-n or #f n. The category text is removed from footnotes too, but only
                // endnotes keep it.
                if (isEndnote) {
                    if (identifiedByChapterVerse) {
                        fch = fch.substring(fch.indexOf("\\fk"));
                    }

                    counter = bookContent.addEndnote(link, fch, key);
                    bookContent.getEndnote(counter).setCategory(category);

                    prefix = "E-";
                    refPrefix = "#e";
                } else {
                    counter = bookContent.addFootnote(link, fch, key);

                    prefix = "F-";
                    refPrefix = "#f";
                }

                // The caller as each target needs it: a link to the note number in the app, a
                // selectable span carrying the id on web pages, and an EPUB noteref link. Any
                // other format gets an empty replacement, which removes the note.
                switch (outputFormat) {
                    case APP: {
                        boolean internalLinks;

                        if (currentModule != null) {
                            AppConfig config = currentModule.getConfig();
                            internalLinks = config != null && config.getBoolean("study-bible-footnote-keyword-links");
                        } else {
                            internalLinks = false;
                        }

                        if (identifiedByChapterVerse && internalLinks) {
                            replacement = span("k footnote", "<a href=\"" + prefix + counter + "\">" + marker + "</a>");
                        } else {
                            replacement = span("footnote", "<a href=\"" + prefix + counter + "\"><sup>" + link + "</sup></a>");
                        }
                        break;
                    }
                    case HTML:
                        if (identifiedByChapterVerse) {
                            replacement = "<span class=\"k footnote selectable\" id=\"" + prefix + counter + "\">" + marker + "</span>";
                        } else {
                            replacement = "<span class=\"footnote selectable\" id=\"" + prefix + counter + "\"><sup>" + link + "</sup></span>";
                        }
                        break;
                    case EPUB:
                        if (identifiedByChapterVerse) {
                            replacement = span("k footnote", "<a epub:type=\"noteref\" href=\"" + refPrefix + counter + "\">" + marker + "</a>");
                        } else {
                            replacement = span("footnote", "<sup><a epub:type=\"noteref\" href=\"" + refPrefix + counter + "\">" + link + "</a></sup>");
                        }
                        break;
                }
            }

            matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(sb);

        return sb.toString();
    }

    /**
     * Writes the text the state holds as its language code in a "c-drop" div, when chapter numbers
     * are shown. Callers empty that value afterwards so it is written once.
     */
    private void appendDropCap(StringBuilder builder, ViewState state) {
        if (isShowChapterNumbers(state.getParent())) {
            builder.append(divWithClass("c-drop", state.getLanguageCode()));
            builder.append(" ");
        }
    }

    /**
     * Expands glossary words and then typography for note text. It leaves currentModule set to the
     * given book.
     */
    private String renderAnnotation(Book book, Annotation annotation, BookContent result, String segment, ViewState state) {
        StringBuilder builder = new StringBuilder();
        builder.setLength(0);

        String html;

        html = annotateGlossary(book, segment, result);
        currentModule = book;

        html = fixTypography(html, result, state);

        builder.append(html);
        return builder.toString();
    }

    /**
     * For pages with stored HTML: each <link> to a CSS file found in the chapter's media links is
     * replaced. The app gets a <style> block with the file's content; other targets get a link to
     * "css/" plus the file name. Other links, and CSS files the chapter does not list, stay as
     * they were.
     */
    private String adjustChapterHtml(String result, BookModel currentModel) {
        Pattern pattern = compilePattern("<link.*?(?:href|HREF)=[\"'](.*?)[\"'].*?>(</link>)?");
        Matcher matcher = pattern.matcher(result);

        StringBuffer sb = new StringBuffer(result.length());

        while (matcher.find()) {
            String filename = matcher.group(1);
            String r = "";
            String type = StringUtils.getExtension(filename);
            StringBuilder ar = new StringBuilder();

            if (type.equalsIgnoreCase("css")) {
                filename = StringUtils.getFileName(filename);

                MediaLink ce = currentModel.getMediaLinks().find(filename);
                if (ce != null) {
                    if (acceptAll(filename)) {
                        if (isInlineStyles()) {
                            ar.append("<style>");
                            ar.append(Constants.LINE_BREAK);

                            if (ce.hasContent()) {
                                ar.append(ce.getContent());
                            }

                            ar.append("</style>");
                            r = ar.append(Constants.LINE_BREAK).toString();
                        } else {
                            ar.append("<link rel=\"stylesheet\" ");
                            ar.append("href=\"");
                            ar.append("css/");
                            ar.append(filename);
                            ar.append("\" type=\"text/css\" />");

                            r = ar.toString();
                        }
                    } else {
                        r = matcher.group(0);
                    }
                } else {
                    r = matcher.group(0);
                }
            } else {
                r = matcher.group(0);
            }

            matcher.appendReplacement(sb, Matcher.quoteReplacement(r));
        }

        matcher.appendTail(sb);
        return sb.toString();
    }

    private String annotateGlossary(Book book, String text, BookContent finalContent) {
        // Text without \w markers is returned unchanged.
        if (!text.contains("\\w") && !text.contains("\\+w")) return text;

        GlossaryIndex glossaryIndex = null;
        if (book != null) {
            glossaryIndex = book.getGlossary();
        }

        Pattern pattern = getWordPattern();
        Matcher matcher = pattern.matcher(text);

        StringBuffer sb = new StringBuffer(text.length());

        // Each \w marker becomes its word. When glossary words are shown and the book has a
        // glossary, the word, or its lemma attribute when present, is looked up. A found entry is
        // linked "G-book-entry" in the app, or written as a selectable span "G-entry" and recorded
        // in the note store on web pages. EPUB and unmatched words get the plain word. Example:
        // "\w grace|lemma="grace"\w*" becomes "grace", linked when "grace" is an entry.
        while (matcher.find()) {
            String filename = "";

            if (matcher.group(3) != null) {
                filename = matcher.group(3);
            }

            int xref = -1;

            if (showGlossaryWords && (glossaryIndex != null)) {
                Attributes attribs = new Attributes(matcher.group(5), "lemma");
                if (attribs.has("lemma")) {
                    xref = glossaryIndex.findIndex(attribs.get("lemma"));
                } else {
                    xref = glossaryIndex.findIndex(filename);
                }
            }

            if (xref >= 0) {
                switch (outputFormat) {
                    case APP: {
                        int index = this.book.getBooks().indexOf(book);
                        String reference = "G-" + index + "-" + xref;
                        filename = span("glossary", "<a href=\"" + reference + "\">" + filename + "</a>");
                        break;
                    }
                    case HTML: {
                        if (finalContent != null) {
                            finalContent.addGlossaryReference(xref);
                        }

                        filename = "<span class=\"footnote selectable\" id=\"G-" + xref + "\">" + filename + "</span>";
                    }
                }
            }

            matcher.appendReplacement(sb, Matcher.quoteReplacement(filename));
        }
        matcher.appendTail(sb);

        return sb.toString();
    }



    /**
     * Sections of the other selected books on the same page, one slot per book after the first.
     * prepareFragments sets it; appendVerseByVerse and appendFooters read it. A slot is null when
     * that book has nothing to show.
     */
    private ChapterSection[] footers;
    private ItemList matchingRules;
    private Pattern keywordPattern = null;
    private String closeQuotes;
    /**
     * Read from "study-bible-explanatory-text-collapsible". It is passed as the flag that adds a
     * third line break when a study block ends, and as the collapsible flag of headers opened in
     * writeParagraph.
     */
    private boolean mathEnabled;

    private void renderChapter(RefBuilder mainRefs, Book module, BookModel props, EditSession session, StringBuilder out, BookContent content) {
        // Each item list gets its own state, so sidebars and extra blocks rendered from here do
        // not disturb the enclosing list's open elements.
        ViewState iSet = new ViewState(module, props, session);
        // Introduction pages do not get the study-bible header that writeParagraph opens before
        // "im" and "ip" paragraphs.
        boolean openingMainText = session != null && session.isIntroduction();

        // Settings are loaded before any text is expanded, because separators, note styles and the
        // verse pattern come from them.
        loadSettings(module, props);

        // Both come from settings. "hide-empty-verses" makes renderVerse omit a verse number that
        // has no text, and "hide-verse-number-1" is passed on as doFirstVerse.
        boolean showBlank = hasSetting("hide-empty-verses");
        boolean showVerse1 = hasSetting("hide-verse-number-1");
        iSet.setVerseByVerse(bookStore.getLayout() == LayoutMode.VERSE_BY_VERSE);
        String verseLayout = bookStore.getAppConfig().getString("verse-layout");
        iSet.setOneVersePerLine(verseLayout.contains("one"));

        // Lists tagged "Sidebar" do not collect images or video insertions.
        if (!mainRefs.hasTag("Sidebar")) {
            iSet.setSearchResults(collectIllustrations(module, props, session));
            matchingRules = collectMatchingRules(module, props, session);
            iSet.setReferenceList(matchingRules);
        }

        iSet.setLocator(chapterNumberFormat(props));
        BookmarkList bookmarks = (session != null) ? session.getBookmarks() : new BookmarkList();

        // For verse-by-verse layout, finds this page in each other selected book before the first
        // verse is written.
        prepareFragments(props, session);

        // Audio timing is set up before any text, because verses and paragraphs read the text
        // level it chooses.
        applyLinkKind(mainRefs, iSet);

        appendInsertions(InsertPosition.TOP, out, content, iSet);
        // Each item goes to the first branch whose kind matches, in this order. Writers that
        // output the item themselves clear the title; for paragraphs and verses the title stays
        // and is written by the shared text step below.
        for (int i = 0; i < mainRefs.size(); i++) {
            Ref ref = (Ref) mainRefs.get(i);
            String style = ref.getMarker();
            iSet.setTitle(ref.getText());
            EnumSet itemKinds = parseStyleElements(style);

            if (itemKinds.contains(ItemKind.PARAGRAPH) || itemKinds.contains(ItemKind.LIST) || itemKinds.contains(ItemKind.POETRY)) {
                writeParagraph(mainRefs, out, content, iSet, i, style, itemKinds, openingMainText, bookmarks);
            } else if (itemKinds.contains(ItemKind.VERSE_NUMBER)) {
                renderVerse(mainRefs, out, content, iSet, i, showBlank, ref, bookmarks, showVerse1);
            } else if ((itemKinds.contains(ItemKind.SECTION_HEADING) || itemKinds.contains(ItemKind.MAJOR_TITLE)) && iSet.hasTitle()) {
                appendHeadingBlock(out, content, iSet, style, itemKinds);
            } else if (style.equals("c")) {
                flushPendingParagraph(out, iSet);
                // Skipped when the next line is a chapter label (cl)
                if (!styleAt(mainRefs, i + 1).equals("cl"))
                    appendNodeText(module, props, session, out, iSet, ref);
                iSet.clearTitle();
            } else if (style.equals("cl") && !props.hasSubject()) {
                appendClosingText(out, content, iSet);
            } else if (itemKinds.contains(ItemKind.HORIZONTAL_LINE)) {
                appendHorizontalRule(out, iSet);
            } else if (itemKinds.contains(ItemKind.INVISIBLE)) {
                flushPendingParagraph(out, iSet);
                iSet.clearTitle();
            } else if (itemKinds.contains(ItemKind.SIDEBAR)) {
                renderSidebar(out, content, iSet, ref);
            } else if (itemKinds.contains(ItemKind.TABLE)) {
                renderTableRow(mainRefs, out, content, i, iSet);
            } else if (itemKinds.contains(ItemKind.VIDEO)) {
                appendVideo(out, content, iSet);
            } else if (itemKinds.contains(ItemKind.BLANK_LINE)) {
                appendTextSegment(out, iSet, style);
            } else if (itemKinds.contains(ItemKind.LIST_ITEM_SETTINGS) && iSet.hasTitle()) {
                updateListCounter(style, iSet);
            } else if (itemKinds.contains(ItemKind.LIST_ITEM)) {
                appendListItem(out, iSet, style);
            }
            // Remaining text is expanded and split into audio phrase blocks when the verse is
            // phrase level or selected. It is scanned for references where the book allows it.
            // After a "d" heading the text is wrapped in a span of that class.
            if (iSet.hasTitle()) {
                String spanText = expandMacros(iSet.getEntry(), iSet.getParent(), iSet.getTitle(), content, iSet);
                if (iSet.getTextDirection() == TextLevel.PHRASE_LEVEL || iSet.isSelected()) {
                    Bookmark currentBookmark = bookmarks.find(iSet.getSubtitle());
                    spanText = insertPageBreaks(spanText, iSet.getFooter() + iSet.getSubtitle(), currentBookmark, iSet);
                }
                if (hasParsableReferences(iSet)) {
                    spanText = resolveReferencesSimple(spanText, content, module, props);
                }

                boolean addSpan = previousStyle.equals("d");
                if (addSpan) {
                    out.append("<span class=\"").append(previousStyle).append("\">");
                }

                out.append(spanText);
                // Records that text has been shown; renderVerse then writes verse 1's number even
                // in drop-cap mode.
                iSet.setShowDetail(true);

                if (addSpan)
                    out.append("</span>");

                // An open study-bible block ends after this text, unless the next item continues
                // it as an "ip" or "im" paragraph.
                if (!mainRefs.hasTag("Sidebar")) {
                    String nextStyle2 = styleAt(mainRefs, i + 1);
                    if (iSet.isLinked() && !nextStyle2.equals("ip") && !nextStyle2.equals("im")) {
                        appendPendingBreaks(out, iSet, mathEnabled);
                    }
                }
            }
            // Close any <li> if needed
            if (itemKinds.contains(ItemKind.LIST_ITEM)) {
                closeListItems(mainRefs, out, i, iSet);
            }
        }
        // At the end of the list the open elements are closed in order: pending break, then the
        // verse block (which may still add after-verse blocks), then the paragraph. Bottom
        // insertions are written outside them.
        flushPendingBreak(out, iSet);
        finishVerseBlock(out, content, iSet);
        flushPendingParagraph(out, iSet);
        appendInsertions(InsertPosition.BOTTOM, out, content, iSet);

    }

    /**
     * Delegates to the page's highlight with the catalog. buildPopupBody calls it for each page of
     * a reference and then renders the list it filled.
     */
    private void highlightRange(EditSession session, RefBuilder mainRefs, int i, int j) {
        session.highlight(mainRefs, getCatalog(), i, j);
    }

    /**
     * Prefixes the id with the chapter prefix when that prefixed form is a known anchor, then
     * encodes it. Example: with prefix P and "Pmap.jpg" among the anchors, "map.jpg" becomes
     * "Pmap.jpg".
     */
    private String qualifyAnchor(String id, Book module, BookModel props) {
        if (module != null && props != null && anchorIds != null) {
            String prefix = BibleNavigator.buildChapterPrefix(module, props);
            if (anchorIds.contains(prefix + id)) {
                id = prefix + id;
            }
        }
        return encodeLink(id);
    }

    /**
     * Writes in-text images placed at this position. The image must target this book, chapter and
     * page, and for BEFORE and AFTER its verse must match the current verse. The paragraph is
     * closed first so the image is not inside it, and a caption on the placement becomes the image
     * caption.
     */
    private boolean appendCrossReferences(InsertPosition pos, StringBuilder out, BookContent content, ViewState iSet) {
        boolean found = false;

        if (iSet.hasSearchResults() && shouldShowImages(iSet.getParent())) {
            VerseRange verseRange = new VerseRange(iSet.getSubtitle());
            for (BorderImageSpec bmItem : iSet.getSearchResults()) {
                List<Insertion> iList = bmItem.getPlacements();
                for (int j = 0; j < iList.size(); j++) {
                    Insertion offset = iList.get(j);
                    if (offset.getPosition() != pos) continue;
                    ChapterRequest req = new ChapterRequest(offset.getTarget());
                    if (!isCurrentBookmark(iSet.getEntry(), iSet.getParent(), iSet.getConfig(), offset) || !checkPosition(pos, verseRange, req))
                        continue;
                    this.flushPendingParagraph(out, iSet);
                    String alternative = "";
                    if (offset.hasCaption())
                        alternative = offset.getCaption();
                    out.append(renderImage(content, "", bmItem.getPath(), alternative, "", iSet));
                    found = true;
                }
            }

        }
        return found;
    }

    private void appendHeadingBlock(StringBuilder out, BookContent content, ViewState iSet, String startStyle, EnumSet itemKinds) {
        String strTitle = iSet.getTitle();
        BookModel props = iSet.getParent();

        boolean headingHasBookInfo = iSet.hasPageLayout() && iSet.getPageLayout().hasBookInfo();
        // A heading ends whatever text was open: the pending break, the verse block and the
        // paragraph.
        flushPendingBreak(out, iSet);
        finishVerseBlock(out, content, iSet);
        flushPendingParagraph(out, iSet);

        // Psalm headings (mr) get adjusted before output
        if (startStyle.equals("mr") && canAdjustHeading(strTitle) && props != null && props.getLabel().equals("PSA"))
            strTitle = adjustHeading(strTitle);

        String spanned = expandMacros(iSet.getEntry(), iSet.getParent(), strTitle, content, iSet);
        // Headings of a reference kind get their references linked, except "mr" headings.
        if (itemKinds.contains(ItemKind.REFERENCE) && !startStyle.equals("mr")) {
            spanned = resolveReferencesSimple(spanned, content, iSet.getEntry(), props);
        }

        String tag = normalizeTagName(startStyle);
        // A blank line goes before the first of consecutive "s" headings.
        if (tag.equals("s") && !previousStyle.equals("s"))
            out.append(Constants.EOL);

        openElement(out, tag);

        boolean wrapHeadingId = headingHasBookInfo
                && !itemKinds.contains(ItemKind.REFERENCE);
        // The id counts headings of the same style on this page, with digits dropped. The first
        // "s1" heading gets "s1", and a second "s1" or "s2" heading gets "s2".
        String cleanStyle = startStyle.replaceAll("\\d", "");
        iSet.getNotes().add(cleanStyle);
        String headingId = cleanStyle + countOccurrences(iSet.getNotes(), cleanStyle);
        // With book information in the audio timing, the heading becomes a text block, prefixed
        // with the page's id prefix in single-file stories, and ends with the pending break.
        // Otherwise a plain div with the id is opened and closed.
        if (wrapHeadingId) {
            String hId = BookModel.isSingleFileStoryModel(props) ? iSet.getConfig().getIdPrefix() + headingId : headingId;
            openDiv(out, hId, iSet);
        } else {
            out.append(String.format("<div id=\"%s\">", headingId));
        }
        out.append(spanned);
        iSet.setShowDetail(true);
        iSet.clearTitle();
        if (wrapHeadingId) {
            flushPendingBreak(out, iSet);
        } else {
            out.append(closeDiv());
        }

        closeElement(out);

        // The next text item checks for "d", and the next "s" heading checks for a repeated "s".
        // Setting active gives a following poetry or list paragraph top spacing.
        previousStyle = startStyle;
        iSet.setActive(true);
    }

    private void appendPageEnd(StringBuilder out) {
        // Writes the end-of-page scripts. appendEndScripts opens the script element and
        // finishDocument closes it, with the collapsible and plan-progress code between them. Web
        // pages with a preview image first load the PWA script.
        if (outputFormat == OutputFormat.HTML) {
            if (isHasPreviewImage()) {
                appendLine(out, "<script type='text/javascript' src='./pwa-main.js'></script>");
            }
        }
        appendEndScripts(out);
        appendCollapsibleScript(out);
        writePlanProgressScript(out);

        finishDocument(out);
    }

    /**
     * One div per footer line, so the line breaks of the footer text survive.
     */
    private void appendFooterLines(StringBuilder out, String footerText) {
        List<String> lines = StringUtils.splitLines(footerText);
        for (String line : lines) {
            out.append("<div class=\"footer-line\">");
            out.append("<span class=\"footer\">");
            out.append(line);
            out.append("</span>");
            out.append("</div>");
        }
    }

    /**
     * Web pages get the link encoded; the app keeps it as stored.
     */
    private String resolveLinkUrl(VideoItem video) {
        String link = video.getLink();
        if (StringUtils.isNotEmpty(link) && outputFormat == OutputFormat.HTML)
            return encodeLink(link);
        return link;
    }

    /**
     * Replaces <script src> tags whose .js file is in the chapter's media links with inline
     * scripts holding the file's content. Other tags stay as they are.
     */
    private String inlineScripts(String html, BookModel props) {
        Matcher styleMatcher = compilePattern("<script.*?(?:src|SRC)=[\"'](.*?)[\"'].*?></script>").matcher(html);
        StringBuffer replaced = new StringBuffer(html.length());

        while (styleMatcher.find()) {
            String match = styleMatcher.group(1);
            String localSrc = StringUtils.getExtension(match);
            StringBuilder repl = new StringBuilder();
            MediaLink ci = null;

            if (localSrc.equalsIgnoreCase("js") && (ci = props.getMediaLinks().find(StringUtils.getFileName(match))) != null) {
                // Map local script source to in-line script
                repl.append("<script>").append(Constants.EOL);
                if (ci.hasContent())
                    repl.append(ci.getContent());
                repl.append("</script>").append(Constants.EOL);
            } else {
                // Leave source line untouched
                repl.append(styleMatcher.group(0));
            }
            styleMatcher.appendReplacement(replaced, Matcher.quoteReplacement(repl.toString()));
        }
        styleMatcher.appendTail(replaced);
        return replaced.toString();
    }

    /**
     * Clears active so a following poetry line does not also get top spacing.
     */
    private void appendHorizontalRule(StringBuilder out, ViewState iSet) {
        flushPendingParagraph(out, iSet);
        out.append("<hr/>");
        iSet.setActive(false);
        iSet.clearTitle();
    }

    /**
     * The main footer is marked "footer" for the navigator's current book and "footer
     * footer-pane2" for any other. Footers of the other sections follow, each text written once
     * even when several books share it, separated by <hr/>. One closing div ends the group when
     * anything was written.
     */
    private void appendFooters(Book module, BookModel props, StringBuilder out) {
        List<String> outputted = new ArrayList<>();
        String footerText = buildFooter(module, props);
        if (StringUtils.isNotEmpty(footerText)) {
            String divClass = module == book.getCurrentBook() ? "footer" : "footer footer-pane2";
            out.append("<div class=\"").append(divClass).append("\">");
            appendFooterLines(out, footerText);
            outputted.add(footerText);
        }
        if (footers != null) {
            for (ChapterSection fp : footers) {
                if (fp == null)
                    continue;
                footerText = buildFooter(fp.getBook(), fp.getBookModel());
                if (StringUtils.isNotEmpty(footerText) && !outputted.contains(footerText)) {
                    if (!outputted.isEmpty())
                        out.append("<hr/>");
                    else
                        out.append("<div class=\"footer footer-pane2\">");
                    appendFooterLines(out, footerText);
                    outputted.add(footerText);
                }
            }
        }
        if (!outputted.isEmpty()) {
            out.append("</div>");
        }
    }

    /**
     * Adds the top toolbar and opens the content div after each <body> tag, then closes the
     * content div before </body>.
     */
    private String wrapBodyContent(String html, BookModel props, EditSession session) {
        Matcher bodyMatch = compilePattern("<body.*?>").matcher(html);
        StringBuffer replaced = new StringBuffer(html.length());

        while (bodyMatch.find()) {
            StringBuilder repl = new StringBuilder();
            repl.append(bodyMatch.group(0)).append(Constants.EOL);
            appendTopToolbar(repl, props, session);
            repl.append("<div id=\"content\">").append(Constants.EOL);
            bodyMatch.appendReplacement(replaced, Matcher.quoteReplacement(repl.toString()));
        }
        bodyMatch.appendTail(replaced);

        // Close the content div before the body ends
        return replaced.toString().replace("</body>", "</div>" + "\n" + "</body>");
    }

    private String expandFigures(String html, BookContent xhtml, ViewState iSet) {
        // Figures are replaced only when illustrations are shown and the chapter's script setting
        // allows images; otherwise the \fig markers pass through unchanged.
        if (showIllustrations && shouldShowImages(currentModel)) {
            Pattern p = figurePattern();
            Matcher m = p.matcher(html);
            StringBuffer replaced = new StringBuffer(html.length());
            List<String> tokens;
            int lastEnd = 0;
            while (m.find()) {
                String tagBody = m.group(1);
                String lastPart = html.substring(lastEnd, m.start());
                String imgPath = "";
                String altText = "";
                String refPath = "";
                tokens = StringUtils.split(tagBody, '|');
                if (tokens != null) {
                    // Figure bodies come in two forms. "caption|attributes" takes src and ref from
                    // the attributes. The positional form takes field 1 as the image, field 5 as
                    // the caption and field 6 as the reference. Example: "Sower|src="sower.jpg""
                    // gives caption "Sower" and image "sower.jpg".
                    if (tokens.size() == 2 && tokens.get(1).contains("=")) {
                        altText = tokens.get(0);
                        Attributes attr = new Attributes(tokens.get(1), null);
                        imgPath = attr.has("src") ? attr.get("src") : "";
                        refPath = attr.has("ref") ? attr.get("ref") : "";
                    } else {
                        if (tokens.size() > 1) {
                            imgPath = tokens.get(1).trim();
                            if (!MediaType.isImage(MediaType.fromPath(imgPath)))
                                imgPath = "";
                        }
                        // Fall back to the first token that names an image
                        if (StringUtils.isEmpty(imgPath)) {
                            for (String part : tokens) {
                                part = part.trim();
                                if (!MediaType.isImage(MediaType.fromPath(part))) continue;
                                imgPath = part;
                                break;
                            }
                        }
                        altText = tokens.size() > 5 ? tokens.get(5).trim() : "";
                        refPath = tokens.size() > 6 ? tokens.get(6).trim() : "";
                    }
                }
                String replacedTagStr = renderImage(xhtml, lastPart, imgPath, altText, refPath, iSet);
                String linkString = "" + replacedTagStr;
                m.appendReplacement(replaced, Matcher.quoteReplacement(linkString));
                lastEnd = m.end();
            }
            m.appendTail(replaced);
            html = replaced.toString();
        }
        return postProcess(html);
    }

    /**
     * Writes EPUB footnote asides. Ids are the note type plus a count from 0, and each aside shows
     * the caller, a spacer and the rendered note text.
     */
    private void appendFootnotes(List baseNotes, String noteType, Book module, EditSession session, StringBuilder out) {
        ViewState iSet = new ViewState();
        int j = 0;
        Iterator iterator = baseNotes.iterator();
        while (iterator.hasNext()) {
            Footnote n = (Footnote) iterator.next();
            String noteId = noteType + j;
            out.append(Constants.EOL);
            out.append("<aside epub:type=\"footnote\" id=\"");
            out.append(noteId);
            out.append("\">");
            out.append("<div>");
            out.append("<sup>").append(n.getMarker()).append("</sup>");
            out.append(verseSpacer());
            out.append(renderFootnoteText(module, n, null, iSet));
            out.append("</div>");
            out.append("</aside>");
            j++;
        }
    }

    /**
     * Copies a glossary keyword's lines into its keyword section. The text after "\k " up to
     * "\k*", trimmed, names the section. The current line is added as an "m" item, followed by the
     * lines up to the next one containing "\k", and a heading left at the end is removed. Example:
     * "\k grace\k* ..." fills the section "grace".
     */
    private void collectKeywordSection(Book module, String keycode, List lines, int idx) {
        if (keywordPattern == null)
            keywordPattern = compilePattern("\\\\k ([\\s\\S]*?)\\\\k\\*([\\s\\S]*)");
        Matcher m = keywordPattern.matcher(keycode);
        Ref newRef;
        if (m.find()) {
            String keys = m.group(1);
            Section section = module.getKeywordSections().forKey(keys.trim());
            newRef = new Ref("m", "", ((Ref) lines.get(idx)).getText());
            section.getRefs().add(newRef);
            // Copy the following lines up to the next keyword marker
            for (int j = idx + 1; j < lines.size() && !((Ref) lines.get(j)).getText().contains("\\k"); j++) {
                newRef = new Ref((Ref) lines.get(j));
                section.getRefs().add(newRef);
            }
            // if last entry is a heading then delete it
            newRef = section.getRefs().getLast();
            if (newRef != null && Rules.getKinds(getCatalog().lookup(newRef.getMarker())).contains(ItemKind.SECTION_HEADING)) {
                section.getRefs().remove(newRef);
            }
        }
    }

    private boolean appendPlanProgress(InsertPosition pos, StringBuilder strbuf, BookContent xhtml, ViewState iSet) {
        boolean found = false;
        // Runs only after a verse or at the bottom, while a reading plan is active, and only if no
        // progress block has been written for this state yet.
        if ((pos == InsertPosition.AFTER || pos == InsertPosition.BOTTOM) && book.hasSearchResults() && !iSet.isReversed()) {
            PlanState planState = book.getSearchState();
            PlanEntry planEntry = planState.getResult();
            if (!planEntry.isFinished() && planEntry.isStarted()) {
                ChapterRequest chapterRequest = planEntry.getReference();
                // The page number is tested against the chapters of the plan reference.
                int verseNo = iSet.getConfig().getNumber();
                if (chapterRequest.isValid() && chapterRequest.getBookId().equalsIgnoreCase(iSet.getParent().getLabel()) && chapterRequest.contains(verseNo)) {
                    boolean isContinueReading = false;
                    boolean canDisplay = false;
                    // For a reading that runs past this chapter, the bottom of the page shows a
                    // continue-reading block. Otherwise the block shows at the bottom for
                    // whole-chapter readings, or after the verse whose number equals the
                    // reference's getChapter value.
                    if (chapterRequest.hasEndChapter() && verseNo < chapterRequest.getEndChapter()) {
                        if (pos == InsertPosition.BOTTOM) {
                            isContinueReading = true;
                            canDisplay = true;
                        }
                    } else {
                        if (pos == InsertPosition.BOTTOM && !chapterRequest.isPartial()) {
                            canDisplay = true;
                        } else if (StringUtils.toInt(iSet.getSubtitle()) == chapterRequest.getChapter()) {
                            canDisplay = true;
                        }
                        isContinueReading = false;
                    }
                    if (canDisplay) {
                        flushPendingParagraph(strbuf, iSet);

                        strbuf.append(divStartWithId("plan-progress-block", "plan-progress"));

                        String closeIconClass = "plan-close-icon " + iconDirection();
                        strbuf.append(openDiv(closeIconClass));

                        String closeImg = "<img src=\"" + closeIconName() + "\" />";
                        strbuf.append("<a href=\"PLAN-close\">");
                        strbuf.append(closeImg);
                        strbuf.append("</a>");
                        strbuf.append(closeDiv());

                        String planRef = book.formatReference(book.getCurrentBook(), planEntry.getReference());
                        boolean isLastInDay = planState.getPlan().isLastEntry(planEntry);
                        // The plan's last reading shows the plan-completed text and a view-plans
                        // link; other entries link to the next reading of the day, or to the plan
                        // when none follows.
                        if (!isContinueReading) {
                            if (isLastInDay) {
                                strbuf.append(divWithClass("plan-progress-title", Constants.translate("Plans_Progress_Congratulations")));
                                strbuf.append(divWithClass("plan-progress-info", Constants.translate("Plans_Progress_Plan_Completed")));
                                String planId = book.getSession().getCurrentLanguage().getCode();
                                String planDesc = planState.getPlan().getName().textFor(planId);
                                strbuf.append(divWithClass("plan-progress-info", planDesc));
                                String thisLabel = Constants.translate("Plans_Button_View_Plans");
                                String thisLink = buttonLink(planProgressButtonClass(), "PLAN-view", thisLabel);
                                strbuf.append(thisLink);
                            } else {
                                strbuf.append(divWithClass("plan-progress-info", Constants.translate("Plans_Progress_Item_Completed")));
                                strbuf.append(divWithClass("plan-progress-reference", planRef));
                                PlanEntry nextEntry = planState.getDay().getNext(planEntry);
                                if (nextEntry != null) {
                                    String nextRef = book.formatReference(book.getCurrentBook(), nextEntry.getReference());
                                    strbuf.append("<hr/>");
                                    strbuf.append(divWithClass("plan-progress-info", Constants.translate("Plans_Progress_Next_Reading")));
                                    strbuf.append(divWithClass("plan-progress-reference", nextRef));

                                    String thisLabel = Constants.translate("Plans_Button_Next_Reading");
                                    String thisLink = buttonLink(planProgressButtonClass(), "PLAN-next", thisLabel);
                                    strbuf.append(thisLink);
                                } else {
                                    String thisLabel = Constants.translate("Plans_Button_View_Plan");
                                    String thisLink = buttonLink(planProgressButtonClass(), "PLAN-view", thisLabel);
                                    strbuf.append(thisLink);
                                }
                            }
                        } else {
                            strbuf.append(divWithClass("plan-progress-info", Constants.translate("Plans_Progress_Item_Reading")));
                            strbuf.append(divWithClass("plan-progress-reference", planRef));
                            String thisLabel = Constants.translate("Plans_Button_Continue_Reading");
                            String thisLink = buttonLink(planProgressButtonClass(), "PLAN-continue", thisLabel);
                            strbuf.append(thisLink);
                        }

                        strbuf.append(closeDiv());
                        // Marks the state so only one progress block is written per item list.
                        iSet.setReversed(true);
                        found = true;
                    }
                }
            }
        }
        return found;
    }

    /**
     * Replaces image file names in footer text with their link targets; an unknown name is
     * replaced by an empty string. Names already used in an href are skipped, and the matcher
     * copies them unchanged with the next replacement.
     */
    private String linkImageFiles(String orig) {
        Pattern pImg = Pattern.compile("(\\w[\\w\\s-/:.]*)\\.(jpg|jpeg|JPG|JPEG|png|PNG|gif|GIF)");
        StringBuffer replaced = new StringBuffer(orig.length());
        Matcher mImg = pImg.matcher(orig);
        while (mImg.find()) {
            String imgTag = mImg.group(0);
            // Names already used as a link target are left untouched
            if (orig.contains("href=\"" + imgTag + "\"")) continue;
            String imgLoc = findLinkTarget(StringUtils.getFileName(imgTag));
            if (!StringUtils.isNotEmpty(imgLoc)) {
                imgLoc = "";
            }
            mImg.appendReplacement(replaced, Matcher.quoteReplacement(imgLoc));
        }
        mImg.appendTail(replaced);
        return replaced.toString();
    }

    /**
     * A spacer, then footnote asides, then endnote asides when there are any.
     */
    private void appendNotes(Book module, EditSession session, StringBuilder out) {
        out.append(Constants.EOL);
        out.append("<div>&#160;</div>");
        out.append(Constants.EOL);

        appendFootnotes(session.getNotes().getFootnotes(), "f", module, session, out);
        if (session.getNotes().hasEndnotes())
            appendFootnotes(session.getNotes().getEndnotes(), "e", module, session, out);
    }

    /**
     * The EPUB and web page title: the book prefix plus "i" for an introduction or the chapter
     * label. Example: "Genesis 3".
     */
    private void appendMetaTags(BookModel props, EditSession session) {
        String t = "";
        String prefix = props != null ? props.getPrefix() : "";
        if (session != null)
            t = session.isIntroduction() ? "i" : session.getChapterLabel();
        String title = prefix;
        if (session != null) {
            title = title + " " + t;
        }
        addLine("<title>" + title + "</title>");
    }

    /**
     * Extra blocks go only after a verse, and each block may write the entry anchored at this
     * verse number.
     */
    private boolean appendExtras(InsertPosition pos, StringBuilder strbuf, BookContent xhtml, ViewState iSet) {
        boolean found = false;
        if (pos == InsertPosition.AFTER && iSet.getConfig().hasExtras()) {
            int iChapter = StringUtils.toInt(iSet.getSubtitle());
            for (ExtraBlock b : iSet.getConfig().getExtras())
                if (appendSidebarNote(b, strbuf, xhtml, iSet, iChapter))
                    found = true;
        }
        return found;
    }

    /**
     * Each "\rq ...\rq*" becomes a span "rq" with its references linked. Text without the marker
     * is returned unchanged.
     */
    private String replaceQuoteRefs(Book module, BookModel props, String spanned, BookContent xhtml) {
        if (!spanned.contains("\\rq") && !spanned.contains("\\+rq"))
            return spanned;
        Matcher m;
        m = rqPattern().matcher(spanned);
        StringBuffer replaced = new StringBuffer(spanned.length());
        while (m.find()) {
            String s = m.group(3) != null ? m.group(3) : "";
            s = resolveReferencesSimple(s, xhtml, module, props);
            s = "<span class=\"rq\">" + s + "</span>";
            m.appendReplacement(replaced, Matcher.quoteReplacement(s));
        }
        m.appendTail(replaced);
        return replaced.toString();
    }

    private void appendDefaultHeader() {
        appendHeader(book.getFirstBook());
    }




    private boolean zoomImagesByDefault = false;
    /**
     * A video whose streaming flag makes appendScripts load hls.js.
     */
    private VideoItem video;
    /**
     * Closing brackets, filled by setQuoteMarks.
     */
    private String bracketClosers;

    // Writes a JavaScript map from "prefix-number" keys to the rendered HTML of each item
    private void appendFootnoteMap(StringBuilder sb, Book book, List<?> items, String mapName, String prefix) {
        ViewState state = new ViewState();

        if (!items.isEmpty()) {
            appendLine(sb, "var " + mapName + " = {");

            BookContent index = createNotes();

            int counter = 0;

            for (Object item : items) {
                String text = null;
    
                int chapterNumber = 0;
    
                // Notes are rendered as their own text page would show them and keyed by their
                // position among the written entries. Glossary entries are section numbers,
                // rendered as a whole section and keyed by that number. Example keys: "F-0",
                // "X-2", "G-14".
                if (item instanceof Annotation) {
                    Annotation annoation = (Annotation) item;

                    if (annoation instanceof Footnote) {
                        text = renderFootnoteText((Footnote) annoation, index, book, state);

                    } else if (annoation instanceof CrossReference) {
                        text = renderCrossReference((CrossReference) annoation, index, book, state);
                    }
                    
                    text = renderAnnotation(book, annoation, null, text, state);

                    chapterNumber = counter;
                    
                } else if (item instanceof Integer) {
                    chapterNumber = (Integer) item;
    
                    Section section = book.getSections().getSection(chapterNumber);
                    RefBuilder chapter = section.getContent();
    
                    StringBuilder sb2 = new StringBuilder();
                    renderChapter(chapter, book, null, null, sb2, index);
                    text = sb2.toString();
                }
    
                if (StringUtils.isNotEmpty(text)) {
                    // Line breaks are removed and double quotes escaped, so the HTML fits in one
                    // JavaScript string. A leading "<div class="m">" (15 characters) becomes a
                    // plain <div>.
                    text = text.replaceAll("\\r?\\n", "");
    
                    if (text.startsWith("<div class=\"m\">")) {
                        text = "<div>" + text.substring(15);
                    }
    
                    String key = prefix + "-" + chapterNumber;
                    
                    String line = "    \"" + key + "\": \"" + text.replace("\"", "\\\"") + "\"";
    
                    counter++;

                    // A comma follows each entry while the count written so far is below the
                    // number of items.
                    if (counter < items.size()) {
                        line += ",";
                    }
    
                    appendLine(sb, line);
                }
            }
    
            appendLine(sb, "};");
            appendLine(sb, "");
            // Hands the map to the page script's initFootnotes.
            appendLine(sb, "initFootnotes(" + mapName + ");");
            appendLine(sb, "");
        }
    }

    private boolean appendSidebarNote(ExtraBlock block, StringBuilder sb, BookContent index, ViewState state, int blockIndex) {

        // Writes the first extra entry anchored at this verse number as a study-bible block,
        // rendering its items with the enclosing book, model and page. Later matches in the same
        // block are ignored, and the result says whether one was written.
        for (ExtraBlockEntry item : block) {
            if (blockIndex == item.getAnchor().getNumber()) {
                RefBuilder model = item.getContent();

                flushPendingBreak(sb, state);

                flushPendingParagraph(sb, state);

                String sidebarTitle = Constants.translate("Annotation_Notes");

                boolean isCollapsible = state.getEntry().getConfig().getBoolean("study-bible-sidebars-collapsible");

                appendStudyBibleHeader(sb, state, sidebarTitle, isCollapsible);

                renderChapter(model, state.getEntry(), state.getParent(), state.getConfig(), sb, index);

                appendPendingBreaks(sb, state, isCollapsible);

                return true;
            }
        }

        return false;
    }

    private String replaceJumpLinks(Book book, String html, BookContent index) {
        if (!html.contains("\\jmp") && !html.contains("\\+jmp")) {
            return html;
        }

        Matcher matcher = getJumpLinkPattern().matcher(html);
        StringBuffer sb = new StringBuffer(html.length());

        while (matcher.find()) {

            String label;

            if (matcher.group(3) != null) {
                label = matcher.group(3);
            } else {
                label = "";
            }

            String attributeText = matcher.group(5);

            Attributes attrs = new Attributes(attributeText, "link-href");

            // Only an href that is neither a page anchor ("#...") nor an image becomes a link;
            // other jumps keep just their label.
            if (!attrs.isEmpty()) {
                String linkHref = attrs.get("link-href");
                String id = attrs.get("link-id");
                String title = attrs.get("link-title");

                if (StringUtils.isNotEmpty(linkHref) && !linkHref.startsWith("#") && !isImageFile(linkHref)) {
                    String link;

                    // A "prj:" href has the project before the first space and the reference after
                    // it. Example: "prj:ABC JHN 3:16" looks up the book "prj:ABC" and builds a
                    // link for "JHN 3:16"; when that book exists, its id is set on the request.
                    if (linkHref.startsWith("prj:")) {
                        int spaceIndex = linkHref.indexOf(32);
                        String projectId = linkHref.substring(0, spaceIndex);

                        Book linkedBook = this.book.findBook(projectId);

                        String reference = linkHref.substring(spaceIndex + 1);

                        ChapterRequest request = new ChapterRequest(reference);

                        if (linkedBook != null) {
                            request.setBookId(linkedBook.getId());
                        }

                        link = linkFor(book, request, index);

                    } else {
                        link = linkFor(book, new ChapterRequest(linkHref), index);
                    }

                    String linkText = linkText(link, label);
                    matcher.appendReplacement(sb, Matcher.quoteReplacement(linkText));
                    continue;
                }
            }

            matcher.appendReplacement(sb, Matcher.quoteReplacement(label));
        }

        matcher.appendTail(sb);
        html = sb.toString();

        return html;
    }

    private void appendStyles(StringBuilder sb, Book book) {
        // Styles of the web page's toolbars, buttons, tooltips and selectors. With a preview
        // image, the bars take colours from the theme, selectors get a 4px margin and buttons no
        // padding. Otherwise the colours are fixed and light, with 12px and 2px.
        boolean isRTL = book != null && book.isRightToLeft();

        boolean isHasPreviewImage = isHasPreviewImage();

        String actionBarColor = "#FAFAFA";
        String audioBarColor = "#FAFAFA";

        String selectorMargin;
        String buttonPadding;
        String buttonMargin;

        if (isHasPreviewImage) {
            actionBarColor = this.book.getContext().getStyleValue("ui.bar.action", "background-color");
            audioBarColor = this.book.getContext().getStyleValue("ui.bar.audio", "background-color");

            String backgroundColor = this.book.getContext().getStyleValue("ui.background", "background-color");

            selectorMargin = "4px";
            buttonPadding = "0px";
            buttonMargin = "0px";

            appendLine(sb, "");
            appendLine(sb, "@media(max-width: 368px) {");
            appendLine(sb, "    .navigation-top span {");
            appendLine(sb, "        font-size: 14px;");
            appendLine(sb, "    }");
            appendLine(sb, "}");

            appendLine(sb, "body {");
            appendLine(sb, "    background-color: " + backgroundColor + ";");
            appendLine(sb, "}");

        } else {
            selectorMargin = "12px";
            buttonPadding = "2px";
            buttonMargin = "2px";
        }

        appendLine(sb, "");
        appendLine(sb, "body {");
        appendLine(sb, "    margin-left: 0;");
        appendLine(sb, "    margin-right: 0;");
        appendLine(sb, "}");

        appendLine(sb, "#toolbar-top {");
        appendLine(sb, String.format("    background: %s;", actionBarColor));
        appendLine(sb, "    border-bottom: 1px solid #DDD;");
        appendLine(sb, "    -moz-box-shadow: 0 5px 5px -5px #CCC;");
        appendLine(sb, "    -webkit-box-shadow: 0 5px 5px -5px #CCC;");

        appendLine(sb, "    box-shadow: 0 5px 5px -5px #CCC;");
        appendLine(sb, "    top: 0px;");

        appendLine(sb, "    width: 100%;");
        appendLine(sb, "    position: fixed;");
        appendLine(sb, "    z-index: 2000;");
        appendLine(sb, "    text-align: center;");
        appendLine(sb, "}");

        appendLine(sb, "#content {");
        appendLine(sb, "    max-width: 800px;");
        appendLine(sb, "    height: auto;");
        appendLine(sb, "    padding-left: 5%;");
        appendLine(sb, "    padding-right: 5%;");

        // The fixed top toolbar is written only in inline mode, so the content starts 80px down
        // there and 20px otherwise.
        if (isInlineMode()) {
            appendLine(sb, "    margin: 80px auto 150px;");
        } else {
            appendLine(sb, "    margin: 20px auto 150px;");
        }

        appendLine(sb, "}");

        appendLine(sb, "#toolbar-bottom {");
        appendLine(sb, "    background: " + audioBarColor + ";");
        appendLine(sb, "    border-top: 1px solid #DDD;");
        appendLine(sb, "    -moz-box-shadow: 0 -5px 5px -5px #CCC;");
        appendLine(sb, "    -webkit-box-shadow: 0 -5px 5px -5px #CCC;");
        appendLine(sb, "    box-shadow: 0 -5px 5px -5px #CCC;");
        appendLine(sb, "    bottom: 0px;");
        appendLine(sb, "    width: 100%;");
        appendLine(sb, "    position: fixed;");
        appendLine(sb, "    text-align: center;");
        appendLine(sb, "}");

        appendLine(sb, ".audio-player {");
        appendLine(sb, "    padding-top: 20px;");
        appendLine(sb, "    padding-bottom: 12px;");
        appendLine(sb, "}");

        appendLine(sb, ".navigation-top {");
        appendLine(sb, "    text-align: center;");
        appendLine(sb, "    padding-top: 16px;");
        appendLine(sb, "    padding-bottom: 10px;");
        appendLine(sb, "}");

        appendLine(sb, ".button {");
        appendLine(sb, "    -webkit-border-radius: 4px;");
        appendLine(sb, "    -moz-border-radius: 4px;");
        appendLine(sb, "    border-radius: 4px;");
        appendLine(sb, "    border: solid 1px #CCCCCC;");
        appendLine(sb, "    background: #F0F0F0;");
        appendLine(sb, "    padding: " + buttonPadding + ";");
        appendLine(sb, "    margin-left: " + buttonMargin + ";");
        appendLine(sb, "    margin-right: " + buttonMargin + ";");
        appendLine(sb, "    text-decoration: none;");
        appendLine(sb, "    color: #808080;");
        appendLine(sb, "    font-family: Arial, Helvetica, sans-serif;");
        appendLine(sb, "    font-weight: bold;");
        appendLine(sb, "    cursor: pointer;");
        appendLine(sb, "}");

        appendLine(sb, ".button:hover {");
        appendLine(sb, "    background: #DDDDDD;");
        appendLine(sb, "}");

        appendLine(sb, ".button a:link, .button a:visited {");
        appendLine(sb, "    text-decoration: none;");
        appendLine(sb, "    color: #808080;");
        appendLine(sb, "\t   font-weight: bold;");
        appendLine(sb, "}");

         appendLine(sb, ".selectable {");
         appendLine(sb, "    cursor: pointer;");
         appendLine(sb, "}");

        appendLine(sb, ".txs.selected:hover {");
        appendLine(sb, "    background-color: #FFFF20;");
        appendLine(sb, "    cursor: pointer;");
        appendLine(sb, "}");

         appendLine(sb, ".txs.selected {");
         appendLine(sb, "    background-color: #FFFF99;");
         appendLine(sb, "}");

        appendLine(sb, ".txs:hover {");
        appendLine(sb, "    background-color: #EEEEEE;");
        appendLine(sb, "    cursor: pointer;");
        appendLine(sb, "}");

        // Tooltip theme
        appendLine(sb, ".tooltipster-theme {");
        appendLine(sb, "    border-radius: 5px;");
        appendLine(sb, "    background: #fff;");
        appendLine(sb, "    box-shadow: 0px 0px 14px rgba(0,0,0,0.3);");
        appendLine(sb, "    color: #2c2c2c;");
        appendLine(sb, "}");

        appendLine(sb, ".tooltipster-theme .tooltipster-content {");
        appendLine(sb, "    font-family: font1, 'Arial', sans-serif;");
        appendLine(sb, "    font-size: 15px;");
        appendLine(sb, "    line-height: 16px;");
        appendLine(sb, "    padding: 8px 10px;");
        appendLine(sb, "}");

        // Book selector
        appendLine(sb, "#book-selector {");
        appendLine(sb, "    -webkit-border-radius: 4px;");
        appendLine(sb, "    -moz-border-radius: 4px;");
        appendLine(sb, "    border-radius: 4px;");
        appendLine(sb, "    border: solid 1px #CCCCCC;");
        appendLine(sb, "    background: #F0F0F0;");
        appendLine(sb, "    padding: 2px;");

        // For right-to-left books the margins of both selectors swap sides, mirroring the layout.
        if (isRTL) {
            appendLine(sb, "    margin-left: 2px;");
            appendLine(sb, "    margin-right: " + selectorMargin + ";");
        } else {
            appendLine(sb, "    margin-left: " + selectorMargin + ";");
            appendLine(sb, "    margin-right: 2px;");
        }

        appendLine(sb, "    text-decoration: none;");
        appendLine(sb, "    color: #808080;");
        appendLine(sb, "    font-weight: bold;");
        appendLine(sb, "    cursor: pointer;\t");
        appendLine(sb, "}");

        appendLine(sb, "#book-selector a {");
        appendLine(sb, "    text-decoration:none;");
        appendLine(sb, "    color: inherit;");
        appendLine(sb, "}");

        appendLine(sb, "#book-selector:hover {");
        appendLine(sb, "    background-color: #DDDDDD;");
        appendLine(sb, "    cursor: pointer;");
        appendLine(sb, "}");

        // Chapter selector
        appendLine(sb, "#chapter-selector {");
        appendLine(sb, "    -webkit-border-radius: 4px;");
        appendLine(sb, "    -moz-border-radius: 4px;");
        appendLine(sb, "    border-radius: 4px;");
        appendLine(sb, "    border: solid 1px #CCCCCC;");
        appendLine(sb, "    background: #F0F0F0;");
        appendLine(sb, "    padding: 2px;");

        if (isRTL) {
            appendLine(sb, "    margin-left: " + selectorMargin + ";");
            appendLine(sb, "    margin-right: 2px;");
        } else {
            appendLine(sb, "    margin-left: 2px;");
            appendLine(sb, "    margin-right: " + selectorMargin + ";");
        }

        appendLine(sb, "    text-decoration: none;");
        appendLine(sb, "    color: #808080;");
        appendLine(sb, "    font-weight: bold;");
        appendLine(sb, "    cursor: pointer;\t");
        appendLine(sb, "}");

        appendLine(sb, "#chapter-selector a {");
        appendLine(sb, "    text-decoration:none;");
        appendLine(sb, "    color: inherit;");
        appendLine(sb, "}");

        appendLine(sb, "#chapter-selector:hover {");
        appendLine(sb, "    background-color: #DDDDDD;");
        appendLine(sb, "    cursor: pointer;");
        appendLine(sb, "}");

        appendMenuStyles(sb);
    }

    private String renderNotePage(Book book, Annotation annotation, String title, String cssClass,
                              BookContent index, ViewState state) {
        // A standalone page for one note: the book's head, then a body with the given class
        // holding the text after the glossary and typography passes.
        startDocument();

        appendHeader(book);
        addLine("<body class='" + cssClass + "'>");

        addLine("<div>");

        String text = renderAnnotation(book, annotation, index, title, state);

        addLine(text);

        addLine("</div>");

        closeBody();
        closeDocument();

        return getOutput();
    }

    // Inserts the given content on its own line right after each <body> tag
    private String insertAfterBody(String html, String content) {
        Matcher matcher = compilePattern("<body.*?>").matcher(html);
        StringBuffer sb = new StringBuffer(html.length());

        while (matcher.find()) {
            String bodyTag = matcher.group(0);
            String newline = Constants.NEWLINE;
            matcher.appendReplacement(sb, Matcher.quoteReplacement(bodyTag + newline + content + newline));
        }

        matcher.appendTail(sb);
        return sb.toString();
    }

    private String replaceLineBreaks(String text) {
        // Turns "\zbr" markers into line breaks.
        return text.replaceAll("\\\\zbr", "<br/>");
    }

    private void appendHead(Book book, BookModel chapter, Page content) {
        // Writes the head: charset, then per target the app viewport, the EPUB title, or for web
        // pages the viewport, theme colour, title, manifest and PWA script. App pages carry the
        // style sheet inline; other targets link stylesheetName. Scripts follow for app and web
        // pages.
        addLine("<head>");
        appendMetaCharset();

        switch (outputFormat) {
            case APP:
                appendAppHead();
                break;

            case EPUB:
                appendMetaTags(chapter, content);
                break;

            case HTML:
                addLine("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">");

                if (isHasPreviewImage()) {
                    addLine("<meta name=\"theme-color\" content=\"" + this.book.getContext().getStyleValue("ui.pwa", "theme-color") + "\">");
                }

                appendMetaTags(chapter, content);
                addLine("");
                appendWebAppHeader(getBuilder());

                if (isHasPreviewImage()) {
                    appendPwaScript(getBuilder());
                }
                break;

            default:
                break;
        }

        if (isInlineStyles()) {
            appendInlineStyles(book, chapter);
        } else {
            addLine("<link rel=\"stylesheet\" type=\"text/css\" href=\"" + stylesheetName + "\" />");
        }

        if (hasScripts()) {
            appendScripts(getBuilder(), book, chapter, content);
        }

        addLine("</head>");
        addLine("");
    }

    private void appendRange(StringBuilder sb, int start, int end) {
        // Appends one range object to the chapter list, with a comma after the first. Example:
        // ranges 1..3 and 5..5 give " { start: 1, end: 3 }, { start: 5, end: 5 }".
        if (sb.length() > 0) {
            sb.append(",");
        }

        sb.append(" { start: ");
        sb.append(start);
        sb.append(", end: ");
        sb.append(end);
        sb.append(" }");
    }

    private boolean appendInsertions(InsertPosition position, StringBuilder sb, BookContent index, ViewState state) {
        // Writes video insertions at this position when the state allows insertions and the
        // chapter may show videos. A matching insertion writes its whole group of videos.
        boolean enabled = state.isInsertionsEnabled();
        boolean appended = false;

        if (enabled && hasInsertions(state.getParent())) {
            VerseRange range = new VerseRange(state.getSubtitle());

            for (ItemList group : state.getInsertionGroups()) {
                for (Insertion insertion : group.getInsertions()) {
                    if (insertion.getPosition() == position) {
                        ChapterRequest target = new ChapterRequest(insertion.getTarget());

                        if (isInsertionVisible(state.getEntry(), state.getParent(), state.getConfig(), insertion)
                                && matchesInsertion(position, range, target)) {
                            flushPendingParagraph(sb, state);
                            appendInsertionBlock(sb, group, index, state);
                            appended = true;
                        }
                    }
                }
            }
        }

        return appended;
    }

    // Closes or opens nested <ol>/<ul> lists to reach the level of the style, then opens the list item
    private void appendListItem(StringBuilder sb, ViewState state, String style) {
        flushPendingBreak(sb, state);
        flushPendingParagraph(sb, state);

        // The level is the number in the style: "zoli2" is level 2.
        int level = StringUtils.extractNumber(style);

        List<String> openLists = state.getOpenLists();
        List<Integer> counters = state.getListCounters();

        // Lists deeper than the level are closed innermost first and their counters dropped;
        // missing levels get a counter starting at 1.
        while (openLists.size() > level) {
            int last = openLists.size() - 1;
            String tag = openLists.get(last);
            sb.append("</");
            sb.append(tag);
            sb.append(">");
            openLists.remove(last);
        }

        while (counters.size() > level) {
            counters.remove(counters.size() - 1);
        }

        while (counters.size() < level) {
            counters.add(Integer.valueOf(1));
        }

        // Numbered lists open with the counter as their start, so numbering continues after an
        // interruption; bulleted lists open plain.
        while (openLists.size() < level) {
            if (style.startsWith("zoli")) {
                openLists.add("ol");
                int start = counters.get(openLists.size() - 1);
                sb.append(Constants.NEWLINE);
                sb.append("<ol start=\"");
                sb.append(start);
                sb.append("\">");
                continue;
            }

            if (style.startsWith("zuli")) {
                openLists.add("ul");
                sb.append(Constants.NEWLINE);
                sb.append("<ul>");
            }
        }

        sb.append(Constants.NEWLINE);
        sb.append("  <li class=\"");
        sb.append(style);
        sb.append("\">");

        // The counter of this level advances after each item. Example: the first "zoli1" opens <ol
        // start="1"> and leaves the counter at 2.
        int current = level - 1;
        counters.set(current, counters.get(current).intValue() + 1);

        currentListStyle = style;
        state.setParagraphPending(false);
    }

    private void appendContent(Book book, BookModel chapter, StringBuilder sb) {
        Page content = chapter.getIntroPage();
        renderChapter(content.getItems(), book, chapter, content, sb, content.getNotes());
    }

    // Adds or removes one quote mark when opening and closing marks are unbalanced
    private String balanceQuotes(String text, char open, char close) {
        int openCount = StringUtils.countChar(text, open);
        int closeCount = StringUtils.countChar(text, close);

        boolean startsWith = text.startsWith(String.valueOf(open));
        boolean endsWith = text.endsWith(String.valueOf(close));

        // When one mark too many opens and the text starts with it but does not end with a closer,
        // the leading mark is dropped; otherwise a closer is appended. Example: "“Hello" becomes
        // "Hello", and "He said “go" becomes "He said “go”". Only one mark is changed, even when
        // the counts differ by more.
        if (openCount > closeCount) {
            if (startsWith && !endsWith) {
                text = text.substring(1);
            } else {
                text = text + close;
            }
        } else if (openCount < closeCount) {
            if (!startsWith && endsWith) {
                text = text.substring(0, text.length() - 1);
            } else {
                text = open + text;
            }
        }

        return text;
    }

    private String renderImage(BookContent index, String cssClass, String fileName, String caption,
                               String credit, ViewState state) {
        // Builds the HTML of one image. The source is "images/" plus the file name, and the
        // image's number in the note store names the app's zoom link "I-n".
        String source = getImageSource(fileName);
        String html = "";

        if (source != null) {
            int imageNumber = index.getImageNumber(source);
            String imageTag;

            switch (outputFormat) {
                case APP: {
                    if (cssClass.contains("audio-link")) {
                        imageTag = "<img src=\"" + source + "\" />";
                        break;
                    }

                    BorderImageSpec spec = bookStore.getImages().find(StringUtils.getFileName(source));
                    ZoomMode zoomMode;

                    if (spec != null) {
                        zoomMode = spec.getZoomMode();
                    } else {
                        zoomMode = ZoomMode.DEFAULT;
                    }

                    // In the app an image can be zoomed when its setting allows it, or when its
                    // setting is the default and illustrations zoom. Otherwise, and for audio-link
                    // images, it is a plain img.
                    if (zoomMode != ZoomMode.ALLOW_ZOOM && (zoomMode != ZoomMode.DEFAULT || !zoomIllustrations)) {
                        imageTag = "<img src=\"" + source + "\" />";
                        break;
                    }

                    imageTag = "<a href=\"I-" + imageNumber + "\"><img src=\"" + source + "\" /></a>";
                    break;
                }

                default:
                    imageTag = "<img src=\"" + source + "\" />";
                    break;
            }

            // A caption, or image blocks being on, puts the image in an image-block div, closing
            // the state's open text block first so the div is not nested in it. Example: caption
            // "Sower" with credit "Artist" gives the caption "Sower (Artist)".
            if (StringUtils.isNotEmpty(caption) || useImageBlocks()) {
                if (state.isBlockOpen()) {
                    html = "</div>";
                    state.setBlockOpen(false);
                }

                String blockStart = html + openDiv("image-block");
                String withImage = blockStart + wrapDiv("image", imageTag);

                if (StringUtils.isNotEmpty(caption)) {
                    String captionText = StringUtils.isNotEmpty(credit) ? caption + " (" + credit + ")" : caption;
                    html = withImage + wrapBlock("caption", wrapDiv("caption", captionText)) + closeDiv();
                } else {
                    html = withImage + closeDiv();
                }
            } else {
                html = wrapDiv("image", imageTag);
            }
        }

        return html;
    }

    private boolean isCompact() {
        return compact;
    }

    private void updateListCounter(String style, ViewState state) {
        // Resets the counter of the style's level to the number in the state's list style, so the
        // next item of that list starts there; levels without a counter are left alone. The list
        // style is then cleared.
        int level = StringUtils.extractNumber(style);
        int start = StringUtils.extractNumber(state.getListStyle());

        List<Integer> counters = state.getListCounters();

        if (counters.size() >= level) {
            level--;
            counters.set(level, start);
        }

        state.clearListStyle();
    }

    private void appendScripts(StringBuilder sb, Book book, BookModel chapter, Page content) {
        appendLine(sb, "");

        // hls.js is loaded when the note store's video or the video field streams.
        boolean streaming = content != null && content.getNotes() != null && content.getNotes().getVideo() != null
                ? content.getNotes().getVideo().isStreaming()
                : false;

        VideoItem currentVideo = video;

        if (currentVideo != null && currentVideo.isStreaming() || streaming) {
            appendLine(sb, "<script type=\"text/javascript\" src=\"https://cdn.jsdelivr.net/npm/hls.js@latest\"></script>");
        }

        appendScriptIncludes(sb);
        appendLine(sb, "");

        switch (outputFormat) {
            case APP:
                appendAppScript(sb);
                break;

            // Web pages get the audio timings first. appendPageVariables sets audioStartTime and
            // audioStopTime, which appendReadyScript then reads.
            case HTML:
                if (chapter != null && content != null) {
                    appendPageVariables(sb, chapter, content);
                    appendLine(sb, "$(document).ready(function() {");
                    appendReadyScript(sb, chapter);
                    appendBookScript(sb, book, content.getNotes());
                    appendLine(sb, "});");
                    appendChapterScript(sb, book, chapter, book.getBookIndex(chapter.getLabel()), book.getLanguage().getCode());
                }
                break;

            default:
                break;
        }

        appendLine(sb, "");
        closeScripts(sb);
    }

    // Balances curly double quotes, single guillemets and double guillemets, in reading direction
    private String swapQuotes(String text, Book book, BookModel chapter) {
        if (StringUtils.isNotEmpty(text)) {
            // For right-to-left books each pair is passed with its marks swapped, so the mark
            // counted as opening is the other one.
            if (book.isRightToLeft()) {
                text = balanceQuotes(balanceQuotes(balanceQuotes(text, '\u201d', '\u201c'), '\u203a', '\u2039'), '\u00bb', '\u00ab');
            } else {
                text = balanceQuotes(balanceQuotes(balanceQuotes(text, '\u201c', '\u201d'), '\u2039', '\u203a'), '\u00ab', '\u00bb');
            }
        }

        return text;
    }

    private boolean isBracketCloser(char ch) {
        // bracketClosers must be set before use.
        return bracketClosers.indexOf(ch) >= 0;
    }

    private String renderWithIndex(String text, String style, BookContent index) {
        // Stores the note store in footnoteIndex, which resolveLink reads, then formats the text.
        footnoteIndex = index;
        return formatText(text, style);
    }

    private void appendCollapsibleScript(StringBuilder sb) {
        // Clicking a collapsible button toggles "active" and opens or closes the next element by
        // setting its max-height to its scroll height. The element starts at max-height 0 from the
        // style sheet.
        appendLine(sb, "var coll = document.getElementsByClassName(\"collapsible-button\");");
        appendLine(sb, "var i;");
        appendLine(sb, "");
        appendLine(sb, "for (i = 0; i < coll.length; i++) {");
        appendLine(sb, "    coll[i].addEventListener(\"click\", function() {");
        appendLine(sb, "        this.classList.toggle(\"active\");");
        appendLine(sb, "        var content = this.nextElementSibling;");
        appendLine(sb, "        if (content.style.maxHeight){");
        appendLine(sb, "            content.style.maxHeight = null;");
        appendLine(sb, "        } else {");
        appendLine(sb, "            content.style.maxHeight = content.scrollHeight + \"px\";");
        appendLine(sb, "        }");
        appendLine(sb, "    });");
        appendLine(sb, "}");
    }


    private ChapterSection[] sections;
    private boolean linksEnabled;
    private boolean inlineImages;
    private String quoteClosers;
    /**
     * Start and stop of a single audio file's clip, set by appendPageVariables and read by
     * appendReadyScript.
     */
    private int audioStartTime;
    private int audioStopTime;

    private String chapterRangeSeparator;

    private void closeNotes(BookContent notes) {
        // Called at the start of each page so that note numbers and automatic callers start over.
        resetCounter();
        if (notes != null) {
            notes.reset();
        }
    }

    private boolean isQuoteCloser(char c) { return quoteClosers.indexOf(c) >= 0; }

    private String stripSlashSeparators(String text) {
        // Removes " // " break markers, keeping one space.
        return text.replace(" // ", " ").replace(" //", " ");
    }

    private void appendScripts(StringBuilder content) {
        // Script and style includes of exported web pages.
        appendLine(content, "<script type='text/javascript' src='js/jquery-1.11.3.min.js'></script>");
        appendLine(content, "<script type='text/javascript' src='js/popcorn-complete.min.js'></script>");
        appendLine(content, "<script type='text/javascript' src='js/jquery.tooltipster.min.js'></script>");
        appendLine(content, "<script type='text/javascript' src='js/app-builder-audio.js'></script>");
        appendLine(content, "<script type='text/javascript' src='js/app-builder-footnotes.js'></script>");
        appendLine(content, "<script type='text/javascript' src='js/app-builder-menus.js'></script>");
        appendLine(content, "<script type='text/javascript' src='js/app-builder-video.js'></script>");
        appendLine(content, "<script type='text/javascript' src='js/book-names.js'></script>");
        appendLine(content, "");
        appendLine(content, "<link rel=\"stylesheet\" type=\"text/css\" href=\"css/tooltipster.css\" />");
    }

    private void closeListItems(RefBuilder rb, StringBuilder out, int size, ViewState state) {
        // Closes the list item. When the next item exists and is not a list item, every open list
        // is closed too, innermost first. After the last item of the list there is no next style,
        // so the lists are left open here.
        out.append("</li>");
        String style = styleAt(rb, size + 1);
        if (StringUtils.isNotEmpty(style) && !Rules.getKinds(getCatalog().lookup(style)).contains(ItemKind.LIST_ITEM)) {
            List<String> m = state.getItems();
            while (!m.isEmpty()) {
                out.append(Constants.NEWLINE);
                out.append("</");
                out.append(m.get(m.size() - 1));
                out.append(">");
                m.remove(m.size() - 1);
            }
        }
    }

    private boolean isLeadingChar(char c) {
        // True for a closing quote mark; the straight double quote is not one here.
        return closeQuotes.indexOf(c) >= 0;
    }

    private void writeParagraph(RefBuilder rb, StringBuilder out, BookContent content, ViewState state, int size, String style, EnumSet itemKinds, boolean lastLink, BookmarkList ml) {
        flushPendingBreak(out, state);
        // If no text comes before the next verse, the paragraph belongs to that verse, so the
        // bookmark section is switched now.
        if (isLastInSection(rb, size)) {
            appendSectionChange(out, content, state);
        }
        flushPendingParagraph(out, state);
        String paragraphStyle = normalizeTagName(style);
        boolean isPoetry = itemKinds.contains(ItemKind.POETRY);
        boolean isPlain = !isPoetry && !itemKinds.contains(ItemKind.LIST);
        if (isPlain) {
            // In plain paragraphs, "p" becomes "m" while the state holds a language code (the text
            // appendDropCap writes), and active is set so later poetry gets top spacing.
            if (state.hasLanguage() && paragraphStyle.equals("p")) {
                paragraphStyle = "m";
            }
            state.setActive(true);
        } else {
            // Poetry and list lines that lead into a verse get "-v", or "-vv" for verse numbers of
            // two or more characters. Example: "q1" before verse 12 gives "q-vv".
            if (indentPoetry && state.hasTitle() && styleAt(rb, size + 1).equals("v")) {
                paragraphStyle = (((Ref) rb.get(size + 1)).getNumber().length() > 1) ? paragraphStyle + "-vv" : paragraphStyle + "-v";
            }
            if (state.hasLanguage()) {
                paragraphStyle = "m";
            }
            // The first poetry or list line after plain text or a heading gets top spacing.
            if (state.isActive()) {
                paragraphStyle = paragraphStyle + " top-spacing";
                state.setActive(false);
            }
        }
        String newContent = Constants.NEWLINE + openDiv(paragraphStyle);
        // A paragraph with no text yet is not written. Its opening div is kept in the state and
        // written by renderVerse with the next verse, and any div kept earlier is closed first.
        if (state.hasContent()) {
            state.appendContent("</div>");
        }

        String txt = state.getContent() + newContent;
        currentStyle = paragraphStyle;
        if (state.hasTitle()) {
            // Intro paragraphs ("im", "ip") outside introductions get the study-bible header when
            // inline images are on, once per block.
            boolean showAnnotation = inlineImages && !lastLink && (style.equals("im") || style.equals("ip"));
            if (showAnnotation && !state.isLinked()) {
                flushPendingBreak(out, state);
                appendStudyBibleHeader(out, state, Constants.translate("Annotation_Notes"), mathEnabled);
            }
            out.append(txt);
            state.clearContent();
            if (state.getLocator() == Locator.DROP_CAP && !showAnnotation && state.hasLanguage()) {
                appendDropCap(out, state);
                state.setLanguageCode("");
            }

            String title = cleanText(state.getTitle());
            // A text block id is needed when there is text and either a verse or more than one
            // item. Phrase-level verses get an id built from the verse and the next phrase label;
            // others get the verse with a running "+n" suffix. Example: verse "3" gives "3+1",
            // "3+2", the ids the selection script walks.
            if (!StringUtils.isEmpty(title) && (state.hasSubtitle() || !rb.isSingle())) {
                String title2 = state.getSubtitle();
                String content2 = state.getFooter();
                Bookmark bookmark = ml.find(title2);
                String content3;
                if (state.getTextDirection() == TextLevel.PHRASE_LEVEL) {
                    content3 = Phrase.buildId(content2 + title2, finishNote(state));
                } else {
                    state.incrementCounter();
                    content3 = content2 + title2 + "+" + state.getCounter();
                }
                openBlock(out, content3, bookmark, state);
            }
            // The paragraph is now open, and flushPendingParagraph closes it.
            state.setEnabled(true);
            // In glossary books, lines with "\k" keywords are copied into keyword sections.
            if (isCrossRefTarget(state.getParent()) && state.getTitle().contains("\\k")) {
                collectKeywordSection(state.getEntry(), state.getTitle(), rb, size);
            }
            return;
        }
        state.setContent(txt);
    }

    private void appendFadeScript(StringBuilder content) {
        // A script that fades an element's background from startcolor towards endcolor in 50 ms
        // steps and then sets finalcolor. Example: 1000 ms gives 20 steps.
        appendLine(content, "function fade(element, startcolor, endcolor, finalcolor, time_elapsed) {");
        appendLine(content, "");
        appendLine(content, "    var steps = time_elapsed / 50;");
        appendLine(content, "    var red_change   = (startcolor[0] - endcolor[0]) / steps;");
        appendLine(content, "    var green_change = (startcolor[1] - endcolor[1]) / steps;");
        appendLine(content, "    var blue_change  = (startcolor[2] - endcolor[2]) / steps;");
        appendLine(content, "");
        appendLine(content, "    var currentcolor = startcolor;");
        appendLine(content, "    var displaycolor = [0,0,0];");
        appendLine(content, "    var stepcount = 0;");
        appendLine(content, "");
        appendLine(content, "    var timer = setInterval(function(){");
        appendLine(content, "\t    currentcolor[0] -= red_change;");
        appendLine(content, "\t    currentcolor[1] -= green_change;");
        appendLine(content, "\t    currentcolor[2] -= blue_change;");
        appendLine(content, "");
        appendLine(content, "\t    displaycolor[0] = parseInt(currentcolor[0]);");
        appendLine(content, "\t    displaycolor[1] = parseInt(currentcolor[1]);");
        appendLine(content, "\t    displaycolor[2] = parseInt(currentcolor[2]);");
        appendLine(content, "");
        appendLine(content, "\t    element.style.backgroundColor = 'rgb(' + displaycolor.toString() + ')';");
        appendLine(content, "\t    stepcount += 1;");
        appendLine(content, "\t    if (stepcount >= steps) {");
        appendLine(content, "\t        element.style.backgroundColor = finalcolor;");
        appendLine(content, "\t        clearInterval(timer);");
        appendLine(content, "\t    }");
        appendLine(content, "\t}, 50);");
        appendLine(content, "}");
    }

    private boolean hasBidiMark(String content) {
        return content.contains("\u200F");
    }

    private String buildFileName(Book book, ChapterRequest cr) {
        // Web page file name: an optional book id prefix, the two-digit index of the book id, the
        // book id and the three-digit chapter, plus a verse anchor. Example: "eng", index 1, "GEN"
        // and chapter 2 give "eng-01-GEN-002.html". Without a book, the first book is used.
        if (book == null) {
            book = this.book.getFirstBook();
        }
        String code = book.getId();
        String name = (StringUtils.isNotEmpty(code) ? (code + "-") : "")
                + StringUtils.padZeros(getVerseIndex(book, cr.getBookId()), 2)
                + "-" + cr.getBookId()
                + "-" + StringUtils.padZeros(cr.getChapter(), 3)
                + ".html";
        if (cr.hasVerses()) {
            name = name + "#v" + cr.getVerses();
        }
        return name;
    }

    private boolean acceptAll(String s) {
        return true;
    }

    private String replaceTargetRefs(String text, BookContent notes, Book book, BookModel bookModel) {
        // Each "\xt ...\xt*" link becomes links for the references it names; with links off only
        // the shown text is kept. An href attribute is resolved instead of the shown text, which
        // becomes the label, and it is read with ":" and "-" as separators. The book's separators
        // are restored afterwards, and each switch clears the cached verse pattern so it is
        // rebuilt.
        if (!linksEnabled) {
            return stripLinks(text);
        }
        Pattern pattern = getLinkPattern();
        Matcher matcher = pattern.matcher(text);
        StringBuffer sb = new StringBuffer(text.length());
        while (matcher.find()) {
            String display = matcher.group(2);
            String target = matcher.group(3);
            String linkHref = new Attributes(target, "link-href").getValue("link-href");
            String content = StringUtils.isNotEmpty(linkHref) ? linkHref : display;
            String label = StringUtils.isNotEmpty(linkHref) ? display : null;
            String chSep = this.chapterVerseSeparator;
            String verseSep = this.verseRangeSeparator;
            if (StringUtils.isNotEmpty(linkHref)) {
                setVerseSeparator(":");
                setVerseRangeSeparator("-");
            }
            matcher.appendReplacement(sb, Matcher.quoteReplacement(resolveLinks(content, notes, book, bookModel, label)));
            if (StringUtils.isNotEmpty(linkHref)) {
                setVerseSeparator(chSep);
                setVerseRangeSeparator(verseSep);
            }
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    private int countOccurrences(List list, String value) {
        int count = 0;
        for (String item : (List<String>) list) {
            if (item.equals(value)) {
                count++;
            }
        }
        return count;
    }

    private boolean isInlineText(Ref ref, EnumSet itemKinds) {
        // Text items that count as running text for copying; headings and the qa, qd, sp and d
        // markers are left out.
        String rmarker = StringUtils.nullToEmpty(ref.getMarker());
        return ref.isText()
                && !itemKinds.contains(ItemKind.SECTION_HEADING)
                && !rmarker.equals("qa") && !rmarker.equals("qd") && !rmarker.equals("sp")
                && !rmarker.equals("d");
    }

    private String replaceRubyMarkers(String text) {
        // Turns "\rb base|gloss="..."\rb*" into ruby. A gloss containing ":" gives one annotation
        // per base character, in order; a plain gloss annotates the whole base. Example: base "ab"
        // with gloss "x:y" gives a with x and b with y. Without a gloss only the base remains.
        if (!text.contains("\\rb") && !text.contains("\\+rb")) {
            return text;
        }
        Matcher matcher = rubyPattern().matcher(text);
        StringBuffer sb = new StringBuffer(text.length());
        while (matcher.find()) {
            String content = matcher.group(3) != null ? matcher.group(3) : "";
            Attributes attrs = new Attributes(matcher.group(5), "gloss");
            String replacement = content;
            if (attrs.has("gloss")) {
                String gloss = attrs.getValue("gloss");
                StringBuilder sbReplacement = new StringBuilder();
                sbReplacement.append("<ruby>");
                if (gloss.contains(":")) {
                    List<String> splitGloss = StringUtils.split(gloss, ':');
                    for (int i = 0; i < content.length(); i++) {
                        sbReplacement.append(content.charAt(i));
                        if (i < splitGloss.size()) {
                            String item = splitGloss.get(i);
                            sbReplacement.append("<rp>(</rp>");
                            sbReplacement.append("<rt>");
                            sbReplacement.append(item);
                            sbReplacement.append("</rt>");
                            sbReplacement.append("<rp>)</rp>");
                        }
                    }
                } else {
                    sbReplacement.append(content);
                    sbReplacement.append("<rp>(</rp>");
                    sbReplacement.append("<rt>");
                    sbReplacement.append(gloss);
                    sbReplacement.append("</rt>");
                    sbReplacement.append("<rp>)</rp>");
                }
                sbReplacement.append("</ruby>");
                replacement = sbReplacement.toString();
            }
            matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    private void appendPageVariables(StringBuilder sb, BookModel bookModel, Page page) {
        // The page's timing is a collection of phrases; without any phrases, no audio script is
        // written.
        AbstractCollection<Phrase> phrases = findPageLayout(bookModel, page);
        if (phrases == null || phrases.isEmpty()) {
            return;
        }
        appendLine(sb, "// Audio");
        appendLine(sb, "$(window).load(function() {");
        appendLine(sb, "");
        appendLine(sb, "var pop = Popcorn(\"#audio\");");
        appendLine(sb, "");
        appendLine(sb, "var timings = [");
        this.audioStartTime = -1;
        this.audioStopTime = 0;
        // With one audio file for the whole book, only this page's phrases are listed, and the
        // first start and the last stop bound the clip.
        boolean singleFile = bookModel.isSingleAudioFile();
        int count = 0;
        Iterator<Phrase> it = phrases.iterator();
        while (it.hasNext()) {
            Phrase p = it.next();
            if (!singleFile || p.getPageNumber() == page.getNumber()) {
                int start = p.getStartTime();
                // Each phrase ends 250 ms early, but not before it starts; a phrase without a
                // later end gets 10 s. Example: 1000 to 3000 ms gives start "1" and end "2.75".
                int stop = p.getEndTime() > p.getStartTime() ?
                          Math.max(p.getEndTime() - 250, p.getStartTime()) : (p.getStartTime() + 10000);
                if (singleFile) {
                    if (this.audioStartTime < 0) {
                        this.audioStartTime = start;
                    }
                    this.audioStopTime = stop;
                }
                String startSeconds = formatSeconds(start);
                String stopSeconds = formatSeconds(stop);
                String label = toHyphenated(p.getLabel());
                String line = "    { label: \"" + label + "\", start: "
                        + startSeconds + ", end: " + stopSeconds + " }";
                count++;
                if (count < phrases.size()) {
                    line = line + ",";
                }
                appendLine(sb, line);
            }
        }
        appendLine(sb, "];");
        appendLine(sb, "");
        appendLine(sb, "initAudioTimings(pop, timings);");
        appendLine(sb, "});");
        appendLine(sb, "");
    }

    private BookContent createNotes() {
        resetCounter();
        return new BookContent();
    }

    private boolean isTextKind(EnumSet set) {
        return !set.contains(ItemKind.REFERENCE) && !set.contains(ItemKind.SECTION_HEADING)
                && !set.contains(ItemKind.ILLUSTRATION) && !set.contains(ItemKind.VIDEO);
    }

    private String resolveReferencesSimple(String content, BookContent notes, Book book, BookModel bookModel) {
        return resolveLinks(content, notes, book, bookModel, null);
    }

    private void appendReadyScript(StringBuilder sb, BookModel bookModel) {
        // Limits playback to the clip: the start is applied once the audio can play through, and
        // playback pauses and rewinds at the stop. It is skipped when the start is not positive,
        // unless the model is a single-file story.
        if (this.audioStartTime <= 0 && !BookModel.isSingleFileStoryModel(bookModel)) {
            return;
        }
        appendLine(sb, "// Audio start and stop times");
        appendLine(sb, "var startTime = " + formatSeconds(this.audioStartTime) + ";");
        appendLine(sb, "var stopTime  = " + formatSeconds(this.audioStopTime) + ";");
        appendLine(sb, "");
        appendLine(sb, "var audio = document.getElementById(\"audio\");");
        appendLine(sb, "audio.addEventListener('canplaythrough', function() {");
        appendLine(sb, "   if (this.currentTime < startTime) {");
        appendLine(sb, "      this.currentTime = startTime;");
        appendLine(sb, "   }");
        appendLine(sb, "});");
        appendLine(sb, "");
        appendLine(sb, "audio.addEventListener('timeupdate', function() {");
        appendLine(sb, "   if (this.currentTime > stopTime) {");
        appendLine(sb, "      this.pause();");
        appendLine(sb, "      this.currentTime = startTime;");
        appendLine(sb, "   }");
        appendLine(sb, "});");
        appendLine(sb, "");
    }

    private void appendPendingBreaks(StringBuilder out, ViewState state, boolean content) {
        // Ends an open study-bible block with line breaks, three when the flag asks for the extra
        // one, and clears the flag so the next header can open.
        if (state.isLinked()) {
            out.append(Constants.NEWLINE);
            out.append(lineBreak());
            out.append(lineBreak());
            if (content) {
                out.append(lineBreak());
            }
            state.setLinked(false);
        }
    }

    private ImageEntries collectIllustrations(Book book, BookModel bm, EditSession page) {
        // In-text images with a placement in this chapter; an image is added once for each
        // matching placement. Without a model or page the list is empty.
        ImageEntries images = new ImageEntries("illustration");
        if (bm == null || page == null) {
            return images;
        }
        for (BorderImageSpec img : this.book.getSession().getImages()) {
            if (img.isInText()) {
                for (Insertion insertion : img.getPlacements()) {
                    if (isCurrentBookmark(book, bm, page, insertion)) {
                        images.add(img);
                    }
                }
            }
        }
        return images;
    }

    private boolean isCrossRefTarget(BookModel bm) {
        return bm != null && bm.isGlossaryBook();
    }

    private String resolveLinks(String chapter, BookContent notes, Book book, BookModel bookModel, String str) {
        // Links references in text. The text comes back unchanged when links are off, there is no
        // note store, or it is empty. Book names the first pass could not resolve get a second
        // pass through the book's keys.
        if (!this.linksEnabled || notes == null || isExcluded(chapter)) {
            return chapter;
        }
        Pattern versePattern = versePattern(book);
        ReferenceList dispatcher = new ReferenceList();
        dispatcher.setUseCurrentBook(true);
        String chapter2 = replaceMatches(versePattern, chapter, notes, dispatcher, book, bookModel, str);
        return dispatcher.hasUnresolved() ? applyKeywordHighlights(notes, book, bookModel, str, chapter2, dispatcher) : chapter2;
    }

    private void flushPendingParagraph(StringBuilder out, ViewState state) {
        // enabled means a paragraph element is open.
        if (state.isEnabled()) {
            closeElement(out);
            state.setEnabled(false);
        }
    }

    private String langAttribute(Book book, BookModel bookModel) {
        // The chapter's prefix wins over the book's. Example: "en" gives ' lang="en"'; with no
        // prefix the attribute is empty.
        String prefix = "";
        if (bookModel.getPageSettings().hasPrefix()) {
            prefix = bookModel.getPageSettings().getPrefix();
        } else if (book.getTextConfig().hasPrefix()) {
            prefix = book.getTextConfig().getPrefix();
        }
        return StringUtils.isNotEmpty(prefix) ? " lang=\"" + prefix + "\"" : "";
    }

    private boolean isRuleLine(String trim) {
        // A line of three or more characters made only of "-", "*" or "_": "---" is a rule, "--"
        // is not.
        if (!StringUtils.isNotEmpty(trim)) {
            return false;
        }
        String trim2 = trim.trim();
        return trim2.length() > 2
                && (StringUtils.consistsOf(trim2, '-') || StringUtils.consistsOf(trim2, '*') || StringUtils.consistsOf(trim2, '_'));
    }

    // Turns each scripture reference found by the pattern into a link; a bare number
    // counts as a chapter of the book named last.
    private String replaceMatches(Pattern pattern, String text, BookContent notes, ReferenceList listener, Book book, BookModel bookModel, String label) {
        Matcher matcher = pattern.matcher(text);
        StringBuffer sb = new StringBuffer(text.length());
        String previousBook;
        // A reference without a book name belongs to the current chapter's book, or to the book
        // named last.
        if (bookModel != null) {
            previousBook = bookModel.getLabel();
        } else {
            previousBook = "";
        }
        while (matcher.find()) {
            boolean numberOnly = StringUtils.isInteger(matcher.group(0));
            String bookName = matcher.group(2);
            String bookId;
            if (!numberOnly) {
                // A named book is resolved through the book's names. Ambiguous and unknown names
                // are recorded as unresolved for the keyword pass unless the listener ignores
                // them. After a name, previousBook stays cleared until a match resolves.
                if (StringUtils.isNotEmpty(bookName)) {
                    bookId = book.findBookId(bookName);
                    if (bookId == null && StringUtils.isNotEmpty(label) && book.hasBookModel(bookName)) {
                        bookId = bookName;
                    }
                    if (!listener.ignoreUnresolved()) {
                        if (book.countMatches(bookName) > 1) {
                            bookId = null;
                        }
                        if (bookId == null) {
                            listener.getUnresolved().add(bookName);
                        }
                    }
                    previousBook = null;
                } else if (listener.useCurrentBook()) {
                    bookId = previousBook;
                    bookName = "";
                } else {
                    bookId = null;
                }
            } else {
                bookId = null;
            }
            if (bookId != null) {
                String bookPrefix;
                if (StringUtils.isEmpty(bookName)) {
                    bookPrefix = "";
                } else {
                    bookPrefix = bookName + " ";
                }
                String before = StringUtils.nullToEmpty(matcher.group(1));
                String after = StringUtils.nullToEmpty(matcher.group(13));
                String replacement;
                // Group 3 is a full range: chapter, verse, separator, chapter, verse in groups 4
                // to 8. Example: "1:2-3:4" links chapter 1 verse 2 to chapter 3 verse 4, shown
                // with the book's separator.
                if (matcher.group(3) != null) {
                    String chapter = matcher.group(4);
                    String verse = matcher.group(5);
                    String rangeSeparator = matcher.group(6);
                    String endChapter = matcher.group(7);
                    String endVerse = matcher.group(8);
                    int chapterNumber = StringUtils.toInt(chapter);
                    int endChapterNumber = StringUtils.toInt(endChapter);
                    ChapterRequest ref = new ChapterRequest(bookId, chapterNumber, verse);
                    ref.setEndChapter(endChapterNumber);
                    ref.setEndVerse(endVerse);
                    listener.addReference(ref);
                    String separator = this.chapterVerseSeparator;
                    String linkText = before + bookPrefix + chapter + separator + verse + rangeSeparator + endChapter + separator + endVerse + after;
                    replacement = buildAnchor(buildReferenceLink(book, ref, notes), linkText, label);
                } else if (matcher.group(9) != null) {
                    // Group 9 is a chapter (group 10) with an optional separator (11) and the
                    // verses or chapters after it (12).
                    String chapter = matcher.group(10);
                    int chapterNumber = StringUtils.toInt(chapter);
                    String separator = StringUtils.nullToEmpty(matcher.group(11));
                    if (separator.equals("\u2011") && verseRangeSeparator.equals("-")) {
                        separator = "-";
                    }
                    String rest = matcher.group(12);
                    int chapterCount = BookNames.getChapterCount(bookId);
                    // In one-chapter books the numbers are verses of chapter 1: "Jude 5" links
                    // verse 5, and "Jude 5-7" keeps the range when its separator is the verse
                    // range separator.
                    if (chapterCount == 1) {
                        if (rest != null) {
                            if (separator.equals(verseRangeSeparator)) {
                                chapter = chapter + separator + rest;
                            } else {
                                chapter = rest;
                            }
                        }
                        rest = chapter;
                        chapter = "";
                        chapterNumber = 1;
                    }
                    // A chapter alone links the chapter. A chapter range separator in a book with
                    // chapters gives chapter links. Any separator other than the chapter-verse one
                    // leaves the text, and that one gives verse links. Example: "Gen 1:3" goes to
                    // formatVerseRange with chapter "1" and rest "3".
                    if (rest == null) {
                        ChapterRequest ref = new ChapterRequest(bookId, chapterNumber, "");
                        listener.addReference(ref);
                        String linkText = before + bookPrefix + chapter + after;
                        replacement = buildAnchor(buildReferenceLink(book, ref, notes), linkText, label);
                    } else if (separator.equals(chapterRangeSeparator) && chapterCount > 1) {
                        replacement = formatChapterRange(text, notes, listener, book, label, bookId, bookPrefix, before, after, chapter + chapterRangeSeparator + rest);
                    } else {
                        replacement = !separator.equals(this.chapterVerseSeparator) && chapterCount != 1 ? matcher.group(9)
                                : formatVerseRange(text, notes, listener, book, label, bookId, bookPrefix, before, after, chapter, chapterNumber, rest);
                    }
                } else {
                    replacement = "";
                }
                matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
                previousBook = bookId;
            } else {
                String escaped;
                // Unlinked matches: a bare number within the previous book's chapter count links
                // that chapter; otherwise the label, when given, or the matched text is kept.
                if (numberOnly && StringUtils.isNotEmpty(previousBook)) {
                    int chapterNumber = StringUtils.toInt(matcher.group(0));
                    String fallback;
                    if (chapterNumber <= BookNames.getChapterCount(previousBook)) {
                        ChapterRequest ref = new ChapterRequest(previousBook, chapterNumber, "");
                        listener.addReference(ref);
                        String linkText = Integer.toString(chapterNumber);
                        fallback = buildAnchor(buildReferenceLink(book, ref, notes), linkText, label);
                    } else {
                        fallback = StringUtils.isNotEmpty(label) ? label : matcher.group(0);
                    }
                    escaped = Matcher.quoteReplacement(fallback);
                } else {
                    escaped = Matcher.quoteReplacement(StringUtils.isNotEmpty(label) ? label : matcher.group(0));
                }
                matcher.appendReplacement(sb, escaped);
            }
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    private void appendBookScript(StringBuilder sb, Book book, BookContent bookContent) {
        // Writes the note maps the page script shows in popups: footnotes, endnotes and cross
        // references, then glossary entries.
        if (bookContent.hasFootnotes() || bookContent.hasCrossReferences() || bookContent.hasEndnotes()) {
            appendLine(sb, "");
            appendLine(sb, "// Footnotes and Cross-references");
            if (bookContent.hasFootnotes()) {
                appendFootnoteMap(sb, book, bookContent.getFootnotes(), "footnotes", "F");
            }
            if (bookContent.hasEndnotes()) {
                appendFootnoteMap(sb, book, bookContent.getEndnotes(), "footnotes", "E");
            }
            if (bookContent.hasCrossReferences()) {
                appendFootnoteMap(sb, book, bookContent.getCrossReferences(), "crossrefs", "X");
            }
        }
        if (bookContent.hasGlossaryEntries()) {
            appendLine(sb, "");
            appendLine(sb, "// Glossary entries");
            appendFootnoteMap(sb, book, bookContent.getGlossaryEntries(), "glossary", "G");
        }
    }

    private void flushPendingBreak(StringBuilder out, ViewState state) {
        // A pending break means an element is still open that must be closed before the next
        // block.
        if (state.hasPendingBreak()) {
            closeElement(out);
            state.setPendingBreak(false);
        }
    }

    private String getLaunchIconName() {
        return book.getSession().isDarkTheme() ? "ic_launch_24_white.png" : "ic_launch_24_black.png";
    }

    private boolean shouldShowImages(BookModel bm) {
        // Images are hidden only for special-script models whose "display-images-in-bible-text"
        // setting is hidden.
        ImageMode imageMode = ImageMode.fromValue(resolveMessage("display-images-in-bible-text", ImageMode.NORMAL.getValue()));
        return (!BookModel.isSpecialScriptModel(bm)) || imageMode != ImageMode.HIDDEN;
    }

   /**
    * Comparator for keywords, longest first
    */
   public static class LengthComparator implements Comparator
   {
      /**
       * Compare two strings by length
       *
       * @param object1 The first string
       * @param object2 The second string
       * @return 0 if equal length, -1 if the first is longer, otherwise 1
       */
      public int compareLength(String object1, String object2)
      {
         if (object1.length() > object2.length())
         {
            return (-1);
         }
         if (object1.length() < object2.length())
         {
            return (1);
         }
         return (0);
      }

      @Override
      public int compare(Object object1, Object object2)
      {
         return (compareLength((String)object1, (String)object2));
      }
   }


   /**
    * Alternation of extra reference material from "ref-extra-material", sorted longest first and
    * escaped. compileReferencePattern uses it as an optional group before and after each
    * reference.
    */
   private String bookNamesPattern;
   private BibleNavigator navigator;

   /**
    * Get the layout with the book catalog to use to identify markup
    *
    * @return The catalog
    */
   private Index getCatalog()
   {
      return book.getSession().getIndex();
   }

   /**
    * Get the float alignment class name
    *
    * @return The class name
    */
   private String floatClass()
   {
      // Right-to-left layouts float the icon left.
      return isRightToLeft() ? "float-left" : "float-right";
   }

   /**
    * Delegate to {@link #hasIntro()}
    *
    * @return The result of {@link #hasIntro()}
    */
   private boolean hasOpenTable()
   {
      return (hasIntro());
   }

   /**
    * Expand verse references
    *
    * @param line  The current line
    * @param state The runtime state
    * @return The corrected content
    */
   private String expandVerseReferences(String line, ViewState state)
   {
      // Replace any verse number macros
      if (line.contains("\\v"))
      {
         // Each "\v 3" or "\v 3-4" becomes a formatted verse number.
         final Pattern pattern = compilePattern("\\\\v (\\d+(-\\d+)?)");
         final Matcher matcher = pattern.matcher(line);
         final StringBuffer buffer = new StringBuffer(line.length());
         while (matcher.find())
         {
            final String expression = matcher.group(1);
            final StringBuilder builder = new StringBuilder();
            appendVerseNumber(expression, builder, state);
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(builder.toString()));
         }
         matcher.appendTail(buffer);
         line = buffer.toString();
      }
      return (line);
   }

   /**
    * Write the generated sidebar
    *
    * @param output       The buffer to receive the output
    * @param content      The content being rendered
    * @param state        The runtime state
    * @param abstractItem The item to be rendered
    */
   private void renderSidebar(StringBuilder output, BookContent content, ViewState state,
                              Ref abstractItem)
   {
      flushPendingBreak(output, state);
      flushPendingParagraph(output, state);
      // Sidebar items are written as a study-bible block: the header, with "..." when untitled,
      // then the sidebar's items rendered as a nested list without a page, then the closing
      // breaks.
      if (abstractItem instanceof SidebarItem)
      {
         final SidebarItem sidebarItem = (SidebarItem)abstractItem;
         String title = sidebarItem.isTitled() ? sidebarItem.getTitle() : "...";
         boolean canCollapse = state.getEntry().getConfig().getBoolean("study-bible-sidebars-collapsible");
         appendStudyBibleHeader(output, state, title, canCollapse);
         // Render the sidebar's own content
         renderChapter(sidebarItem.getContent(), state.getEntry(), state.getParent(), null, output, content);
         appendPendingBreaks(output, state, canCollapse);
      }
      state.setActive(true);
      state.clearTitle();
   }

   /**
    * Write a script that navigates to the id of a plan progress button when
    * it is clicked, and a function to hide the plan progress block
    *
    * @param output The buffer to receive the output
    */
   private void writePlanProgressScript(StringBuilder output)
   {
      // Written only when the book has highlights. A click walks up to the nearest element with an
      // id and navigates to that id; hidePlanProgressBlock hides the element with id
      // "plan-progress".
      if (book.hasHighlights())
      {
         appendLine(output, "var els = document.getElementsByClassName(\"plan-progress-button\");");
         appendLine(output, "var i;");
         appendLine(output, "");
         appendLine(output, "for (i = 0; i < els.length; i++) {");
         appendLine(output, "    els[i].addEventListener(\"click\", function(e) {");
         appendLine(output, "        var target = e.target;");
         appendLine(output, "        while (target.id == '') { target = target.parentNode; }");
         appendLine(output, "        window.location.href = target.id;");
         appendLine(output, "    });");
         appendLine(output, "}");
         appendLine(output, "");
         appendLine(output, "function hidePlanProgressBlock() {");
         appendLine(output, "    var el = document.getElementById(\"plan-progress\");");
         appendLine(output, "    el.style.display = \"none\";");
         appendLine(output, "}");
      }
   }

   /**
    * Tidy up after a block of verse finishes
    *
    * @param output  The buffer to receive the output
    * @param content The content being rendered
    * @param state   The runtime state
    */
   private void finishVerseBlock(StringBuilder output, BookContent content, ViewState state)
   {
      // Acts only when a verse is open. It closes the verse's text block if one was written,
      // switches bookmark sections, and in verse-by-verse layout writes the parallel verses.
      if (state.isLocked())
      {
         state.setLocked(false);
         if (state.isVisible())
         {
            output.append(closeDiv());
            state.setVisible(false);
         }
         appendSectionChange(output, content, state);
         if (state.isCompact())
         {
            flushPendingParagraph(output, state);
            appendVerseByVerse(output, content, state);
            closeElement(output);
            // Alternate between block1 and block2
            state.setColumnCount((state.getColumnCount() % 2) + 1);
         }
         else if (state.isExpanded())
         {
            flushPendingParagraph(output, state);
         }
         boolean enabled = state.isEnabled();
         // Blocks written after the verse close the paragraph. If one was open before, a new "p"
         // is opened so the rest of the verse's paragraph continues inside one.
         if (appendSections(InsertPosition.AFTER, output, content, state) && enabled)
         {
            openElement(output, "p");
            state.setEnabled(true);
         }
      }
   }

   /**
    * Write the selection script to the file
    *
    * @param output The buffer to receive the output
    */
   private void writeSelectionScript(StringBuilder output)
   {
      // Script for selecting text in the app: clicks on "seltxt" divs go to onClickText.
      appendClickScript(output);
      appendLine(output, "els = document.getElementsByTagName('div');");
      appendLine(output, "");
      appendLine(output, "for (var i = 0; i < els.length; i++) {");
      appendLine(output, "    if ((els[i].className.indexOf('seltxt') >= 0) && (els[i].id != '')) {");
      appendLine(output, "        els[i].addEventListener('click', onClickText, false);");
      appendLine(output, "    }");
      appendLine(output, "}");
      appendLine(output, "");
      // A verse's text is spread over its id, id+1, id+2 and so on, with letter suffixes a to z
      // for its parts, so the class is changed on all of them. The "+n" ids are the ones
      // writeParagraph gives.
      appendLine(output, "function modifyClassOfElements(id, clsName, select) {");
      appendLine(output, "    modifyClassOfElement(id, clsName, select);");
      appendLine(output, "");
      appendLine(output, "    for (var i = 97; i <= 122; i++) {");
      appendLine(output, "        var letter = String.fromCharCode(i);");
      appendLine(output, "        if (!modifyClassOfElement(id + letter, clsName, select)) { break; }");
      appendLine(output, "    }");
      appendLine(output, "}");
      appendLine(output, "");
      appendLine(output, "function modifyClassOfElement(id, clsName, select) {");
      appendLine(output, "    var found = false;");
      appendLine(output, "    var i = 0;");
      appendLine(output, "    var el = document.getElementById(id);");
      appendLine(output, "");
      appendLine(output, "    while (el) {");
      appendLine(output, "        if (select) {");
      appendLine(output, "            if (el.className.indexOf(clsName) < 0) {");
      appendLine(output, "                el.className = clsName + ' ' + el.className;");
      appendLine(output, "            }");
      appendLine(output, "        }");
      appendLine(output, "        else {");
      appendLine(output, "            el.className = el.className.replace(clsName, '');");
      appendLine(output, "        }");
      appendLine(output, "        i++;");
      appendLine(output, "        el = document.getElementById(id + '+' + i);");
      appendLine(output, "        found = true;");
      appendLine(output, "    }");
      appendLine(output, "");
      appendLine(output, "    return found;");
      appendLine(output, "}");
      appendLine(output, "");
      appendLine(output, "function isSelectableText(target) {");
      appendLine(output, "    return (target.className.indexOf('seltxt') >= 0);");
      appendLine(output, "}");
      appendLine(output, "");
      appendLine(output, "function isClickable(target) {");
      appendLine(output, "    return (target.tagName == 'A');");
      appendLine(output, "}");
      appendLine(output, "");
      appendLine(output, "function selectElements(id) {");
      appendLine(output, "    modifyClassOfElements(id, 'selected', true);");
      appendLine(output, "}");
      appendLine(output, "");
      appendLine(output, "function deselectElements(id) {");
      appendLine(output, "    modifyClassOfElements(id, 'selected', false);");
      appendLine(output, "}");
      appendLine(output, "");
      appendLine(output, "function deselectAllElements() {");
      appendLine(output, "    var els = document.getElementsByTagName('div');");
      appendLine(output, "    for (var i = 0; i < els.length; i++) {");
      appendLine(output, "        if (els[i].id != '') {");
      appendLine(output, "            els[i].className = els[i].className.replace('selected', '');");
      appendLine(output, "        }");
      appendLine(output, "    }");
      appendLine(output, "}");
      appendLine(output, "");
      appendLine(output, "function highlightElements(id, penIndex) {");
      appendLine(output, "    var styleName = 'hlp' + penIndex;");
      appendLine(output, "    modifyClassOfElements(id, styleName, true);");
      appendLine(output, "}");
      appendLine(output, "");
      appendLine(output, "function removeHighlightingFromElements(id) {");
      // Ten highlight pens, hlp0 to hlp9, matching the "hlp" class openBlock adds.
      appendLine(output, "    for (var penIndex = 0; penIndex < 10; penIndex++) {");
      appendLine(output, "        var styleName = 'hlp' + penIndex;");
      appendLine(output, "        modifyClassOfElements(id, styleName, false);");
      appendLine(output, "    }");
      appendLine(output, "}");
      appendLine(output, "");
      // Strips a "+n" suffix and anything after the first number or range. Example: "12a+2"
      // becomes "12".
      appendLine(output, "function removeIdSuffixes(id) {");
      appendLine(output, "    if (id.indexOf('+') > 0) {");
      appendLine(output, "        id = id.substring(0, id.indexOf('+'));");
      appendLine(output, "    }");
      appendLine(output, "");
      appendLine(output, "    var num = id.match(/[0-9]+(-[0-9]+)?/)[0];");
      appendLine(output, "    if (num) {");
      appendLine(output, "        id = id.substring(0, id.indexOf(num) + num.length);");
      appendLine(output, "    }");
      appendLine(output, "");
      appendLine(output, "    return id;");
      appendLine(output, "}");
      appendLine(output, "");
      // addBookmark and removeBookmark build and remove the same markup that appendBookmarks
      // writes.
      appendLine(output, "function addBookmark(sectionId, linkIndex) {");
      appendLine(output, "    var parentElement = document.getElementById('bookmarks' + sectionId);");
      appendLine(output, "    var bookmarkSpan = document.createElement('span');");
      appendLine(output, "    bookmarkSpan.id = 'bookmark' + linkIndex;");
      appendLine(output, "    bookmarkSpan.innerHTML = '<a href=\"B-' + linkIndex + '\">' + '<img src=\"ic_bookmark_24_red.png\" class=\"annotation-bookmark\"/>' + '</a>';");
      appendLine(output, "    parentElement.appendChild(bookmarkSpan);");
      appendLine(output, "}");
      appendLine(output, "");
      appendLine(output, "function removeBookmark(index) {");
      appendLine(output, "    var el = document.getElementById('bookmark' + index);");
      appendLine(output, "    el.parentNode.removeChild(el);");
      appendLine(output, "}");
      appendLine(output, "");
   }

   /**
    * Escape the regular expression special characters in the book names pattern
    */
   private void escapeRegexChars()
   {
      // The backslash goes first so later escapes are not doubled; "|" is left alone because it
      // separates the names. Example: "St. John" becomes "St\. John".
      bookNamesPattern = bookNamesPattern.replace("\\", "\\\\");
      bookNamesPattern = bookNamesPattern.replace("+", "\\+");
      bookNamesPattern = bookNamesPattern.replace(".", "\\.");
      bookNamesPattern = bookNamesPattern.replace("?", "\\?");
      bookNamesPattern = bookNamesPattern.replace("*", "\\*");
      bookNamesPattern = bookNamesPattern.replace("^", "\\^");
      bookNamesPattern = bookNamesPattern.replace("$", "\\$");
      bookNamesPattern = bookNamesPattern.replace("(", "\\(");
      bookNamesPattern = bookNamesPattern.replace(")", "\\)");
      bookNamesPattern = bookNamesPattern.replace("[", "\\[");
      bookNamesPattern = bookNamesPattern.replace("]", "\\]");
   }

   /**
    * Get the style name at a given position
    *
    * @param list  A list of items to be rendered
    * @param index Index of item to be rendered
    * @return The style name, or an empty string if there is none
    */
   private String styleAt(RefBuilder list, int index)
   {
      return (list != null && index < list.size() ? ((Ref)list.get(index)).getMarker() : "");
   }

   /**
    * Get the showHeadings flag
    *
    * @return The flag
    */
   private boolean isShowVerseNumbers()
   {
      return showHeadings;
   }

   /**
    * Render a table row
    *
    * @param textItems The list of line items
    * @param output    The buffer for the output
    * @param content   The content to be operated on
    * @param index     The index of the item
    * @param state     The runtime state
    */
   private void renderTableRow(
           RefBuilder textItems,
           StringBuilder output,
           BookContent content,
           int index,
           ViewState state)
   {
      flushPendingBreak(output, state);
      flushPendingParagraph(output, state);
      // The table opens before its first row.
      if (!hasIntro)
      {
         output.append(Constants.LINE_BREAK).append(Constants.LINE_BREAK).append("<table cellpadding=\"5\">").append(Constants.LINE_BREAK);
         hasIntro = true;
      }
      output.append("<tr>");
      // Group 1 is the cell marker, group 2 its column, group 3 an end column and group 4 its text
      // up to the next \t marker or the end. Example: "\th1 Name\tc2-3 Value" gives a "th1" cell
      // and a "tc2" cell with colspan 2.
      final Pattern pattern =
              compilePattern("\\\\((?:t[c|h]r?(\\d))(?:-(\\d))?)(.*?)(?=$|\\\\t)");
      final Matcher matcher = pattern.matcher(state.getTitle());
      final StringBuffer buffer = new StringBuffer(state.getTitle().length());
      while (matcher.find())
      {
         String style = matcher.group(1);
         int startCol = StringUtils.isNotEmpty(matcher.group(2)) ? StringUtils.toInt(matcher.group(2)) : 1;
         int endCol = StringUtils.isNotEmpty(matcher.group(3)) ? StringUtils.toInt(matcher.group(3)) : startCol;
         String text = matcher.group(4).trim();
         text = expandMacros(state.getEntry(), state.getParent(), text, content, state);
         text = expandVerseReferences(text, state);
         if (hasParsableReferences(state))
         {
            text = resolveReferencesSimple(text, content, state.getEntry(), state.getParent());
         }
         // Count the number of columns for the row
         final String columns;
         if (endCol > startCol)
         {
            columns = " colspan=\"" + (endCol - startCol + 1) + "\"";
            style = style.substring(0, style.indexOf('-'));
         }
         else
         {
            columns = "";
         }
         matcher.appendReplacement(buffer, Matcher.quoteReplacement("<td class=\"" + style + "\"" + columns + ">" + text + "</td>"));
      }
      matcher.appendTail(buffer);
      output.append(buffer);
      output.append("</tr>");
      output.append(Constants.LINE_BREAK);
      // Look ahead to see if the next line should also be a table entry
      final Ref textItem =
              index < textItems.size() - 1 ? (Ref)textItems.get(index + 1) : null;
      if (textItem == null || !textItem.getMarker().equals("tr"))
      {
         // Close off the table
         output.append("</table>").append(Constants.LINE_BREAK);
         hasIntro = false;
      }
      state.setActive(true);
      state.clearTitle();
   }

   /**
    * Add script functions responsible for the control of videos
    *
    * @param output The buffer to receive the output
    */
   private void writeVideoScript(StringBuilder output)
   {
      // Video playing script for the links appendVideoBlock writes. .m3u8 addresses play through
      // hls.js, or natively where the browser supports HLS; other online addresses go into an
      // iframe; files play in a video element.
      appendLine(output, "function playOnlineVideo(id, url) {");
      appendLine(output, "    var el = document.getElementById(id);");
      appendLine(output, "    var htmlVideo = \"\";");
      appendLine(output, "    if (url.includes(\".m3u8\")) {");
      appendLine(output, "        var videoId = \"video-\" + Date.now();");
      appendLine(output, "        htmlVideo = \"<video id='\" + videoId + \"' controls></video>\";");
      appendLine(output, "        el.innerHTML = htmlVideo;");
      appendLine(output, "        var video = document.getElementById(videoId);");
      appendLine(output, "        if (Hls.isSupported()) {");
      appendLine(output, "            var hls = new Hls();");
      appendLine(output, "            hls.loadSource(url);");
      appendLine(output, "            hls.attachMedia(video);");
      appendLine(output, "            hls.on(Hls.Events.MANIFEST_PARSED, function() { video.play(); });");
      appendLine(output, "        }");
      appendLine(output, "        else if (video.canPlayType(\"application/vnd.apple.mpegurl\")) {");
      appendLine(output, "            video.src = url;");
      appendLine(output, "            video.addEventListener(\"canplay\", function() { video.play(); });");
      appendLine(output, "        }");
      appendLine(output, "    } else {");
      appendLine(output, "        htmlVideo = \"<iframe src=\\\"\" + url + \"\\\" \" +");
      appendLine(output, "            \"frameborder=\\\"0\\\" \" +");
      appendLine(output, "            \"webkitallowfullscreen mozallowfullscreen allowfullscreen allow=\\\"autoplay\\\">\";");
      appendLine(output, "        el.innerHTML = htmlVideo;");
      appendLine(output, "    }");
      appendLine(output, "}");
      appendLine(output, "");
      appendLine(output, "function playVideoFile(id, filename) {");
      appendLine(output, "    var el = document.getElementById(id);");
      appendLine(output, "    var htmlVideo = \"<video controls autoplay>\";");
      appendLine(output, "    htmlVideo = htmlVideo + \"<source src=\\\"\" + filename + \"\\\" type=\\\"video/mp4\\\">\";");
      appendLine(output, "    htmlVideo = htmlVideo + \"</video>\";");
      appendLine(output, "    el.innerHTML = htmlVideo;");
      appendLine(output, "}");
      appendLine(output, "");
      appendLine(output, "function resetVideo(id, url) {");
      appendLine(output, "    var el = document.getElementById(id);");
      appendLine(output, "    el.innerHTML = \"\";");
      appendLine(output, "}");
   }

   /**
    * Render a cross-reference
    *
    * @param note    The cross reference
    * @param content The content to be operated on
    * @param entry   The book entry
    * @param state   The runtime state
    * @return The HTML for the cross reference text
    */
   private String renderCrossReference(CrossReference note, BookContent content,
                                       Book entry, ViewState state)
   {
      return (renderLink(note, content, entry, crossRefTagPattern(), "xt", state));
   }

   /**
    * Parse a list of style elements
    *
    * @param rule The style name to be used
    * @return An enumerated set with the elements found
    */
   private EnumSet parseStyleElements(String rule)
   {
      EnumSet result = EnumSet.noneOf(ItemKind.class);
      // See if there is a matching rule
      Rules entry = getCatalog().lookup(rule);
      // An unknown marker starting with "p_" counts as a paragraph.
      if (entry == null && rule.startsWith("p_"))
      {
         result.add(ItemKind.PARAGRAPH);
      }
      else
      {
         result = Rules.getKinds(entry);
      }
      return (result);
   }

   /**
    * Check position relative to item
    *
    * @param offset The position to be tested
    * @param subref The verse ranges to be matched
    * @param range  The chapter range to check
    * @return true if position is valid
    */
   private boolean checkPosition(InsertPosition offset, VerseRange subref, ChapterRequest range)
   {
      boolean okay = true;
      switch (offset)
      {
         case BEFORE:
         case AFTER:
            okay = subref.isRange(range.getVerses());
            break;

         case TOP:
         case BOTTOM:
            break;

         default:
            okay = false;
            break;
      }
      return (okay);
   }

   /**
    * Perform keyword substitution
    *
    * @param content   The content
    * @param book      The book
    * @param model     The owning model
    * @param style     The style for keywords
    * @param original  The original text
    * @param listener  The listener
    * @return The rendered text
    */
   private String applyKeywordHighlights(BookContent content, Book book,
                                         BookModel model, String style,
                                         String original,
                                         ReferenceList listener)
   {
      String result = original;
      // Unresolved names are taken in sorted order. Each name's keys are tried longest first, with
      // "." escaped, as the book part of a new reference pattern run over the text so far. The
      // listener is told when the last key of a name is tried.
      Collections.sort(listener.getUnresolved());
      listener.setActive(true);
      LengthComparator comparator = new LengthComparator();
      for (Iterator<String> iter = listener.getUnresolved().iterator(); iter.hasNext(); )
      {
         List list = book.lookupKeys(iter.next());
         // Longest keywords first
         Collections.sort(list, comparator);
         final Iterator iterator = list.iterator();
         for (int counter = 0; iterator.hasNext(); counter++)
         {
            String keyword = (String)iterator.next();
            keyword = keyword.replace(".", "\\.");
            String tester = keyword + "|\\w";
            final Pattern pattern = compileReferencePattern(tester, book);
            listener.setLast(counter == list.size() - 1);
            result = replaceMatches(pattern, result,
                    content, listener, book, model, style);
         }
      }
      return (result);
   }

   /**
    * Render a verse block
    *
    * @param index       The block index used in the class name
    * @param section     The chapter section being rendered
    * @param output      The buffer for the output
    * @param content     The content to be operated on
    * @param state       The runtime state
    */
   private void renderVerseBlock(int index, ChapterSection section,
                                 StringBuilder output, BookContent content,
                                 ViewState state)
   {
      final String classList = "verse-by-verse-verse verse-by-verse-" + index;
      final String label = state.getSubtitle();
      // The verse is mapped into the other book's versification before its page and items are
      // found.
      final ChapterRequest start = findBookmark(state.getParent(), state.getConfig(), section, label);
      // Render nothing for verse 1 when verse 2 starts at the same offset
      if (start != null && label != null && label.equals("1") && start.getOffset() == 0)
      {
         ChapterRequest other = findBookmark(state.getParent(), state.getConfig(), section, "2");
         if (other != null && other.getOffset() == 0)
         {
            return;
         }
      }
      EditSession page = section.getPage();
      if (start != null && start.getChapter() != page.getNumber())
      {
         page = section.getBookModel().findPage(start.getChapter());
         notifyListener(section.getBook(), section.getBookModel(), page);
      }
      final String limit = start != null ? start.getVerses() : label;
      VerseRange subref = null;
      if (VerseRange.isRangeText(limit))
      {
         subref = new VerseRange(limit);
      }
      openElement(output, classList);
      boolean seeking = section.getStartIndex() <= 0;
      int count = 0;
      for (int offset = section.getStartIndex(); offset < page.getItems().size(); offset++)
      {
         final Ref textItem = (Ref)page.getItems().get(offset);
         final String styleName = textItem.getMarker();
         AbstractCollection elements = Rules.getKinds(getCatalog().lookup(styleName));
         // Once the verse is found, keep taking items until the next verse starts
         boolean add = count != 0 && !textItem.isParagraphStart();
         if (!add && elements.contains(ItemKind.VERSE_NUMBER))
         {
            // Check the verse number
            String test = textItem.getNumber();
            if (test.equals(limit))
            {
               add = true;
            }
            else if (test.contains("-"))
            {
               VerseRange testRange = new VerseRange(test);
               if (subref == null)
               {
                  subref = new VerseRange(limit);
                  add = subref.covers(testRange);
               }
               else
               {
                  add = testRange.isWithin(subref);
               }
            }
            else if (subref != null)
            {
               add = new VerseRange(test).covers(subref);
            }
            seeking = false;
         }
         else if (limit != null && (limit.equals("0") || limit.equals("1")) && (seeking)
                 && ((elements.contains(ItemKind.PARAGRAPH) ||
                 styleName.equals("d"))))
         {
            // Also add the material before the first verse
            add = true;
         }
         if (add)
         {
            if ((!elements.contains(ItemKind.SECTION_HEADING) || styleName.equals("d")) &&
                    !elements.contains(ItemKind.BLANK_LINE))
            {
               // Start a new block for each paragraph, poetry line or list item
               if (elements.contains(ItemKind.PARAGRAPH) ||
                       elements.contains(ItemKind.POETRY) ||
                       elements.contains(ItemKind.LIST))
               {
                  output.append("</div><div class=\"").append(classList).append("\">");
               }
               // A verse item's text is written without its number. Empty text adds nothing.
               String text = elements.contains(ItemKind.VERSE_NUMBER) ? textItem.getVerseText() : textItem.getText();
               if ((StringUtils.isNotEmpty(text)))
               {
                  output.append(expandMacros(section.getBook(), section.getBookModel(), text, content, state));
               }
            }
            count++;
         }
         else if (count != 0)
         {
            // Reached the end of the verse
            section.markEnd(offset);
            break;
         }
      }
      closeElement(output);
   }

   /**
    * Render a footnote text
    *
    * @param note    The footnote
    * @param content The content being operated on
    * @param book    The book
    * @param state   The runtime state
    * @return The HTML for the footnote text
    */
   private String renderFootnoteText(Footnote note, BookContent content, Book book,
                                     ViewState state)
   {
      return (renderLink(note, content, book, getFormatPattern(), "ft", state));
   }

   /**
    * Render the start of a verse
    *
    * @param textItems     The list of line items
    * @param output        The buffer for the output
    * @param content       The content to be operated on
    * @param state         The runtime state
    * @param index         The index of the item
    * @param filterVerses  True to omit the verse number unless text follows it
    * @param abstractItem  The line item
    * @param notes         List of annotations
    * @param doFirstVerse  False to always output the verse number
    */
   private void renderVerse(RefBuilder textItems, StringBuilder output,
                            BookContent content,
                            ViewState state, int index, boolean filterVerses,
                            Ref abstractItem, BookmarkList notes, boolean doFirstVerse)
   {
      flushPendingBreak(output, state);
      finishVerseBlock(output, content, state);
      boolean inText = isFollowedByText(textItems, state.getTitle(),
              index);
      boolean showNumber = !filterVerses || inText;
      if (showNumber)
      {
         state.setSubtitle(abstractItem.getNumber());
         if (state.hasConfig() && state.getConfig().isUsingHighlights())
         {
            Phrase item = null;
            if (state.isLinked())
            {
               item = state.getPageLayout().findPhrase(state.getSubtitle());
            }
            state.setTextDirection(item != null ?
                    item.getLevel() : TextLevel.NONE);
            state.setDisplayText(item != null ?
                    item.getText() : "");
            state.setItemCount(0);
            if (state.getTextDirection() == TextLevel.VERSE_LEVEL)
            {
               state.setSelected(state.getPageLayout().isVerseLinked(state.getSubtitle(), ""));
            }
            else
            {
               state.setSelected(false);
            }
         }
         if (state.isCompact())
         {
            // <div class="block1" id="verseblock-5" >
            final String blockName = "block" + state.getColumnCount();
            output.append(Constants.LINE_BREAK)
                    .append("<div class=\"")
                    .append(blockName).append("\" id=\"verseblock-")
                    .append(state.getSubtitle())
                    .append("\" >");
         }
         else if (state.isExpanded())
         {
            openElement(output, "verse-block");
         }
         else if (state.isEnabled())
         {
            output.append(" ");
         }

         switch (outputFormat)
         {
            case EPUB:
            case HTML:
               String norm =
                       StringUtils.normalize(state.getSubtitle());
               output.append("<a id=\"").append("v").append(norm).append("\"></a>");
               break;
            default:
               break;
         }
         state.setLocked(true);
      }
      if (state.hasContent())
      {
         output.append(state.getContent());
         state.clearContent();
         state.setEnabled(true);
      }
      appendSections(InsertPosition.BEFORE, output, content, state);
      if (state.getLocator() == Locator.DROP_CAP)
      {
         if (state.hasLanguage())
         {
            appendDropCap(output, state);
            state.setLanguageCode("");
            state.setActive(false);
         }
      }
      // Write the verse content
      if (showNumber)
      {
         String reference = state.getSubtitle();
         Bookmark anchor = notes.find(reference);
         bookmarkList = notes.getBookmarks(reference);
         state.setSectionId(reference);
         annotationList= notes.getNotes(reference);
         if (state.getTextDirection() == TextLevel.PHRASE_LEVEL)
         {
            openBlock(output, Phrase.phraseFor(reference, finishNote(state)),
                    anchor, state);
         }
         else
         {
            openBlock(output, reference, anchor, state);
         }
         state.setCounter(0);
         final String verse;
         String title = abstractItem.getVerseText();
         int closeTag;
         // A "\vp ... \vp*" prefix gives the verse number to display
         if (title.startsWith("\\vp") &&
                 (closeTag = title.indexOf("\\vp*")) > 0)
         {
            verse = title.substring(4, closeTag).trim();
            title = title.substring(closeTag + 4).trim();
         }
         else
         {
            verse = reference;
         }
         state.setTitle(title);
         if (!reference.equals("1") || state.isShowDetail() ||
                 state.getLocator() != Locator.DROP_CAP || !doFirstVerse)
         {
            // Output verse number if not a drop cap
            appendVerseNumber(verse, output, state);
         }
      }
   }

   private boolean crossRefsEnabled;
   private boolean redLettersEnabled;
   private boolean explanatoryTextBox;
   private NoteStyle footnoteStyle;
   private String footnoteCallerSymbol;
   private String crossRefCallerSymbol;
   private String extraMaterial;
   private boolean hasScriptureLinks;
   private boolean showIllustrations = false;
   private boolean zoomIllustrations = false;

   private void appendNavigationBlock(StringBuilder builder, BookModel model, EditSession page, String suffix) {
      appendNavigationHtml(builder, model, page, suffix, this.getPreviousBookLink(), this.getPreviousChapterLink(),
            this.getNextBookLink(), this.getNextChapterLink());
   }

   private String renderLink(Annotation annotation, BookContent content, Book book, Pattern pattern, String fallbackTag, ViewState state) {
      String text = annotation.getText();
      Matcher matcher = pattern.matcher(text);
      StringBuffer sb = new StringBuffer(text.length());
      this.hasScriptureLinks = false;
      Book prevModule = this.currentModule;
      this.currentModule = book;
      loadSettings(book, null);
      sb.append(openDiv("footnote-p"));
      String prefix = "";
      while (matcher.find()) {
         String tag = matcher.group(1);
         String content2 = matcher.group(2);
         if (tag.endsWith("*")) {
            tag = fallbackTag;
         } else {
            if (content2.startsWith(" ") || content2.startsWith("\u00A0")) {
               content2 = content2.substring(1);
            }
            if (tag.equals("xt") || tag.equals("+xt")) {
               String linkText = "\\xt " + content2 + "\\xt*";
               Matcher linkMatcher = getLinkPattern().matcher(linkText);
               StringBuffer sb2 = new StringBuffer(content2.length());
               while (linkMatcher.find()) {
                  String refText = linkMatcher.group(2);
                  String container = linkMatcher.group(3);
                  String href = new Attributes(container, "link-href").get("link-href");
                  String linkRef = StringUtils.isNotEmpty(href) ? href : refText;
                  String originalhref = StringUtils.isNotEmpty(href) ? refText : null;
                  String savedCV = this.chapterVerseSeparator;
                  String savedV = this.verseRangeSeparator;
                  // Explicit link targets are always written with the default separators
                  if (StringUtils.isNotEmpty(href)) {
                     setVerseSeparator(":");
                     setVerseRangeSeparator("-");
                  }
                  String resolved = resolveLinks(linkRef, content, book, annotation.getBook(), originalhref);
                  linkMatcher.appendReplacement(sb2, Matcher.quoteReplacement(resolved));
                  if (StringUtils.isNotEmpty(href)) {
                     setVerseSeparator(savedCV);
                     setVerseRangeSeparator(savedV);
                  }
               }
               linkMatcher.appendTail(sb2);
               content2 = sb2.toString();
               this.hasScriptureLinks = true;
            } else {
               content2 = expandMacros(book, this.currentModel, content2, content, state);
            }
         }
         String result = tag.equals("fp")
            ? closeDiv() + openDiv("footnote-p") + span(prefix, content2)
            : span(tag, content2);
         matcher.appendReplacement(sb, Matcher.quoteReplacement(result));
         if (!tag.equals("fp")) {
            prefix = tag;
         }
      }
      matcher.appendTail(sb);
      StringBuffer result = sb.append(closeDiv());
      this.currentModule = prevModule;
      return result.toString();
   }

   // Maps the reference through the source book's scheme and then into the section's book.
   private ChapterRequest findBookmark(BookModel model, EditSession page, ChapterSection section, String verse) {
      String name = model.getLabel();
      int chapter = page.getNumber();
      ChapterRequest candidate = new ChapterRequest(name, chapter, verse);
      ChapterRequest mapped = model.hasPronunciation() ? model.getPronunciation().toDefault(candidate) : null;
      ChapterRequest source = mapped != null ? mapped : candidate;
      return section.getBookModel().hasPronunciation() ? section.getBookModel().getPronunciation().fromDefault(source) : mapped;
   }

   private void appendVideo(StringBuilder builder, BookContent content, ViewState state) {
      flushPendingParagraph(builder, state);
      this.appendMedia(builder, content, state);
      state.setShowDetail(true);
      state.clearTitle();
   }

   public static void appendNavigationHtml(
        StringBuilder builder,
        BookModel model,
        EditSession page,
        String suffix,
        String prevBookHref,
        String prevChapterHref,
        String nextBookHref,
        String nextChapterHref
    ) {
        String bookName = model.getPrefix();
        boolean hasBookLinks = StringUtils.isNotEmpty(prevBookHref) || StringUtils.isNotEmpty(nextBookHref);
        boolean hasChapterLinks = StringUtils.isNotEmpty(prevChapterHref) || StringUtils.isNotEmpty(nextChapterHref);
        builder.append("<div class=\"");
        builder.append(suffix);
        builder.append("\">");
        builder.append(Constants.NEWLINE);
        if (hasBookLinks) {
            builder.append("  ");
            Constants.appendWrapped(
                builder,
                "button",
                "<a href='" + prevBookHref + "' title='" + Constants.translate("Navigation_Previous_Book") + "'>&nbsp;&lt;&lt;&nbsp;</a>"
            );
            builder.append(Constants.NEWLINE);
        }
        if (hasChapterLinks) {
            builder.append("  ");
            Constants.appendWrapped(
                builder,
                "button",
                "<a href='" + prevChapterHref + "' title='" + Constants.translate("Navigation_Previous_Chapter") + "'>&nbsp;&nbsp;&lt;&nbsp;&nbsp;</a>"
            );
            builder.append(Constants.NEWLINE);
        }
        builder.append("  ");
        String bookDisplay = "&nbsp;&nbsp;" + bookName + "&nbsp;&nbsp;";
        if (hasBookLinks) {
            builder.append("<span id=\"book-selector\"><a href=\"#\" onclick=\"toggleBookMenu(); return false;\">");
            builder.append(bookDisplay);
            builder.append("</a></span>");
        } else {
            builder.append("<span id=\"book-selector\">");
            builder.append(bookDisplay);
            builder.append("</span>");
        }
        builder.append(Constants.NEWLINE);
        if (page != null) {
            String chapterDisplay = "&nbsp;&nbsp;" + (page.isIntroduction() ? "i" : page.getLabel()) + "&nbsp;&nbsp;";
            if (hasChapterLinks) {
                builder.append("<span id=\"chapter-selector\"><a href=\"#\" onclick=\"toggleChapterMenu(chapters, hasIntro, baseRef); return false;\">");
                builder.append(chapterDisplay);
                builder.append("</a></span>");
            } else {
                builder.append("<span id=\"chapter-selector\">");
                builder.append(chapterDisplay);
                builder.append("</span>");
            }
            builder.append(Constants.NEWLINE);
        }
        if (hasChapterLinks) {
            builder.append("  ");
            Constants.appendWrapped(
                builder,
                "button",
                "<a href='" + nextChapterHref + "' title='" + Constants.translate("Navigation_Next_Chapter") + "'>&nbsp;&nbsp;&gt;&nbsp;&nbsp;</a>"
            );
            builder.append(Constants.NEWLINE);
        }
        if (hasBookLinks) {
            builder.append("  ");
            Constants.appendWrapped(
                builder,
                "button",
                "<a href='" + nextBookHref + "' title='" + Constants.translate("Navigation_Next_Book") + "'>&nbsp;&gt;&gt;&nbsp;</a>"
            );
            builder.append(Constants.NEWLINE);
        }
        builder.append("</div>");
        builder.append(Constants.NEWLINE);
    }

   public static String formatVerseNumber(Book book, BookModel prop, int number) {
      return book.formatNumber(prop, String.format(Locale.US, "%d", Integer.valueOf(number)));
   }

   private int getHeadingLevel() {
      int main = 3;
      return main;
   }

   private boolean isImageFile(String src) {
      String byFilePath = StringUtils.getExtension(src);
      byFilePath = byFilePath.equalsIgnoreCase("png")
         || byFilePath.equalsIgnoreCase("jpg")
         || byFilePath.equalsIgnoreCase("jpeg") ? "true" : "false";
      return Boolean.parseBoolean(byFilePath);
   }

   private void loadSettings(Book module, BookModel chapterTokens) {
      if (module != null) {
         AppConfig settings = module.getConfig();
         this.linksEnabled = settings.getBoolean("show-scripture-refs");
         setVerseSeparator(settings.getString("ref-chapter-verse-separator", ":"));
         setVerseRangeSeparator(settings.getString("ref-verse-range-separator", "-"));
         this.chapterRangeSeparator = settings.getString("ref-chapter-range-separator", "\u2014");
         this.linkBase = settings.getString("ref-verse-list-separator", ",");
         this.extraMaterial = settings.getString("ref-extra-material", "");
         this.bookNamesPattern = this.extraMaterial;
         this.footnotesEnabled = settings.getBoolean("show-footnotes");
         this.footnoteStyle = module.getFootnoteStyle();
         NoteStyle defaultStyle = NoteStyle.DEFAULT;
         this.footnoteCallerSymbol = settings.getString("footnote-caller-symbol", defaultStyle.getSymbol());
         this.crossRefsEnabled = settings.getBoolean("show-cross-refs");
         this.crossRefSymbolStyle = module.getCrossRefStyle();
         this.crossRefCallerSymbol = settings.getString("crossref-caller-symbol", defaultStyle.getSymbol());
         this.explanatoryTextBox = settings.getBoolean("study-bible-explanatory-text-box");
         this.mathEnabled = settings.getBoolean("study-bible-explanatory-text-collapsible");
         if (StringUtils.isNotEmpty(this.extraMaterial)) {
            sortLongestFirst();
            escapeRegexChars();
         }
         this.showVerseNumbers = isShowVerseNumbers(chapterTokens);
      }
      setQuoteMarks(module);
   }

   private void appendWebAppHeader(StringBuilder builder) {
      this.appendLine(builder, "");
      this.appendLine(builder, "<link rel=\"manifest\" href=\"./manifest.webmanifest\" />");
      this.appendLine(builder, "<link rel=\"apple-touch-icon\" href=\"./icons/apple-touch-icon.png\" />");
      this.appendLine(builder, "");
   }

   private String formatSeconds(int milliseconds) {
      double seconds = (double)milliseconds / 1000.0;
      return this.df.format(seconds).replace(',', '.');
   }

   private String verseSpacer() {
      return span("vsp", nbsp);
   }

   // True when a verse marker or the end of the list comes before any text.
   private boolean isLastInSection(RefBuilder list, int index) {
      while (true) {
         Ref ref = (Ref)list.get(index);
         if (index >= list.size() || ref.getMarker().equals("v")) {
            return true;
         }

         if (ref.isText()) {
            return false;
         }

         index++;
         if (index >= list.size()) {
            return true;
         }
      }
   }

   private void readDisplayFlags() {
      this.chapterNumbersEnabled = this.hasSetting("show-chapter-numbers");
      this.showIllustrations = this.hasSetting("show-illustrations");
      this.zoomIllustrations = this.hasSetting("zoom-illustrations");
      this.redLettersEnabled = this.hasSetting("wj-enabled") && this.hasSetting("show-red-letters");
      this.showGlossaryWords = this.hasSetting("show-glossary-words");
      this.compact = this.bookStore.getExport().getTarget().isPlain() ? false : true;
   }

   private void appendStyles(Book bb, BookModel dc) {
      this.writeLine("<style type=\"text/css\">");
      this.appendNodeContents(this.output, bb, dc);
      this.writeLine("</style>");
   }

   public static String stripTildes(String string) {
      return string.replace('~', ' ');
   }

   private static boolean hasParsableReferences(ViewState state) {
      boolean result = state.hasEntry();
      if (result) {
         result = false;
         if (state.isIntroduction() && state.getEntry().getConfig().getBoolean("ref-parse-introductions")) {
            result = true;
         }

         if ((!state.hasConfig() || state.getParent().isGlossaryBook()) && state.getEntry().getConfig().getBoolean("ref-parse-glossary")) {
            result = true;
         }
      }

      return result;
   }

   // Removes trailing section headings and empty items from the end of the list.
   private void trimTrailingHeadings(RefBuilder list) {
      if (!list.isEmpty()) {
         int index = list.size();

         while (true) {
            index--;
            Ref ref = (Ref)list.get(index);
            AbstractCollection kinds = Rules.getKinds(this.getCatalog().lookup(ref.getMarker()));
            if (!kinds.contains(ItemKind.SECTION_HEADING) && ref.isText()) {
               return;
            }

            list.remove(list.size() - 1);
            if (list.isEmpty()) {
               return;
            }

            index = list.size();
         }
      }
   }

   private void appendTopToolbar(StringBuilder builder, BookModel model, EditSession page) {
      if (this.isInlineMode()) {
         builder.append("<div id=\"book-menu\"></div>");
         builder.append(Constants.NEWLINE);
         builder.append("<div id=\"chapter-menu\"></div>");
         builder.append(Constants.NEWLINE);
         builder.append(Constants.NEWLINE);
         builder.append("<div id=\"toolbar-top\">");
         builder.append(Constants.NEWLINE);
         this.appendNavigationBlock(builder, model, page, "navigation-top");
         builder.append("</div>");
         builder.append(Constants.NEWLINE);
         builder.append(Constants.NEWLINE);
      }
   }

   private String fixTypography(String text0, BookContent textInputData, ViewState state) {
      if (text0.contains("[")) {
         text0 = this.renderWithIndex(text0, "text", textInputData);
      }

      if (text0.contains("\\fig")) {
         text0 = this.expandFigures(text0, textInputData, state);
      }

      if (text0.contains("\\")) {
         text0 = this.applyInlineFormats(text0);
      }

      if (text0.contains("~")) {
         text0 = text0.replaceAll("~", nbsp);
      }

      if (text0.contains("\u00A0")) {
         text0 = text0.replaceAll("\u00A0", nbsp);
      }

      if (this.compact && text0.contains("\u200B")) {
         text0 = text0.replaceAll("\u200B", "<wbr>");
      }

      if (text0.contains("\u00AB ")) {
         text0 = text0.replaceAll("\u00AB ", "\u00AB" + nbsp);
      }

      if (text0.contains(" \u00BB")) {
         text0 = text0.replaceAll(" \u00BB", nbsp + "\u00BB");
      }

      if (text0.contains(" ?")) {
         text0 = text0.replaceAll(" \\?", nbsp + "?");
      }

      if (text0.contains(" !")) {
         text0 = text0.replaceAll(" !", nbsp + "!");
      }

      if (text0.contains("//")) {
         text0 = this.stripSlashSeparators(text0);
      }

      if (text0.contains("\\zbr")) {
         text0 = this.replaceLineBreaks(text0);
      }

      return text0;
   }

   private boolean isIgnoredChar(char char0, String extraChars) {
      boolean ignored = false;
      if (this.audioPhraseEndChars != null) {
         ignored = StringUtils.isNotEmpty(extraChars)
            ? (this.audioPhraseEndChars + extraChars).indexOf(char0) >= 0
            : this.audioPhraseEndChars.indexOf(char0) >= 0;
      }

      return ignored;
   }

   private void appendVerseByVerse(StringBuilder builder, BookContent content, ViewState pageContext) {
      if (this.footers != null && this.footers.length > 0) {
         this.openElement(builder, "verse-by-verse-block");
         int index = 1;

         for (ChapterSection section : this.footers) {
            if (section != null && section.hasPage()) {
               this.renderVerseBlock(index, section, builder, content, pageContext);
            }

            index++;
         }

         this.closeElement(builder);
      }
   }

   private String audioPath(BookModel model, EditSession prop) {
      String string = "";
      AudioInfo audio = model.getCurrentChapter(prop);
      if (audio != null && audio.hasAudio()) {
         MediaFile mediaFile = audio.hasFileList() ? (MediaFile)audio.getAudioFiles().get(0) : audio.getAudioFile();
         string = mediaFile.getFileName();
         AppConfig settings = this.book.getContext().getAppConfig();
         if (settings.getString("export-html-audio-path-type").equals("path")) {
            string = settings.getString("export-html-audio-path") + "/" + StringUtils.getFileName(string);
         } else {
            boolean hasSeparator = string.contains("\\") || string.contains("/");
            if (!hasSeparator && StringUtils.isNotEmpty(this.getAudioFolder())) {
               string = this.getAudioFolder() + "/" + string;
            }

            string = "file://" + string.replace('\\', '/');
         }
      }

      return string;
   }

   private boolean isCurrentBookmark(Book module, BookModel book, EditSession chapterCursor, Insertion link) {
      boolean matches = false;
      if (link.isReference()) {
         ChapterRequest bookmark;
         if (link.hasParsed()) {
            bookmark = (ChapterRequest)link.getParsed();
         } else {
            bookmark = new ChapterRequest(link.getTarget());
            link.setParsed(bookmark);
         }

         boolean sameModule = !bookmark.hasCollectionId() || bookmark.getCollectionId().equals(module.getId());
         if (sameModule && bookmark.getBookId().equals(book.getLabel()) && bookmark.getChapter() == chapterCursor.getNumber()) {
            matches = true;
         }
      }

      return matches;
   }

   private String resolveImageSources(Book entry, BookModel parent, String html) {
      StringBuffer sb = new StringBuffer(html.length());
      Pattern srcPattern = compilePattern("(?:src|SRC)=[\"\'](.*?)[\"\']");
      Matcher srcMatcher = srcPattern.matcher(html);
      while (srcMatcher.find()) {
         String srcValue = srcMatcher.group(1);
         String extension = StringUtils.getExtension(srcValue);
         String replacement;
         if (extension.equalsIgnoreCase("png") || extension.equalsIgnoreCase("jpg")
               || extension.equalsIgnoreCase("jpeg") || extension.equalsIgnoreCase("gif")) {
            srcValue = StringUtils.getFileName(srcValue);
            srcValue = this.resolveImagePath(srcValue, entry, parent);
            replacement = "src=\"" + srcValue + "\"";
         } else {
            replacement = srcMatcher.group(0);
         }
         srcMatcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
      }
      srcMatcher.appendTail(sb);
      return sb.toString();
   }

   private void appendVerseNumber(String label, StringBuilder html, ViewState pageContext) {
      if (this.showVerseNumbers) {
         boolean addlink = false;
         boolean isAyah = false;
         Book entry = pageContext.getEntry();
         BookModel parent = pageContext.getParent();
         String verseNo = entry.formatNumber(parent, label);
         String tag = "v";
         TextConfig textstyle = entry.getTextConfig();
         boolean extendedref = verseNo.contains("-");
         if (textstyle.getStyle() == TextStyle.END_OF_AYAH) {
            isAyah = true;
            verseNo = "&#x200f;&#x06dd;" + verseNo;
            if (extendedref) {
               verseNo = verseNo.replace(
                  "-",
                  verseNo.contains("&#x200f;-") ? "-&#x06dd;" : "&#x200f;-&#x06dd;"
               );
            }
         } else if (textstyle.isRightToLeft() && textstyle.getAlignment() == Alignment.DEFAULT) {
            verseNo = "&#x200f;" + verseNo;
            if (extendedref && !verseNo.contains("&#x200f;-")) {
               verseNo = verseNo.replace("-", "&#x200f;-");
            }
         }
         if (outputFormat == OutputFormat.APP) {
            addlink = true;
         }
         if (addlink) {
            html.append("<a href=\"V-");
            html.append(label);
            html.append("\" class=\"");
            html.append("verse-link");
            html.append("\">");
         }
         if (isAyah) {
            tag += " ayah";
         }
         html.append(span(tag, verseNo));
         if (addlink) {
            html.append("</a>");
         }
         String verseSpacer = this.verseSpacer();
         html.append(verseSpacer);
      }
   }

   private void resetCounter() {
      counter = 0;
   }

   private void appendMedia(StringBuilder builder, BookContent content, ViewState state) {
      String mediaName = state.getTitle().trim();

      VideoItem videoItem = this.book.getItems().find(mediaName);
      if (videoItem != null) {
         this.appendVideoBlock(builder, videoItem, content, state);
      } else {
         mediaName = VideoItem.buildUrl(mediaName, false, this.book.getSession().getAppConfig());
         builder.append(Constants.NEWLINE);
         builder.append(Constants.NEWLINE);
         builder.append(openDiv("video-block"));
         builder.append(openDiv("video-container video-16-9"));
         builder.append(Constants.NEWLINE);
         builder.append("  <iframe width=\"420\" src=\"");
         builder.append(mediaName);
         builder.append("\" ");
         builder.append("frameborder=\"0\" webkitallowfullscreen mozallowfullscreen allowfullscreen>");
         builder.append("</iframe>");
         builder.append(Constants.NEWLINE);
         builder.append(closeDiv());
         builder.append(closeDiv());
         builder.append(Constants.NEWLINE);
      }
   }

   private String renderChapter(Book book, BookModel model, EditSession page) {
      OutputFormat format = outputFormat;
      boolean isHtml = (format == OutputFormat.HTML);
      boolean isEpub = (format == OutputFormat.EPUB);
      StringBuilder sb = new StringBuilder();
      sb.setLength(0);
      loadAudioPhraseEnds(book, model);
      BookContent bookContent = page.getNotes();
      bookContent.reset();
      String cssClass = cssClassFor(model);
      String dir = bookStore.getTextOptions().findRule("body").getProperty("direction");
      String textDir = " dir=\"" + dir + "\"";
      String langAttr = langAttribute(book, model);
      sb.append("<body class=\"").append(cssClass).append("\"")
          .append(textDir).append(langAttr).append(">");
      sb.append(Constants.NEWLINE);
      sb.append(Constants.NEWLINE);
      if (isHtml) {
         appendTopToolbar(sb, model, page);
         sb.append("<div id=\"content\">");
         sb.append(Constants.NEWLINE);
      }
      if ((isHtml || isEpub) && model.isPictureStory() && page.hasImage()) {
         String coverHref = page.getImage();
         coverHref = resolveImagePath(coverHref, book, model);
         sb.append("<img src=\"").append(coverHref).append("\" />");
         sb.append(Constants.NEWLINE);
      }
      closeNotes(page.getNotes());
      if (page.getNumber() <= 1) {
         ViewState state = new ViewState();
         appendAttributeSpans(book, model, sb, page.getNotes(), state);
      }
      if (page.isIntroduction()) {
         appendContent(book, model, sb);
      } else {
         appendProperties(book, model, page, sb);
      }
      if (isFootnotesEnabled()) {
         appendNotes(book, page, sb);
      }
      appendFooters(book, model, sb);
      sb.append(Constants.NEWLINE);
      if (isHtml) {
         sb.append("</div>");
         sb.append(Constants.NEWLINE);
         appendBottomToolbar(sb, model, page);
      }
      // The selection script is added to pages with selectable verses.
      boolean requireTable = hasOpenTable();
      if (requireTable) {
         openScript(sb);
         writeSelectionScript(sb);
         closeScript(sb);
      }
      appendPageEnd(sb);
      sb.append("</body>");
      return sb.toString();
   }

   private String finishNote(ViewState pageInfo) {
      String output = PageTimer.format(pageInfo.getItemCount());
      pageInfo.incrementItemCount();
      return output;
   }

   private boolean isInSelectedBooks(ChapterRequest clipBookmark) {
      if (this.getReferences() != null) {
         Iterator iterator = this.getReferences().iterator();
         while (iterator.hasNext()) {
            BookModel m = (BookModel)iterator.next();
            if (m.getLabel().equals(clipBookmark.getBookId())) {
               return true;
            }
         }
      }
      return false;
   }




    // Book-related members.
    private BookContent footnoteIndex;

    private Pattern formatPattern = null; // Regex pattern for references in text.

    // Footnotes.


    // Other flags.


    private String linkBase; // Separates references in a list.



    private boolean isPopupMode() {
        return hasPreviewImage;
    }

    private boolean isInlineMode() {
        return bookmarksOpen;
    }

    private String playIconSource() {
        switch (outputFormat) {
            case APP:
                return "video_play_01.png";
            case HTML:
                return imagePath("video_play_01.png");
        }
        return "video_play_01.png";
    }

    private String closeIconName() {
        return book.getSession().isDarkTheme() ? "ic_close_white_18.png" : "ic_close_black_18.png";
    }

    private String noteIconName() {
        return book.getSession().isDarkTheme() ? "ic_note_24_white.png" : "ic_note_24_black.png";
    }

    private String buildPopupBody(final Book module, final ChapterRequest ref, final BookContent whichbook) {

        StringBuilder content = new StringBuilder();
        content.setLength(0);
        closeNotes(whichbook);

        BookModel mod = module.findBookModel(ref.getBookId());
        Page page = (mod != null) ? mod.findPage(ref.getChapter()) : null;

        final RefBuilder verses = new RefBuilder(); // To hold highlighted verse elements.
        if (page != null) {
            if (ref.spansChapters()) {
                int paraFromVerseId = StringUtils.toInt(page.getVerseRange());

                highlightRange(page, verses, ref.getFromVerse(), paraFromVerseId);

                Page txt2 = page;
                boolean done = false;
                int temp = 1;
                while (!done && temp < getHeadingLevel()) {
                    Page txt3 = mod.getNextPage(txt2);
                    if (txt3 != null) {
                        if (txt3.getNumber() == ref.getEndChapter()) {
                            highlightRange(txt3, verses, 0, ref.getEndVerse());
                            done = true;
                        } else {
                            highlightRange(txt3, verses, 0, 0);
                        }
                        temp++;
                        txt2 = txt3;
                    } else {
                        break;
                    }
                }
            } else {
                int paraFromVerseId = ref.getEndVerse();
                if (paraFromVerseId <= 0) // Highlight only one verse?
                    paraFromVerseId = ref.getFromVerse();

                highlightRange(page, verses, ref.getFromVerse(), paraFromVerseId);
            }

            trimTrailingHeadings(verses);
        }

        content.append("<body class=\"");
        content.append("scrpopup");
        content.append("\">");

        if (isPrintMode()) {
            int at = whichbook.getReferences().add(ref);
            write(divStartWithId("icon-launch " + floatClass(), null));
            String iml = "<img src=\"" + getLaunchIconName() + "\" />";
            write("<a href=\"L-" + at + "\">" + iml + "</a>");
            write(closeDiv());
        }

        // Write the reference.
        content.append(div("ref", null, span("ref", book.formatReference(module, ref))));

        loadAudioPhraseEnds(module, mod);

        // Write the main text.
        if (!verses.isEmpty())
            renderChapter(verses, module, mod, page, content, whichbook);

        return content.append("</body>").toString();
    }

    private void appendStudyBibleHeader(final StringBuilder sb, final ViewState state, String text, boolean idBtn) {
        if (!state.isLinked()) {
            sb.append(Constants.NEW_LINE);
            sb.append(Constants.NEW_LINE);
            sb.append("<div class=\"study-bible-block\">");
            if (idBtn) {
                sb.append("<button class=\"collapsible-button study-bible-heading\">");
                sb.append(text);
                sb.append("</button>");
                sb.append("<div class=\"collapsible-element\">");
            }
            sb.append(Constants.NEW_LINE);
            sb.append("<div class=\"study-bible-content\">");
            state.setLinked(true);
        }
    }

    private void appendVideoBlock(StringBuilder sb, VideoItem item, BookContent whichBook, ViewState state) {
        if (item != null) {
            int at = whichBook.getVideoIndex(item);
            String videoTag = "VIDEO" + at;
            String videoId = " id=\"" + videoTag + "\"";
            String videoLink = resolveLinkUrl(item);
            String videoImage = " style=\"background-image:url('" + videoLink + "');\"";
            String btnPlay = playIconSource();
            String videoType = "video-container";

            sb.append(Constants.NEW_LINE);
            sb.append(Constants.NEW_LINE);
            sb.append(openDiv("video-block"));
            sb.append(Constants.NEW_LINE);
            switch (item.getType()) {
                case NONE:
                    videoType = videoType + " video-16-9";
                    break;
                case MP4:
                case VIMEO:
                case YOUTUBE:
                case GOSPEL_FILM:
                case DAILY_MOTION:
                case HLS_PLAYLIST:
                case OTHER:
                    videoType = videoType + " video-" + item.getType().getId() + " video-16-9";
                    break;
                case JESUS:
                    videoType = videoType + (isCalcSupported() ? " video-jesus" : " video-jesus-no-calc");
                    break;
            }
            videoType = " class=\"" + videoType + "\"";

            sb.append("<div" + videoType + videoId + videoImage + ">");
            sb.append(Constants.NEW_LINE);

            String href;
            if (useVideoLinks()) {
                href = "VIDEO-" + at;
                href = "href=\"" + href + "\"";
                sb.append("<a " + href + "><img src=\"" + btnPlay + "\"/></a>");
                sb.append(Constants.NEW_LINE);
            } else if (item.hasUrl()) {

                if (item.isVideoFile()) {
                    href = jsStringContent(item.getUrl());
                    href = "href=\"#\" onClick=\"playVideoFile('" + videoTag + "', '" + href + "'); " + "return false;\"";
                } else {
                    href = VideoItem.buildOnlineUrl(item.getUrl(), true, book.getSession().getAppConfig());
                    href = jsStringContent(href);
                    href = "href=\"#\" onClick=\"playOnlineVideo('" + videoTag + "', '" + href + "'); " + "return false;\"";
                }

                sb.append("<a " + href + "><img src=\"" + btnPlay + "\"/></a>");
                sb.append(Constants.NEW_LINE);
            } else if (item.hasFilename()) {
                href = jsStringContent("video/" + item.getFilename());
                href = "href=\"#\" onClick=\"playVideoFile('" + videoTag + "', '" + href + "');" + " return false;\"";

                sb.append("<a " + href + "><img src=\"" + btnPlay + "\"/></a>");
                sb.append(Constants.NEW_LINE);
            }
            sb.append(closeDiv());
            sb.append(Constants.NEW_LINE);

            if (item.hasTitle() && hasSetting("video-show-titles")) {
                sb.append(openDiv("video-title"));
                sb.append(span("video-title", item.getTitle()));
                sb.append(closeDiv());
                sb.append(Constants.NEW_LINE);
            }

            sb.append(closeDiv());
            sb.append(Constants.NEW_LINE);
        }
    }

    private static String jsStringContent(final String s) {
        // Text for a single-quoted JavaScript string inside a double-quoted HTML attribute.
        if (s == null)
            return "";
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\':
                    out.append("\\\\");
                    break;
                case '\'':
                case '"':
                case '<':
                case '>':
                case '&':
                case '\n':
                case '\r':
                case '\u2028':
                case '\u2029':
                    out.append(String.format("\\u%04x", (int) c));
                    break;
                default:
                    out.append(c);
            }
        }
        return out.toString();
    }

    private boolean hasInsertions(final BookModel chapterInfo) {
        ImageMode pvm = ImageMode.fromValue(resolveMessage("display-videos-in-bible-text", ImageMode.NORMAL.getValue()));

        return !BookModel.isSpecialScriptModel(chapterInfo) || pvm != ImageMode.HIDDEN;
    }

    private boolean isVisible(final ChapterRequest ref, final Book currentModule) {
        boolean ok = ref.hasBookId() ? book.hasBookCode(ref.getBookId()) : true;
        if (ok && ref.hasBookId()) {
            Book tempModule = (ref.hasBookId()) ? book.findBook(ref.getBookId()) : this.currentModule;
            ok = (tempModule != null) ? tempModule.hasBookModel(ref.getBookId()) : false;
        }
        return ok;
    }

    private boolean isShowVerseNumbers(final BookModel chapterInfo) {
        // Enable or disable verse numbers.
        boolean sv = hasSetting("show-verse-numbers");
        if (chapterInfo != null)
            sv = StringUtils.toBoolean(chapterInfo.getPreferences().getString("show-verse-numbers"), sv);

        return sv;
    }

    private boolean isShowChapterNumbers(final BookModel chapterInfo) {
        // Flag to enable or disable chapter numbers in the layout.
        boolean sc = chapterNumbersEnabled;
        if (chapterInfo != null)
            sc = StringUtils.toBoolean(chapterInfo.getPreferences().getString("show-chapter-numbers"), sc);

        return sc;
    }

    private Locator chapterNumberFormat(final BookModel chapterInfo) {
        // The style of chapter number to use.
        Locator result = bookStore.getChapterNumberFormat();
        if (chapterInfo != null) {
            String numFormat = chapterInfo.getPreferences().getString("chapter-number-format");
            if (StringUtils.isNotEmpty(numFormat))
                result = Locator.fromString(numFormat);
        }
        return result;
    }

    private int computeScaledWidth(final Book currentModule, final BookModel chapterInfo) {
        // Determine scaled width.
        int baseWidth = book.getFirstBook().getTextConfig().getFontSize();

        int curWidth = currentModule.getTextConfig().getFontSize();
        if (chapterInfo != null && !chapterInfo.getPageSettings().isInherited())
            curWidth = chapterInfo.getPageSettings().getFontSize();

        double scale = (double) curWidth / baseWidth;
        int result = (int) (bookStore.getBaseSize() * scale);
        return result;
    }

    private boolean matchesNumeric(final String txt) {
        if (footnotePattern == null) {
            footnotePattern = TagUtils.getPattern();
        }

        Matcher m = footnotePattern.matcher(txt);
        return m.matches();
    }

    /**
     * @return The link target for the reference, or an empty string if there is none.
     */
    private String linkFor(final Book currentModule, final ChapterRequest ref, final BookContent whichbook) {
        String href = "";
        switch (outputFormat) {
            case HTML:
                href = buildFileName(currentModule, ref);
                break;

            case EPUB:
                if (isInSelectedBooks(ref))
                    href = buildTargetHref(currentModule, ref);
                break;

            case APP:
                if (whichbook != null) {
                    int at = whichbook.getReferences().add(ref);
                    href = "R-" + at;
                }
                break;
        }
        return href;
    }

    private String formatChapterRange(final String val, final BookContent whichbook, final ReferenceList state,
                                             final Book module, final String schemaOut, final String book, final String btl, final String btb,
                                             final String te, final String matchText) {
        // Links each chapter or chapter range in the matched text.
        String result = "";
        boolean isFirst = true;
        int count = 0;
        int index = 0;

        Matcher m = chapterPattern().matcher(matchText);
        while (m.find())
            count++;

        m.reset();
        while (m.find()) {
            String schemaIn = m.group(1);
            String toChapter = m.group(2);
            String chapterRangeLink = schemaIn;

            if (toChapter != null) {
                if (hasBidiMark(val)) {
                    chapterRangeLink = schemaIn + "\u200f" + chapterRangeSeparator + toChapter;
                } else {
                    chapterRangeLink = schemaIn + chapterRangeSeparator + toChapter;
                }
            }

            ChapterRequest ref = new ChapterRequest(book, StringUtils.toInt(schemaIn), "");
            ref.setToChapter(toChapter);

            String lnk = linkFor(module, ref, whichbook);
            state.add(ref);

            if (isFirst) {
                String temp = btb + btl + chapterRangeLink;
                if (index == count - 1)
                    temp = temp + te;

                temp = wrapLink(lnk, temp, schemaOut);
                result = temp;
                isFirst = false;
            } else {
                if (index == count - 1)
                    chapterRangeLink = chapterRangeLink + te;

                result = result + linkBase + " " + wrapLink(lnk, chapterRangeLink, schemaOut);
            }
            index++;
        }
        return result;
    }

    private String formatVerseRange(final String val, final BookContent whichbook, final ReferenceList state,
                                         final Book module, final String schemaOut, final String book, final String btl, final String btb,
                                         final String te, final String otherText, final int clc, final String ending) {
        // Verse-separated references within chapter links go here.
        String result = "";
        boolean isFirst = true;

        int count = 0;
        int index = 0;
        Matcher m = verseRangePatternFor().matcher(ending);
        while (m.find())
            count++;

        m.reset();
        while (m.find()) {
            // Get verse references. There may be ranges.
            String schemaIn = m.group(1);
            String toVerse = m.group(2);
            String verseRangeLink = schemaIn;
            boolean rtl = hasBidiMark(val);
            if (toVerse != null) {
                if (rtl) {
                    verseRangeLink = schemaIn + "\u200f" + verseRangeSeparator + toVerse;
                } else {
                    verseRangeLink = schemaIn + verseRangeSeparator + toVerse;
                }
            }

            ChapterRequest ref = new ChapterRequest(book, clc, verseRangeLink);
            String lnk = linkFor(module, ref, whichbook);
            state.add(ref);

            if (isFirst) {
                String temp = (btl + otherText).trim();
                if (StringUtils.isNotEmpty(verseRangeLink)) {
                    if (rtl) {
                        temp = temp + "\u200f";
                    }

                    if (StringUtils.isEmpty(otherText)) {
                        temp = (temp + " " + verseRangeLink).trim();
                    } else {
                        temp = temp + chapterVerseSeparator + verseRangeLink;
                    }
                }

                temp = btb + temp;
                if (index == count - 1)
                    temp = temp + te;
                temp = wrapLink(lnk, temp, schemaOut);
                result = temp;

                isFirst = false;
            } else {
                if (index == count - 1)
                    verseRangeLink = verseRangeLink + te;

                result = result + linkBase + " " + wrapLink(lnk, verseRangeLink, schemaOut);
            }
            index++;
        }
        return result;
    }

    private String wrapLink(final String lnk, String temp, final String schemaOut) {
        // Replacement text, then the anchor tag if there is a target.
        if (StringUtils.isNotEmpty(schemaOut))
            temp = schemaOut;

        String befLink = temp;
        if (StringUtils.isNotEmpty(lnk)) {
            String WRAPPER = "reflink";
            befLink = span(WRAPPER, "<a href=\"" + lnk + "\">" + temp + "</a>");
        }
        return befLink;
    }

    private String linkText(final String dest, final String src) {
        return wrapLink(dest, src, null);
    }

    private Pattern compileReferencePattern(final String verses, final Book book) {

        // Matches an optional book name followed by a chapter range, or by a chapter with
        // optional verses and verse ranges, optionally surrounded by the reference prefixes
        // and suffixes.
        // Special handling for the '-' character to be both within a class and part of
        // the pattern.

        String firstBit = "";
        if (StringUtils.isNotEmpty(bookNamesPattern))
            firstBit = "(" + bookNamesPattern + ")?";
        else
            firstBit = "()";

        String physSep = (chapterVerseSeparator.equals(".")) ? "\\." : chapterVerseSeparator;
        String linkSep = (linkBase.equals(".")) ? "\\." : linkBase;

        String chapRange = chapterRangeSeparator.equals("-") ? chapterRangeSeparator + "|\\u2011"
                : chapterRangeSeparator;
        String chapterLink = "(\\d{1,3})" + physSep + "(\\d{1,3})(" + chapRange + ")(\\d{1,3})" + physSep + "(\\d{1,3})";

        String payload = chapterRangeSeparator;
        if (!payload.equals(verseRangeSeparator)) {
            payload += "|" + (verseRangeSeparator.equals("-") ? "\\-" : verseRangeSeparator);
        }

        payload = (chapterRangeSeparator.equals("-") || verseRangeSeparator.equals("-")) ? payload + "|\\u2011"
                : payload;

        final String test = "(?!(\\d*" + physSep + "\\d)|(\\d?\\p{Lu})|(\\d?\\s\\p{Lu}))";
        final String expression = "\\d{1,3}" + test + "(?:[\\u200f]?(?:" + payload + ")\\d{1,3})?";
        String otherstuff = "(" + expression + "(?:" + linkSep + "\\s?" + expression + ")*)";
        String alternative = "([" + payload + physSep + "])";
        String SEPARATED_CHAPTER = "(\\d{1,3})(?:[\\u200f]?" + alternative + otherstuff + ")?";

        String ALTERNATIVE = "(" + chapterLink + ")|(" + SEPARATED_CHAPTER + ")";
        String MAIN_PATTERN = firstBit + "(?:(" + verses + ")\\s)?" + "(?:" + ALTERNATIVE + ")" + firstBit;


        // Prevent linking within HTML tags by ignoring these patterns.
        final String HTML_TAGS = "(?![^<]*>|[^<>]*</)";

        MAIN_PATTERN = MAIN_PATTERN + HTML_TAGS;
        return compilePattern(MAIN_PATTERN);
    }

    private Pattern verseRangePatternFor() {
        if (emphasisPattern == null) {
            String mainVerseRange = (verseRangeSeparator.equals("-")) ? verseRangeSeparator + "\\u2011"
                    : verseRangeSeparator;

            String mainRef = "(\\d{1,3})(?:[\\u200f]?[" + mainVerseRange + "](\\d{1,3}))?";
            emphasisPattern = compilePattern(mainRef);
        }
        return emphasisPattern;
    }

    private Pattern versePattern(final Book module) {
        if (formatPattern == null) {
            String newVerses = "(?:[123] )?[\\w\\p{L}]" + "[\\w\\p{L}\\p{M}\\s" + book.collectLetters(module).replace("-",
                    "\\-") + "]*";
            formatPattern = compileReferencePattern(newVerses, module);
        }
        return formatPattern;
    }

    private Pattern chapterPattern() {
        if (chapterRangePattern == null) {
            String chapterRange = (chapterRangeSeparator.equals("-")) ? chapterRangeSeparator + "\\u2011"
                    : chapterRangeSeparator;

            String bookReference = "(\\d{1,3})(?:[\\u200f]?[" + chapterRange + "](\\d{1,3}))?";
            chapterRangePattern = compilePattern(bookReference);
        }
        return chapterRangePattern;
    }

    private Pattern crossRefTagPattern() {
        if (crossRefPattern == null) {
            crossRefPattern = compilePattern("\\\\(x[a-z]+\\*?)(.*?)(?=\\\\x|$)");
        }
        return crossRefPattern;
    }

    private String symbolFor(final String marker) {
        return nextLabel(marker, crossRefSymbolStyle, crossRefCallerSymbol);
    }

    private String nextLabel(String val, final NoteStyle noteSymbol, final String notePlaceholder) {
        // The symbol or label preceding a footnote or cross-reference.
        switch (noteSymbol) {
            case CUSTOM_SYMBOL:
                val = notePlaceholder;
                break;

            case CUSTOM_SEQUENCE:
                val = "a";
                counter++;
                break;

            case ABC:
                val = Character.toString((char) (97 + (counter % 26)));
                counter++;
                break;

            default:
                if (val.equals("+")) {
                    val = Character.toString((char) (97 + (counter % 26)));
                    counter++;
                }
        }

        return val;
    }

    private int getVerseIndex(final Book currentModule, final String topVerse) {
        // The position of a verse, counted from one.
        int verseId = 0;
        if (currentModule.hasVerseMap()) {
            verseId = currentModule.getVerseMap().indexOf(topVerse);
            if (verseId < 0)
                return 0;
        } else
            verseId = currentModule.indexOfVerse(topVerse);

        return verseId + 1;
    }

    private void sortLongestFirst() {
        // Sorts the text for a pattern so that longest expressions are matched first.
        List<String> titles = StringUtils.split(bookNamesPattern, '|');
        Collections.sort(titles, new Comparator<String>() {
            @Override
            public int compare(String k1, String k2) {
                return Integer.compare(k2.length(), k1.length());
            }
        });

        StringBuilder ln = new StringBuilder();
        for (String s : titles) {
            if (ln.length() > 0)
                ln.append("|");
            ln.append(s);
        }
        bookNamesPattern = ln.toString();
    }

    private void setVerseSeparator(final String verseseparator) {
        this.chapterVerseSeparator = verseseparator;
        formatPattern = null;
    }

    private void setVerseRangeSeparator(final String rangeseparator) {
        this.verseRangeSeparator = rangeseparator;
        formatPattern = null;
    }

    private void setQuoteMarks(final Book currentModule) {
        // Determine the correct quote type.
        if (currentModule != null && currentModule.hasReversedQuotes()) {
            quoteClosers = "\u2018\u201C\u00BB\u203A\"";
            closeQuotes = "\u2018\u201C\u00BB\u203A";
        } else {
            quoteClosers = "\u2019\u201D\u00BB\u203A\"";
            closeQuotes = "\u2019\u201D\u00BB\u203A";
        }
        bracketClosers = ")]";
    }

    private void notifyListener(final Book func, final BookModel error, final EditSession boconto) {
        if (listener != null) {
            listener.onPageChanged(func, error, boconto);
        }
    }

    private void prepareFragments(BookModel tempchap, EditSession boconto) {
        // Finds the same page in each other selected book for verse-by-verse display.
        footers = null;
        if (tempchap != null && bookStore.getLayout() == LayoutMode.VERSE_BY_VERSE) {
            List<Book> books = book.getSelectedBooks();
            int cou = books.size();
            if (cou > 1) {
                ChapterSection[] head = new ChapterSection[books.size() - 1];
                int livechapterId = (boconto != null) ? boconto.getNumber() : 0;

                for (int i = 1; i < books.size(); i++) {
                    Book mod2 = books.get(i);
                    BookModel str1chap = mod2.findBookModel(tempchap.getLabel());
                    head[i - 1] = null;

                    if (str1chap != null && !str1chap.getDisplayText().equals(tempchap.getDisplayText())) {
                        Page bookoc1 = str1chap.findPage(livechapterId);
                        if (bookoc1 != null) {
                            ChapterSection co = new ChapterSection(mod2, str1chap, bookoc1);
                            head[i - 1] = co;
                        }
                    }
                }
                footers = head;
            }
        }
    }

    private String iconDirection() {
        return isRightToLeft() ? "icon-left" : "icon-right";
    }

    private String cssClassFor(final BookModel tempchap) {
        return outputFormat == OutputFormat.HTML ? "browser"
                : bookStore.getLayout() == LayoutMode.VERSE_BY_VERSE ? "verse-by-verse"
                : BookModel.isPictureStoryModel(tempchap) ? "story" : "single";
    }

    private String titleFor(final Book currentModule, final BookModel tempchap) {
        return renderSection(currentModule, tempchap, tempchap.getIntroPage());
    }

    private void openDiv(final StringBuilder result, final String id, final ViewState state) {
        // Opens a text div without a highlight.
        openBlock(result, id, null, state);
    }

    private void openBlock(final StringBuilder result, String id, final Bookmark hl, final ViewState state) {
        // Opens a text div and sets its classes.
        String look = "txs";

        switch (outputFormat) {
            case APP:
                if (state.isLocked())
                    look += " seltxt";

                if (hl != null)
                    look += " hlp" + hl.getColorIndex();
                break;

            case EPUB:
                break;

            case HTML:
                Object recent = state.hasPageLayout() ? state.getPageLayout().findPhrase(id) : null;
                if (recent != null)
                    id = "T" + toHyphenated(id);
                else {
                    state.setVisible(false);
                    return;
                }
                break;

            default:
                return;
        }

        look = " class=\"" + look + "\"";
        id = " id=\"" + id + "\"";

        result.append("<div" + id + look + ">");
        state.setVisible(true);
    }

    public String bodyWithReference(final Book currentModule, final BookModel chapterInfo, final Page boconto,
                                    final SelectionList selections) {
        // Compose the text and reference strings
        String m = renderParagraphs(currentModule, chapterInfo, boconto, selections);

        ChapterRequest ref = buildPageRef(currentModule, chapterInfo, boconto, selections);

        // Text plus reference.
        return m + "\n" + book.formatReference(currentModule, ref);
    }

    @Override
    protected String resolveLink(String content, String target) {
        String linkDetails = target;
        String dest = "";

        if (!target.startsWith("r-")) {
            ChapterRequest ref = new ChapterRequest(target);

            Book currentModule = this.currentModule != null ? this.currentModule : book.getCurrentBook();
            if (!isVisible(ref, currentModule))
                return null;

            dest = linkFor(currentModule, ref, footnoteIndex);
            if (!StringUtils.isNotEmpty(dest)) {
                return null;
            }

            linkDetails = dest;
        }

        return linkText(linkDetails, content);
    }


    private String sn = "stylesheet.css";
    private boolean isSharesPage;
    private String fontDir;
    private Book currentBook = null;
    private String seriesName = "";
    private String mobileStylesheet = "";
    private String copyrightMessage = "";
    private String pagesBackLabel = "";
    private BookModel currentModel = null;
    private List anchorList = null;
    private ReaderListener listener;
    private boolean pageMarked = false;

    public ChapterRequest buildPageRef(Book module, BookModel model, Page page, SelectionList selectionList)
    {
        ChapterRequest request = new ChapterRequest(module.getId(), model.getLabel(), page.getNumber());

        int verseNum;
        String verseRef = "";
        Iterator it = selectionList.iterator();
        int refStart = 0;
        int refEnd = 0;
        while (it.hasNext())
        {
            SelectedElement se = (SelectedElement)it.next();

            if (refStart != 0)
            {
                verseNum = StringUtils.getRangeStart(se.getRef());
                if (verseNum != refEnd + 1)
                {
                    if (StringUtils.isNotEmpty(verseRef))
                        verseRef += ", ";
                    verseRef += refStart;
                    if (refEnd > refStart)
                        verseRef += "-" + refEnd;
                    refStart = StringUtils.getRangeStart(se.getRef());
                }
            }
            else
                refStart = StringUtils.getRangeStart(se.getRef());
            refEnd = StringUtils.getRangeEnd(se.getRef());
        }
        if (StringUtils.isNotEmpty(verseRef))
            verseRef += ", ";
        verseRef += refStart;
        if (refEnd > refStart)
            verseRef += "-" + refEnd;

        request.setVerses(verseRef);

        return request;
    }

    public List getReferences()
    {
        return anchorList;
    }

    public String expandMacros(Book module, BookModel model, String text, BookContent content, ViewState state)
    {
        if (text.contains("<"))
            text = text.replaceAll("<", "&lt;");
        if (text.contains("\\"))
        {
            if (text.contains("\\f ") || text.contains("\\ef "))
                text = expandFootnotes(text, model, content);
            if (text.contains("\\x ") || text.contains("\\ex "))
                text = replaceFootnotes(text, model, content);
            if (text.contains("\\xt") || text.contains("\\+xt"))
                text = replaceTargetRefs(text, content, module, model);
            if (text.contains("\\w") || text.contains("\\+w"))
                text = annotateGlossary(module, text, content);
            if (text.contains("\\jmp") || text.contains("\\+jmp"))
                text = replaceJumpLinks(module, text, content);
            if (text.contains("\\rb") || text.contains("\\+rb"))
                text = replaceRubyMarkers(text);
            if (text.contains("\\rq") || text.contains("\\+rq"))
                text = replaceQuoteRefs(module, model, text, content);
        }
        return fixTypography(text, content, state);
    }

    public String renderFootnoteText(Book module, Footnote note, BookContent content, ViewState state)
    {
        return formatNoteText(module, note, content, renderFootnoteText(note, content, module, state), state);
    }

    public void appendMenuStyles(StringBuilder buffer)
    {
        appendLine(buffer, "#book-menu {");
        appendLine(buffer, "    position: absolute;");
        appendLine(buffer, "    visibility: hidden;");
        appendLine(buffer, "    overflow: auto;");
        appendLine(buffer, "    border: 1px solid #D0D0D0;");
        appendLine(buffer, "    background-color: #F9F9F9;");
        appendLine(buffer, "    padding: 5px;");
        appendLine(buffer, "    -webkit-box-shadow: 2px 2px 5px 0px #e0e0e0;");
        appendLine(buffer, "    -moz-box-shadow: 2px 2px 5px 0px #e0e0e0;");
        appendLine(buffer, "    box-shadow: 2px 2px 5px 0px #e0e0e0;");
        appendLine(buffer, "    z-index: 999;");
        appendLine(buffer, "}");
        appendLine(buffer, "#chapter-menu {");
        appendLine(buffer, "    position: absolute;");
        appendLine(buffer, "    visibility: hidden;");
        appendLine(buffer, "    overflow: auto;");
        appendLine(buffer, "    border: 1px solid #D0D0D0;");
        appendLine(buffer, "    background-color: #F9F9F9;");
        appendLine(buffer, "    padding: 5px;");
        appendLine(buffer, "    -webkit-box-shadow: 2px 2px 5px 0px #e0e0e0;");
        appendLine(buffer, "    -moz-box-shadow: 2px 2px 5px 0px #e0e0e0;");
        appendLine(buffer, "    box-shadow: 2px 2px 5px 0px #e0e0e0;");
        appendLine(buffer, "    z-index: 999;");
        appendLine(buffer, "}");
        appendLine(buffer, ".book-menu-item {");
        appendLine(buffer, "    color: black;");
        appendLine(buffer, "    padding-left: 6px;");
        appendLine(buffer, "    padding-right: 6px;");
        appendLine(buffer, "    padding-top: 4px;");
        appendLine(buffer, "    padding-bottom: 4px;");
        appendLine(buffer, "}");
        appendLine(buffer, ".book-menu-item a {");
        appendLine(buffer, "    text-decoration:none;");
        appendLine(buffer, "    color: inherit;");
        appendLine(buffer, "    width: 100%;");
        appendLine(buffer, "    display: block;");
        appendLine(buffer, "}");
        appendLine(buffer, ".book-menu-item:hover {");
        appendLine(buffer, "    background-color: #EEEEEE;");
        appendLine(buffer, "    cursor: pointer;");
        appendLine(buffer, "}");
        appendLine(buffer, ".chapter-table {");
        appendLine(buffer, "    table-layout: fixed;");
        appendLine(buffer, "    width: 100%;");
        appendLine(buffer, "    border: none;");
        appendLine(buffer, "}");
        appendLine(buffer, ".chapter-menu-cell {");
        appendLine(buffer, "    padding-left: 2px;");
        appendLine(buffer, "    padding-right: 2px;");
        appendLine(buffer, "}");
        appendLine(buffer, ".chapter-menu-item {");
        appendLine(buffer, "    text-align: center;");
        appendLine(buffer, "    color: black;");
        appendLine(buffer, "    background-color: #EEEEEE;");
        appendLine(buffer, "    width: 100%;");
        appendLine(buffer, "    display: block;");
        appendLine(buffer, "    border: 1px solid #E0E0E0;");
        appendLine(buffer, "    padding: 6px 0px 6px 0px;");
        appendLine(buffer, "}");
        appendLine(buffer, ".chapter-menu-item a {");
        appendLine(buffer, "    text-decoration:none;");
        appendLine(buffer, "    color: inherit;");
        appendLine(buffer, "    width: 100%;");
        appendLine(buffer, "    display: block;");
        appendLine(buffer, "}");
        appendLine(buffer, ".chapter-menu-item:hover {");
        appendLine(buffer, "    background-color: #DDDDDD;");
        appendLine(buffer, "    cursor: pointer;");
        appendLine(buffer, "}");
        appendLine(buffer, ".intro-menu-item {");
        appendLine(buffer, "    color: black;");
        appendLine(buffer, "    background-color: #EEEEEE;");
        appendLine(buffer, "    text-align: center;");
        appendLine(buffer, "    border: 1px solid #E0E0E0;");
        appendLine(buffer, "    padding: 4px 6px 4px 6px;");
        appendLine(buffer, "    margin: 2px 2px 2px 4px;");
        appendLine(buffer, "}");
        appendLine(buffer, ".intro-menu-item a {");
        appendLine(buffer, "    text-decoration:none;");
        appendLine(buffer, "    color: inherit;");
        appendLine(buffer, "    width: 100%;");
        appendLine(buffer, "    display: block;");
        appendLine(buffer, "}");
        appendLine(buffer, ".intro-menu-item:hover {");
        appendLine(buffer, "    background-color: #DDDDDD;");
        appendLine(buffer, "    cursor: pointer;");
        appendLine(buffer, "}");
    }

    protected void appendClickScript(StringBuilder buffer)
    {
        appendLine(buffer, "function onClickText(e) {");
        appendLine(buffer, "    var target = e.target;");
        appendLine(buffer, "");
        appendLine(buffer, "    while (!isSelectableText(target) && !isClickable(target)) {");
        appendLine(buffer, "        target = target.parentNode;");
        appendLine(buffer, "    }");
        appendLine(buffer, "");
        appendLine(buffer, "    if (isSelectableText(target)) {");
        appendLine(buffer, "        var id = removeIdSuffixes(target.id);");
        appendLine(buffer, "");
        appendLine(buffer, "        if (target.className.indexOf('selected') < 0) {");
        appendLine(buffer, "            window.location.href = 'SELECT-' + id;");
        appendLine(buffer, "        }");
        appendLine(buffer, "        else {");
        appendLine(buffer, "            window.location.href = 'DESELECT-' + id;");
        appendLine(buffer, "        }");
        appendLine(buffer, "    }");
        appendLine(buffer, "}");
        appendLine(buffer, "");
    }

    public String renderAboutText(String aboutText, BookContent content)
    {
        ViewState state = new ViewState();
        aboutText = applyIdPrefix(aboutText, "about-", content);
        aboutText = formatAboutText(aboutText);
        String[] lines = aboutText.split("[\r]*\n");

        if (getFormat() != OutputFormat.PARTIAL_HTML)
        {
            startDocument();
            appendDefaultHeader();
            write("<body class=\"about\">");
        }

        for (String s : lines)
        {
            if (StringUtils.isBlank(s))
                write("<div style='line-height:50%'>" + blankLine + "</div>");
            else if (isRuleLine(s))
                write("<hr/>");
            else
                write(divWithClass("", s));
        }

        if (getFormat() != OutputFormat.PARTIAL_HTML)
        {
            closeBody();
            endDocument();
        }

        return getOutput();
    }

    public String renderSection(Book m, BookModel b, Page page)
    {
        currentModule = m;
        currentModel = b;
        pageMarked = page != null && page.getItems().isMarked();
        String text;

        if (page != null && page.hasHtml())
        {
            final String fromid = page.getHtml();
            text = renderPage(m, b, page, fromid);
        }
        else
        {
            if (b.isGlossaryBook() && m.getGlossaryState().needsUpdate())
                this.renderChapterPages(m, b);
            startDocument();
            if (page != null)
            {
                text = page.getCachedHtml();
                if (text == null)
                {
                    text = renderChapter(m, b, page);
                    if (shouldCachePages())
                        page.setCachedHtml(text);
                }
                appendHead(m, b, page);
                write(text);
            }
            endDocument();
            text = getOutput();
        }

        return text;
    }

    public String renderCrossRef(Book module, CrossReference ref, BookContent content)
    {
        ViewState state = new ViewState(module, currentModel, null);
        String text = renderCrossReference(ref, content, module, state);
        String rval = renderNotePage(module, ref, text, "crossref", content, state);

        return rval;
    }

    public String renderFootnote(Book module, Footnote note, BookContent content)
    {
        ViewState state = new ViewState(module, currentModel, null);
        String text = renderFootnoteText(note, content, module, state);
        String rval = renderNotePage(module, note, text, "footnote", content, state);

        return rval;
    }

    protected void appendHeader(Book currentBook)
    {
        appendHead(currentBook, null, null);
    }

    public String renderGlossary(Book m, Section section, BookContent content)
    {
        startDocument();

        appendHeader(m);

        write("<body class=\"glossary\">");

        closeNotes(content);

        renderChapter(section.getItems(), m, null, null, output, content);

        closeBody();

        endDocument();

        return getOutput();
    }

    public String renderCoverPage(Book m, BookModel chapter)
    {
        currentModule = m;
        currentModel = chapter;
        startDocument();

        Page coverpage = chapter.getIntroPage();
        appendHead(m, chapter, coverpage);

        write(titleFor(m, chapter));

        endDocument();

        return getOutput();
    }

    public String renderResource(Resource resource, BookContent content)
    {
        startDocument();

        int width = this.bookStore.getBaseSize();
        this.bookStore.setBaseSize((int)(width * .9));
        this.appendDefaultHeader();
        this.bookStore.setBaseSize(width);

        openBody();

        if (resource.hasName())
            write(divWithClass("resource-name", resource.getName()));
        this.renderChapter(resource.getItems(), null, null, null, output, content);

        closeBody();

        endDocument();

        return getOutput();
    }

    public String renderLinkPage(Book m, ChapterRequest req, BookContent content)
    {
        startDocument();

        int width = this.bookStore.getBaseSize();
        this.bookStore.setBaseSize((int)(width * .9));

        appendHeader(m);

        this.bookStore.setBaseSize(width);

        write(buildPopupBody(m, req, content));

        endDocument();

        return getOutput();
    }

    protected void appendStyles(StringBuilder buffer)
    {
        appendFadeScript(buffer);

        if (!book.getItems().isEmpty())
        {
            appendLine(buffer, "");
            writeVideoScript(buffer);
        }
    }

    public String findLinkTarget(String linkTarget)
    {
        return findLinkTargetIn(linkTarget, currentModule, currentModel);
    }

    public String findLinkTargetIn(String linkTarget, Book module, BookModel chapter)
    {
        String targetId = null;
        if (anchorIds != null && StringUtils.isNotEmpty(linkTarget))
        {
            linkTarget = StringUtils.normalize(linkTarget);
            String prefixedTarget = BibleNavigator.buildChapterPrefix(module, chapter) + linkTarget;
            for (String id : (List<String>)anchorIds)
            {
                String normalizedId = StringUtils.normalize(id);
                if (normalizedId.equalsIgnoreCase(prefixedTarget) || normalizedId.equalsIgnoreCase(linkTarget))
                {
                    targetId = getLinkTarget(id);
                    break;
                }
            }
        }

        return targetId;
    }

    public void appendChapterScript(StringBuilder buffer, Book m, BookModel chapter, int bnum, String baseRef)
    {
        StringBuilder chapters = new StringBuilder();

        // Group the visible page numbers into ranges for the chapter menu
        List pages = chapter.getVisiblePages();
        if (pages != null)
        {
            Page lastPage = chapter.getLastPage();

            int startVerse = -1;
            int endVerse = -1;
            int saveEnd = -1;

            boolean newPageGroup = false;

            for (Page page : (List<Page>)pages)
            {
                if (startVerse < 0)
                {
                    startVerse = page.getNumber();
                    endVerse = saveEnd;
                }
                else if (page.getNumber() != endVerse + 1)
                    newPageGroup = true;
                else
                    endVerse = saveEnd;

                if (page == lastPage)
                {
                    if (newPageGroup)
                    {
                        appendRange(chapters, startVerse, endVerse);
                        startVerse = page.getNumber();
                    }
                    endVerse = page.getNumber();
                    newPageGroup = true;
                }

                if (newPageGroup)
                {
                    appendRange(chapters, startVerse, endVerse);
                    startVerse = page.getNumber();
                    newPageGroup = false;
                    saveEnd = -1;
                }
                else
                    saveEnd = endVerse;

                endVerse = page.getNumber();
            }
        }

        String refBase = (StringUtils.isNotEmpty(baseRef) ? baseRef + "-" : "") + StringUtils.padZeros(bnum, 2) + "-" + chapter.getLabel() + "-";

        appendLine(buffer, "");
        appendLine(buffer, "// Chapters");
        appendLine(buffer, "var chapters = [" + chapters + "];");
        appendLine(buffer, "var hasIntro = " + (chapter.hasIntroPage() ? "true;" : "false;"));
        appendLine(buffer, "var baseRef  = \"" + refBase + "\";");
        appendLine(buffer, "");
    }

    public boolean isPrintMode()
    {
        return isSharesPage;
    }

    public boolean isRightToLeft()
    {
        return book.getSession().getPreferences().getInt("layout-direction", 0) == 1;
    }

    public String getTocName()
    {
        return pagesBackLabel;
    }

    public String getCoverImageName()
    {
        return mobileStylesheet;
    }

    public String applyInlineFormats(String text)
    {
        Matcher m = getInlineFormatMatcher();

        for (int i = 0; i < 2; i++)
        {
            m.reset(text);

            StringBuffer sb = new StringBuffer(text.length());
            while (m.find())
            {
                String tag = m.group(2);
                String rep = null;
                if (tag.equals("vp"))
                    rep = span("v", m.group(3));
                else if (tag.equals("fv"))
                    rep = span("fv", m.group(3));
                else if (tag.equals("va"))
                    rep = span("va", "(" + m.group(3) + ")");
                else if (tag.equals("sup"))
                    rep = "<sup>" + m.group(3) + "</sup>";
                else
                    rep = span(tag, m.group(3));

                m.appendReplacement(sb, Matcher.quoteReplacement(rep));
            }
            m.appendTail(sb);

            text = sb.toString();
        }

        return text;
    }

    public String getCopyrightText()
    {
        return copyrightMessage;
    }

    public String getLanguage()
    {
        return language;
    }

    public String getSeriesName()
    {
        return seriesName;
    }

    public boolean isHasPreviewImage()
    {
        return hasPreviewImage;
    }

    public void setOutputPath(String path)
    {
        fontDir = path;
    }

    public void setListener(ReaderListener item)
    {
        listener = item;
    }

    public String renderLinkText(Book m, ChapterRequest req)
    {
        RefBuilder itemList = new RefBuilder();
        Index ds = book.getSession().getIndex();

        String module = req.getBookId();
        BookModel chapter = m.findBookModel(module);
        Page page = chapter != null ? chapter.findPage(req.getChapter()) : null;
        if (page != null)
            page.collectItems(itemList, ds, req.getFromVerse(), req.getEndVerse());

        StringBuilder buffer = new StringBuilder();
        for (Ref item : itemList)
        {
            if (buffer.length() > 0) buffer.append(" ");

            String itemType = item.getMarker();
            EnumSet itemKinds = Rules.getKinds(ds.lookup(itemType));
            if (isTextKind(itemKinds))
            {
                String text = item.getText();

                text = prepareText(text);

                buffer.append(text);
            }
        }

        String tocText = buffer.toString();
        tocText = swapQuotes(tocText, m, chapter);

        return tocText;
    }

    public void setLinks(List linkList)
    {
        anchorIds = linkList;
    }

    public void setPrintMode(boolean sharePage)
    {
        isSharesPage = sharePage;
    }

    public void setBook(BibleNavigator book)
    {
        this.book = book;
        this.bookStore = book.getSession();
    }

    public List findLinks(String text, Book m, boolean includeAll)
    {
        loadSettings(m, null);

        BookContent data = new BookContent();
        Pattern pattern = versePattern(m);
        ReferenceList listener = new ReferenceList();
        listener.setEnabled(true);
        String linkText = replaceMatches(pattern, text, data, listener, m, null, null);
        List linkList = listener.getLinks();

        if (listener.hasTokens())
        {
            if (includeAll)
            {
                // Produce full list by replacing tokens by all possible keys.
                Collections.sort(listener.getTokens());
                for (String token : (List<String>)listener.getTokens())
                {
                    for (String key : (List<String>)m.lookupKeys(token))
                    {
                        key = text.replace(token, key);
                        linkList.add(new ChapterRequest(key));
                    }
                }
            }
            else
            {
                text = applyKeywordHighlights(data, m, null, null, linkText, listener);
                linkList.clear();

                Pattern p = Pattern.compile("<a href=\"R-(\\d+)\">");
                Matcher pm = p.matcher(text);
                while (pm.find())
                {
                    ChapterRequest chapReq = data.getReference(StringUtils.toInt(pm.group(1)));
                    if (chapReq != null)
                        linkList.add(chapReq);
                }
            }
        }

        return linkList;
    }

    public void renderChapterPages(Book m, BookModel c)
    {
        if (c != null)
        {
            m.getGlossaryState().markUpdated();

            if (c.hasIntroPage())
                renderCoverPage(m, c);

            List pages = c.getPages();
            for (Page page : (List<Page>)pages)
                renderChapter(m, c, page);
        }
    }

    public int computeImageWidth(Book currentBook, BookModel c)
    {
        int menuWidth = book.getFirstBook().getTextConfig().getWidth();
        int chapImageWidth = menuWidth;
        boolean resizeChapterImage = c != null && (!c.getPageSettings().isInherited());
        if (resizeChapterImage)
            chapImageWidth = c.getPageSettings().getWidth();
        int maxWidth = currentBook.getTextConfig().getWidth();

        double factor = (double)(resizeChapterImage ? chapImageWidth : maxWidth)
                / (double)menuWidth;

        int imageWidth = (int)(bookStore.getBaseSize() * factor);

        return imageWidth;
    }

    public String renderParagraphs(Book m, BookModel chapter, Page page, SelectionList selectionList)
    {
        StringBuilder buffer = new StringBuilder();
        String verseText = "";
        String prevVerseText = "";
        boolean newItem = false;

        Iterator it = page.getItems().iterator();
        while (it.hasNext())
        {
            Ref item = (Ref)it.next();
            String itemType = item.getMarker();
            if (itemType.equals("v"))
                verseText = item.getNumber();

            if (selectionList.isSelected(verseText))
            {
                Index ds = getCatalog();
                EnumSet itemKinds = Rules.getKinds(ds.lookup(itemType));

                if (buffer.length() > 0)
                {
                    if (StringUtils.isNotEmpty(prevVerseText) && !prevVerseText.equals(verseText))
                    {
                        boolean newLineRequired = false;
                        int prevVerseEnd = StringUtils.getRangeEnd(prevVerseText);
                        if (StringUtils.getRangeStart(verseText) > prevVerseEnd + 1)
                            newLineRequired = true;

                        if (newLineRequired)
                            newItem = true;
                    }

                    if (itemKinds.contains(ItemKind.PARAGRAPH) || itemKinds.contains(ItemKind.POETRY) || itemKinds.contains(ItemKind.LIST))
                        newItem = true;
                }

                if (isInlineText(item, itemKinds))
                {
                    String text = itemType.equals("v") ? item.getVerseText() : item.getText();
                    text = prepareText(text);
                    if (text.contains("//"))
                        text = text.replace(" // ", "\n").replace(" //", "\n");
                    if (buffer.length() > 0)
                    {
                        if (newItem)
                        {
                            buffer.append("\n");
                            newItem = false;
                        }
                        else
                            buffer.append(" ");
                    }
                    buffer.append(text);
                }
                prevVerseText = verseText;
            }
        }

        String chapterText = buffer.toString();
        chapterText = swapQuotes(chapterText, m, chapter);

        return chapterText;
    }

    public String renderPage(Book module, BookModel c, Page page, String text)
    {
        boolean isHtml = (outputFormat == OutputFormat.HTML);
        boolean isEpub = (outputFormat == OutputFormat.EPUB);

        text = resolveImageSources(module, c, text);
        text = adjustChapterHtml(text, c);

        StringBuilder headScripts = new StringBuilder();
        if (isInlineStyles())
        {
            headScripts.append("<style>");
            headScripts.append(Constants.NEW_LINE);
            appendNodeContents(headScripts, module, c);
            headScripts.append("</style>");
        }
        else
        {
            headScripts.append("<link rel=\"stylesheet\" href=\"");
            headScripts.append(stylesheetName);
            headScripts.append("\" type=\"text/css\" />");
        }

        headScripts.append(Constants.NEW_LINE);

        if (isHtml)
            appendScripts(headScripts);

        appendScriptSection(headScripts, module, c, page);

        // Put the styles and scripts just before the end of the head
        headScripts.append("</head>");
        String scriptString = headScripts.toString();
        // Each "$" and "\" is escaped because replaceFirst reads them in the replacement as a
        // group reference or an escape.
        scriptString = Matcher.quoteReplacement(scriptString);
        text = text.replaceFirst("</head>", scriptString);

        text = inlineScripts(text, c);

        if ((isHtml || isEpub) && c.isPictureStory() &&
                page != null && page.hasImage())
        {
            text = insertAfterBody(text, "<div align=\"center\"><img src=\"" + qualifyAnchor(page.getImage(), module, c) + "\" /></div>");
        }

        if (isHtml)
            text = wrapBodyContent(text, c, page);

        return text;
    }

    //------------------
    // markers, patterns and page parts
    //------------------

    // The class of the paragraph that a text segment is written in (none), and the styles last
    // written.
    private final String contentSuffix = "";
    private String previousStyle = "";
    private String currentListStyle = "";
    private String currentStyle = "";
    private Pattern noteCallerPattern = null;
    private Pattern crossRefNotePattern = null;
    private final Map<String, Pattern> markerPatterns = new HashMap<>();
    private boolean cachePages = false;
    private boolean imageBlocks = false;
    private boolean fullScreenWidth = false;

    /**
     * A footnote or endnote, "\f + \fr 1:1 \ft text\f*": group 3 is its kind (f, fe or ef),
     * group 5 its caller and group 6 its content. Groups 1 and 2 stay empty.
     */
    private Pattern getFootnotePattern() {
        if (noteCallerPattern == null) {
            noteCallerPattern = compilePattern("(\\s?)()\\\\(ef|fe|f)(\\s+)(\\S+)\\s+(.*?)\\\\\\3\\*");
        }
        return noteCallerPattern;
    }

    /**
     * A cross reference note, "\x - \xo 1:1 \xt Gen 1:1\x*": group 3 is its caller and group 4
     * its content.
     */
    private Pattern getCrossRefNotePattern() {
        if (crossRefNotePattern == null) {
            crossRefNotePattern = compilePattern("(\\\\(ex|x))\\s+(\\S+)\\s+(.*?)\\\\\\2\\*");
        }
        return crossRefNotePattern;
    }

    /**
     * A character marker with its content and attributes, "\w grace|lemma="grace"\w*": group 1
     * is the nesting "+", group 2 the marker, group 3 the content and group 5 the attributes.
     */
    private Pattern markerPattern(String marker) {
        Pattern pattern = markerPatterns.get(marker);
        if (pattern == null) {
            pattern = compilePattern("\\\\(\\+?)(" + marker + ")\\s+(.*?)(\\|(.*?))?\\\\\\1" + marker + "\\*");
            markerPatterns.put(marker, pattern);
        }
        return pattern;
    }

    private Pattern getWordPattern() {
        return markerPattern("w");
    }

    private Pattern rqPattern() {
        return markerPattern("rq");
    }

    private Pattern rubyPattern() {
        return markerPattern("rb");
    }

    private Pattern getJumpLinkPattern() {
        return markerPattern("jmp");
    }

    /**
     * A reference link, "\xt John 3:16|link-href="JHN.3.16"\xt*": group 2 is the text shown and
     * group 3 its attributes.
     */
    private Pattern getLinkPattern() {
        return compilePattern("\\\\(\\+?xt)\\s+(.*?)(?:\\|(.*?))?\\\\\\1\\*");
    }

    /**
     * A figure, "\fig caption|src="a.jpg"\fig*": group 1 is its body.
     */
    private Pattern figurePattern() {
        return compilePattern("\\\\fig\\s(.*?)\\\\fig\\*");
    }

    /**
     * Character formats: group 2 is the marker and group 3 its content.
     */
    private Matcher getInlineFormatMatcher() {
        return compilePattern("\\\\(\\+?)(bdit|bd|it|em|sc|no|sup|nd|add|qt|tl|k|vp|fv|va|wj|pn|bk)\\s(.*?)\\\\\\1\\2\\*").matcher("");
    }

    private String stripFootnotes(String text) {
        return getFootnotePattern().matcher(text).replaceAll("");
    }

    private String removeFootnotes(String text) {
        return getCrossRefNotePattern().matcher(text).replaceAll("");
    }

    /**
     * The text with each reference link replaced by the text it shows.
     */
    private String stripLinks(String text) {
        Matcher matcher = getLinkPattern().matcher(text);
        StringBuffer sb = new StringBuffer(text.length());
        while (matcher.find()) {
            matcher.appendReplacement(sb, Matcher.quoteReplacement(matcher.group(2)));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * The text without markers, as titles show it.
     */
    private String cleanText(String text) {
        return text == null ? null : text.replaceAll("\\\\\\+?[a-z0-9]+(\\*|\\s?)", "").trim();
    }

    /**
     * The plain text of an item: no notes, no markers.
     */
    private String prepareText(String text) {
        return cleanText(getWordPattern().matcher(removeFootnotes(stripFootnotes(text))).replaceAll("$3"));
    }

    private boolean isFootnotesEnabled() {
        return footnotesEnabled;
    }

    /**
     * App pages show selectable verses ("seltxt"), so they get the selection script.
     */
    private boolean hasIntro() {
        return outputFormat == OutputFormat.APP;
    }

    /**
     * App pages carry the definition's styles in the page, with the rules that only app pages keep.
     */
    private boolean isInlineStyles() {
        return outputFormat == OutputFormat.APP;
    }

    private boolean shouldCachePages() {
        return cachePages;
    }

    private boolean useImageBlocks() {
        return imageBlocks;
    }

    private boolean isFullScreenWidth() {
        return fullScreenWidth;
    }

    /**
     * Pages of the app and of the web get scripts; EPUB pages do not.
     */
    private boolean hasScripts() {
        return outputFormat == OutputFormat.APP || outputFormat == OutputFormat.HTML;
    }

    private boolean isCalcSupported() {
        return outputFormat != OutputFormat.EPUB;
    }

    private boolean useVideoLinks() {
        return outputFormat == OutputFormat.HTML;
    }

    //------------------
    // document head, scripts and links
    //------------------

    // Links of the navigation bar of exported pages and the folder of their audio; exported pages
    // are not made here, so they stay empty.
    private String previousBookLink = "";
    private String previousChapterLink = "";
    private String nextBookLink = "";
    private String nextChapterLink = "";
    private String audioFolder = "";

    private void appendMetaCharset() {
        addLine("<meta charset=\"utf-8\" />");
    }

    private void appendAppHead() {
        addLine("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, user-scalable=no\" />");
    }

    private void appendPwaScript(StringBuilder sb) {
        appendLine(sb, "<script type=\"text/javascript\" src=\"./pwa-main.js\"></script>");
    }

    /**
     * Opens the script element of the page's own scripts.
     */
    private void appendScriptIncludes(StringBuilder sb) {
        appendLine(sb, "<script type=\"text/javascript\">");
    }

    private void closeScripts(StringBuilder sb) {
        appendLine(sb, "</script>");
    }

    /**
     * The app page's own script: the phrase fade, and the video script where there are videos.
     */
    private void appendAppScript(StringBuilder sb) {
        appendStyles(sb);
    }

    /**
     * Opens the script element of the scripts at the end of the page; finishDocument closes it.
     */
    private void appendEndScripts(StringBuilder out) {
        appendLine(out, "<script type=\"text/javascript\">");
    }

    private void finishDocument(StringBuilder out) {
        appendLine(out, "</script>");
    }

    /**
     * The scripts of a page with stored HTML: its page variables.
     */
    private void appendScriptSection(StringBuilder sb, Book book, BookModel model, Page page) {
        if (model != null && page != null) {
            openScript(sb);
            appendPageVariables(sb, model, page);
            closeScript(sb);
        }
    }

    /**
     * Inlines the stylesheet rules of the app into the head.
     */
    private void appendInlineStyles(Book book, BookModel model) {
        StringBuilder styles = new StringBuilder();
        appendNodeContents(styles, book, model);
        addLine("<style type=\"text/css\">");
        addLine(styles.toString());
        addLine("</style>");
    }

    /**
     * The rules that the user set, after the generated ones.
     */
    private void appendUserStyles(ReaderConfig config, StringBuilder builder) {
        for (Object item : config.getTextOptions()) {
            CssRule rule = (CssRule) item;
            if (rule.isModified()) {
                appendLine(builder, rule.format(config.getBooksSettings(), config.getImageDirectory(), CssMode.SINGLE_LINE, getCssOptions()));
            }
        }
    }

    private String getCssOptions() {
        return "";
    }

    private String getFontDirectory() {
        return "fonts";
    }

    private String imagePath(String fileName) {
        return "images/" + fileName;
    }

    private String getImageSource(String fileName) {
        return StringUtils.isEmpty(fileName) ? "" : imagePath(StringUtils.getFileName(fileName));
    }

    private String resolveImagePath(String fileName, Book book, BookModel model) {
        return getImageSource(fileName);
    }

    private String buttonLink(String cssClass, String href, String label) {
        return "<a class=\"" + cssClass + "\" href=\"" + href + "\">" + label + "</a>";
    }

    private String getLinkTarget(String id) {
        return "#" + encodeLink(id);
    }

    /**
     * The link of a reference: as linkFor makes it.
     */
    private String buildReferenceLink(Book book, ChapterRequest ref, BookContent notes) {
        return linkFor(book, ref, notes);
    }

    /**
     * Text in which references are not looked for: empty text.
     */
    private boolean isExcluded(String text) {
        return StringUtils.isEmpty(text);
    }

    private String formatText(String text, String style) {
        return span(style, applyInlineFormats(text));
    }

    private String formatAboutText(String text) {
        return applyInlineFormats(text);
    }

    /**
     * Gives the ids in the text the prefix, so that they stay distinct in the page they join.
     */
    private String applyIdPrefix(String text, String prefix, BookContent content) {
        return text.replaceAll("id=\"([^\"]*)\"", "id=\"" + prefix + "$1\"");
    }

    private String formatNoteText(Book book, Footnote note, BookContent content, String text, ViewState state) {
        return fixTypography(text, content, state);
    }

    private void closeSectionBookmarks(StringBuilder builder, BookContent content) {
        if (bookmarksOpen) {
            builder.append("</span>");
        }
    }

    private boolean isInsertionVisible(Book book, BookModel model, EditSession page, Insertion insertion) {
        return model != null && page != null && insertion != null;
    }

    private boolean matchesInsertion(InsertPosition position, VerseRange range, ChapterRequest target) {
        return checkPosition(position, range, target);
    }

    private void appendInsertionBlock(StringBuilder sb, ItemList group, BookContent content, ViewState state) {
        for (Object item : group) {
            VideoItem video = (VideoItem) item;
            state.setTitle(video.getTitle());
            appendVideo(sb, content, state);
        }
    }

    private boolean canAdjustHeading(String title) {
        return false;
    }

    private String adjustHeading(String title) {
        return title;
    }

    private String postProcess(String html) {
        return html;
    }

    private String getPreviousBookLink() {
        return previousBookLink;
    }

    private String getPreviousChapterLink() {
        return previousChapterLink;
    }

    private String getNextBookLink() {
        return nextBookLink;
    }

    private String getNextChapterLink() {
        return nextChapterLink;
    }

    private String getAudioFolder() {
        return audioFolder;
    }

    /**
     * The @font-face rules of the fonts that have a file, in the font folder.
     */
    private void appendFontFaces(FontList fonts, String fontDirectory, StringBuilder builder) {
        for (FontSettings font : fonts) {
            if (StringUtils.isNotEmpty(font.getFilename())) {
                appendLine(builder, "@font-face { font-family: \"" + font.getFamily() + "\"; src: url(\""
                        + fontDirectory + "/" + font.getFilename() + "\"); }");
            }
        }
    }

    /**
     * A link to the target with the text; with a label, the label is shown and the text becomes
     * its title.
     */
    private String buildAnchor(String href, String text, String label) {
        if (StringUtils.isEmpty(href)) {
            return label != null ? label : text;
        }
        return label != null ? "<a href=\"" + href + "\" title=\"" + text + "\">" + label + "</a>"
                : "<a href=\"" + href + "\">" + text + "</a>";
    }
}

