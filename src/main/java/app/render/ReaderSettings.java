package app.render;

import app.bible.navigation.AudioInfo;
import app.bible.navigation.BibleNavigator;
import app.bible.navigation.Book;
import app.bible.navigation.BookContent;
import app.bible.navigation.BookEntry;
import app.bible.navigation.BookModel;
import app.bible.navigation.EditSession;
import app.bible.navigation.PageFooter;
import app.bible.navigation.PageTimer;
import app.bible.navigation.Phrase;
import app.bible.navigation.Ref;
import app.bible.navigation.RefBuilder;
import app.bible.navigation.TextLevel;
import app.bible.navigation.VerseReference;
import app.bookmark.Bookmark;
import app.bookmark.BookmarkList;
import app.format.VerseTextFormatter;
import app.index.ItemKind;
import app.model.Insertion;
import app.model.ItemList;
import app.model.VideoItem;
import app.output.Constants;
import app.output.OutputFormat;
import app.settings.Locator;
import app.settings.NoteStyle;
import app.settings.ReaderConfig;
import app.util.StringUtils;
import app.util.TagUtils;

import java.text.DecimalFormat;
import java.util.AbstractCollection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Renders chapter text to HTML for display in the reader.
 */
public class ReaderSettings extends BaseRenderer {
	private ReaderConfig config;
	private BookEntry[] bookEntries;
	private BookContent currentContent;
	private DownloadItem listener;
	private ItemList matchedRules;
	private boolean needsRefresh;
	private boolean footnoteMatching;
	private boolean needsFirstWarning;
	private boolean hasNotes;
	private boolean compact;
	private boolean showCrossRefCallers;
	private boolean showVerseNumbers;
	private NoteStyle labelStyle;
	private NoteStyle crossRefSymbolStyle;
	private String currentBookName;
	private String indentClass;
	private String audioPhraseEndChars;
	private String plainClass;
	private String headingClass;
	private String verseClass;
	private String paragraphClass;
	private String footnoteClass;
	private String titleClass;
	private String chapterClass;
	private String sectionClass;
	private boolean audioEnabled;
	private int pageCount;
	private BibleNavigator book;
	private int pageIndex;
	private BookModel chapter = null;
	private Book currentModule = null;
	private Pattern crossRefPattern = null;
	private Pattern formatPattern = null;
	private Pattern fontPattern = null;
	private Pattern italicPattern = null;
	private Pattern emphasisPattern = null;
	private Pattern footnotePattern = null;
	private Pattern chapterRangePattern = null;
	private String language = null;
	private boolean plainMode = false;
	private boolean footnotesEnabled = true;
	private boolean indentPoetry = true;
	private boolean bookmarksOpen = true;
	private boolean crossRefsEnabled = false;
	private boolean pendingClose = false;
	private boolean insideHeading = false;
	private List anchorIds = null;
	private int counter = 0;
	private String stylesheetName = "stylesheet.css";
	private String headerHtml = "";
	private String copyrightText = "";
	private String footerHtml = "";
	private String titleHtml = "";
	private List pendingItems = null;
	private boolean hasIntro = false;
	private final boolean trimWhitespaceFlag;
	private BookmarkList bookmarkList;
	private BookmarkList annotationList;
	private boolean hasPreviewImage;
	private boolean showHeadings;
	private boolean chapterNumbersEnabled;
	private boolean showGlossaryWords;
	private String pendingAnchor;
	private final DecimalFormat df;
	private final String wordStartChars;
	private final String pattern;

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

	private String sectionClassName(ViewState state) {
		// Labels by the index of the last item, so an empty item list passes -1.
		return PageTimer.labelFor(state.getItemCount() - 1);
	}

	private String toHyphenated(String ref) {
		return ref.replace("=", "-");
	}

	/**
	 * Returns true when strNew has text. Otherwise it looks ahead until some ref has text,
	 * stopping at the next "v" ref. Section-heading codes are skipped so that heading text does
	 * not count.
	 */
	private boolean isFollowedByText(RefBuilder scan, String strNew, int i) {
		boolean strText = StringUtils.isNotEmpty(strNew);
		while (!strText && ++i < scan.size()) {
			Ref r = (Ref) scan.get(i);
			String strCode = r.getCode();
			if (strCode.equals("v")) {
				break;
			} else if (!getCatalog().getKinds(strCode).contains(ItemKind.SECTION_HEADING)) {
				strText = StringUtils.isNotEmpty(r.getText());
			}
		}
		return strText;
	}

	private int computeIndent(Book bi, BookModel v) {
		return config.getIndent();
	}

	private void applyLinkKind(RefBuilder scan, ViewState state) {
		PageTimer timing = findPageLayout(state.getBookModel(), state.getEditSession());
		state.setTiming(timing);
		state.setPhraseStarted(false);
		if (state.hasAudio()) {
			TextLevel lvl;
			// Single-file story models carry a phrase id. When the audio tag has no phrase, the
			// text level is left unchanged.
			if (BookModel.isSingleFileStoryModel(state.getBookModel())) {
				String linkKind = state.getEditSession().getLinkKind();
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
				// A skipped scan also leaves the text level unchanged.
				if (scan.isSkipped()) {
					return;
				} else {
					lvl = TextLevel.PHRASE_LEVEL;
				}
			}

			state.setTextLevel(lvl);
		}
	}

	private void appendAudioPlayer(StringBuilder builder, String strAudio) {
		builder.append("<div class=\"audio-player\">");
		builder.append(Constants.NEWLINE);

		builder.append("  <audio id=\"audio\" controls>");
		builder.append(Constants.NEWLINE);

		String strExt = StringUtils.getExtension(strAudio);
		// For webm and 3gp, .caf and .mp3 sources with the same base name are added as fallbacks.
		// Only spaces are percent-encoded.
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

	private void appendTextSegment(StringBuilder builder, ViewState state, String strSeg) {
		flushPendingBreak(builder, state);
		flushPendingParagraph(builder, state);
		String strClass = contentSuffix;
		builder.append(wrapParagraph(strSeg, strClass));
		state.setTextPending(false);
	}

	private void appendAttributeSpans(Book bi, BookModel v, StringBuilder builder, BookContent xrefs, ViewState state) {
		// Attributes
		for (Ref b : (Iterable<Ref>) v.getMajorTitles()) {
			String strNew = b.getCode();
			strNew = normalizeTagName(strNew);

			String strText = b.getText();
			strText = expandMacros(bi, v, strText, xrefs, state);

			String strSpan = wrapSpan(strNew, strText);
			builder.append(wrapParagraph(strNew, strSpan));
		}

		// Two empty "b" paragraphs always follow the titles, even when there are none.
		builder.append(wrapParagraph("b", ""));
		builder.append(wrapParagraph("b", ""));
	}

	private String chapterFileName(Book bi, VerseReference ref) {
		// The book number is 1-based and zero-padded. For example, index 0, book "GEN", chapter 1,
		// verse 3 gives "01-GEN-001.xhtml#v3".
		String strFile = StringUtils.zeroPad(bi.getBookIndex(ref.getBookId()) + 1, 2) + "-" + ref.getBookId() + "-"
				+ StringUtils.zeroPad(ref.getChapter(), 3) + ".xhtml";
		return ref.hasVerse() ? strFile + "#v" + ref.getVerse() : strFile;
	}

	private String normalizeTagName(String strRef) {
		// Only these level-1 markers lose their "1". Other codes, such as "s2", pass through, and
		// "st" is mapped to "mt2".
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

	private void appendClosingText(StringBuilder builder, BookContent xrefs, ViewState state) {
		String strNew = expandMacros(state.getBook(), state.getBookModel(), state.getClosingText(), xrefs, state);
		appendClassSpan(builder, state.getBookModel(), strNew, "cl", state);

		// After the closing label, the view returns to the top of the page with no chapter pending
		// and the state cleared.
		state.setLocation(Locator.TOP_OF_PAGE);
		state.setChapterPending(false);
		state.clear();
	}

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

	private String resolveMessage(String strKey, String strDefault) {
		return config.getSettings().getValue(strKey, strDefault);
	}

	private PageTimer findPageLayout(BookModel v, EditSession noteInfo) {
		PageTimer timing = null;
		AudioInfo ait = null;
		if (v != null) {
			ait = v.getAudioInfo(noteInfo);
		}
		if (ait != null) {
			timing = ait.getTiming();
		}
		return timing;
	}

	private void appendNodeText(Book bi, BookModel v, EditSession noteInfo, StringBuilder builder, ViewState state, Ref b) {
		String chapter = noteInfo.getChapterTitle();
		if (StringUtils.isEmpty(chapter)) {
			chapter = bi.getChapterTitle(v, b.getChapterId());
		}

		String strClass;
		// A chapter label is written at once and then emptied so it is not emitted again. At the
		// top of the page the number is written with class "c". Elsewhere it is kept in state for
		// later, unless chapter numbers are hidden.
		if (v.hasChapterLabel()) {
			strClass = "cl";
			chapter = v.getChapterLabel() + " " + chapter;
			appendClassSpan(builder, v, chapter, strClass, state);
			chapter = "";
		} else {
			switch (state.getLocation()) {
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

	private void appendProperties(Book bi, BookModel v, EditSession noteInfo, StringBuilder builder) {
		RefBuilder notes = noteInfo.getRefs();
		BookContent xrefs = noteInfo.getContent();
		renderChapter(notes, bi, v, noteInfo, builder, xrefs);
	}

	private String buildFooter(Book bi, BookModel v) {
		if (bi != null) {
			PageFooter ait;
			// A chapter footer takes precedence over the book footer. The result is "" when
			// neither exists or the footer is empty.
			if (v != null && v.hasFooter()) {
				ait = v.getFooter();
			} else {
				ait = bi.getFooter();
			}
			if (ait != null && !ait.isEmpty()) {
				StringBuilder footer = new StringBuilder();
				String strFile = book.readFile(ait.getFileName());
				strFile = linkImageFiles(strFile);
				String strFooter = wrapDiv(strFile, "footer");
				footer.append(strFooter);
				return footer.toString();
			}
		}
		return "";
	}

	private ItemList collectMatchingRules(Book bi, BookModel v, EditSession noteInfo) {
		ItemList matchingNotes = new ItemList();
		if (v != null && noteInfo != null) {
			for (VideoItem n : (Iterable<VideoItem>) book.getVideoItems()) {
				if (n.hasInsertions()) {
					List verses = n.getInsertions();
					for (Object o : verses) {
						Insertion h = (Insertion) o;
						// An item is added once per matching insertion, so it can appear more than
						// once. The list is empty when v or noteInfo is null.
						if (isCurrentBookmark(bi, v, noteInfo, h)) {
							matchingNotes.add(n);
						}
					}
				}
			}
		}
		return matchingNotes;
	}

	private void appendClassSpan(StringBuilder builder, BookModel v, String s, String type, ViewState state) {
		// Nothing is written when chapter numbers are hidden.
		if (isShowChapterNumbers(v)) {
			builder.append(wrapParagraph(type, s));
			builder.append(" ");
		}
	}

	private void appendBookmarks(StringBuilder builder, BookContent xrefs, String id) {
		boolean strIdNull = StringUtils.isNotEmpty(id);
		// The wrapper span is written only for a non-empty id.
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
			// Pending bookmarks are emitted once and then cleared so later sections do not repeat
			// them.
			bookmarkList = null;
		}
		if (strIdNull) builder.append("</span>");
	}

	private String applyLabelStyle(String s) {
		return nextLabel(s, labelStyle, currentBookName);
	}

	private boolean hasSetting(String key) {
		return config.getSettings().isEnabled(key);
	}

	// Splits the text into audio phrase blocks, closing and reopening a block at each phrase boundary
	private String insertPageBreaks(String strContent, String strTag, Bookmark currentNote, ViewState state) {
		StringBuilder builder;
		PageTimer timing;
		int nLen = strContent.length();
		builder = new StringBuilder(nLen);
		timing = state.getTiming();
		String strContentNoLinks = state.getPlainText();
		String strLabel1 = sectionClassName(state);
		int nStartPage = state.getPage();
		int nPage = timing.findPage(strTag, strLabel1, nStartPage);
		state.setPage(nPage);
		Phrase phrase = timing.getPhrase(nPage);
		String strKeepTogether = "";

		boolean insideTag = false;
		int nPhrase = 0;
		boolean sawStartPunctuation = false;
		for (int n = 0; n < nLen; n++) {
			char ch = strContent.charAt(n);
			// Runs once per character. Tag, punctuation and lookahead steps below may advance n
			// past characters they have already copied, so n is the only cursor to move.
			builder.append(ch);

			// Splitting applies only while the phrase on the current page belongs to this tag.
			// Once the timing moves to another tag, the rest of the text is copied unchanged.
			boolean isCurrentPhrase = phrase != null && phrase.getTag().equals(strTag);

			if (ch == '<' && !insideTag) {
				if (n < nLen - 1) {
					char ch2 = strContent.charAt(n + 1);
					if (Character.isLetter(ch2) || ch2 == '/') {
						String tag = TagUtils.readTag(strContent, n);
						insideTag = matchesNumeric(tag);
						if (insideTag) {
							// An open span is remembered so it can be closed before a block's
							// </div> and reopened inside the next block, keeping the HTML nested.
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
				sawStartPunctuation = VerseTextFormatter.isInnerPunctuation(strContent, 0, wordStartChars, pattern);
				if (sawStartPunctuation) {
					++nPhrase;
					sawStartPunctuation = true;
				}
			} else if (!insideTag && n > 0 && n < nLen - 4 && isCurrentPhrase) {
				boolean pageBreak = phrase.breaksAtPunctuation() && isIgnoredChar(ch, strContentNoLinks);

				if (pageBreak) {
					// Separators between digits do not break. For example, "3:16" and "1, 2" stay
					// whole: the previous character is a digit, and so is the next one, or the one
					// after a single space.
					if (pattern.indexOf(ch) >= 0 && Character.isDigit(strContent.charAt(n - 1))) {
						char followingCh = strContent.charAt(n + 1);
						char followingCh2 = strContent.charAt(n + 2);
						if (Character.isDigit(followingCh) || followingCh == ' ' && Character.isDigit(followingCh2)) {
							pageBreak = false;
						}
					}

					// A '!' or '?' followed directly by a letter sits inside a word and does not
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
				if (pageBreak) {
					nPhrase = 0;
				}
				// Phrase counting runs only when there is no page break. The block ends after the
				// phrase that brings nPhrase to the phrase's count minus one.
				if (!pageBreak && phrase.countsPhrases()) {
					boolean sawPhraseEnd = false;
					if (VerseTextFormatter.isInnerPunctuation(strContent, n + 1, wordStartChars, pattern)) {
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
					// The space is removed and n is stepped back so the space is re-read below. It
					// is then placed after the closing </div> instead of inside the block.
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

					if (n < nLen - 1) {
						char chNext = n < nLen - 1 ? strContent.charAt(n + 1) : 0;
						char chNext2 = n < nLen - 2 ? strContent.charAt(n + 2) : 0;
						// Trailing punctuation, ignored characters, '>' and a directly following
						// </span> are pulled into the block being closed, so none of them starts
						// the next block.
						while ((isPunctuation2(chNext) ||
								isPunctuation(chNext) ||
								chNext != ' ' && isIgnoredChar(chNext, strContentNoLinks) ||
								chNext == '>') ||
								(chNext == ' ' && (isLeadingChar(chNext2) || isPunctuation(chNext2) || chNext2 == '>')) ||
								(chNext == '<' && chNext2 == '/' && TagUtils.readTag(strContent, n + 1).equals("</span>")) ||
								(chNext == ' ' && chNext2 == '<' && TagUtils.readTag(strContent, n + 2).equals("</span>")) && n < nLen - 1) {
							if (chNext == '<') {
								builder.append("</span>");
								// "</span>" is 7 characters; the leading-space variant below also
								// skips the space, giving 8.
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

					// With fewer than 4 characters left, the remainder joins this block and the
					// loop ends, so no tiny trailing block is opened.
					if (nLen - n < 4) {
						++n;
						String strRemainder = strContent.substring(n);
						builder.append(strRemainder);
						n = nLen - 1;
					}

					StringBuilder ending = new StringBuilder();
					// Spaces after the break are collected so they land between </div> and the
					// next block's opening.
					for (; (n < nLen - 1) && (strContent.charAt(n + 1) == ' '); n += 1) {
						ending.append(' ');
					}

					// At the end of the text, no block is closed or opened here; the trailing
					// spaces are simply kept.
					if (!(n < nLen - 1)) {
						builder.append(ending);
						continue;
					}

					if (StringUtils.isNotEmpty(strKeepTogether)) {
						builder.append("</span>");
					}
					builder.append("</div>");
					builder.append(ending);

					String strLabelStyle;
					String strNextTag;
					// A page break takes a new label from finishNote and searches pages from the
					// current one. A phrase bump moves to the phrase's next tag and the next page.
					if (pageBreak) {
						strLabelStyle = finishNote(state);
						strNextTag = Phrase.makeTag(strTag, strLabelStyle);
						nPage = timing.findPage(strTag, strLabelStyle, nPage);
					} else {
						strNextTag = phrase.getNextTag();
						nPage++;
					}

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

	private void appendNodeContents(StringBuilder builder, Book bi, BookModel v) {
		boolean fInsertAnchor = true;
		boolean bHiddenMate = true;
		writeNodeContents(builder, bi, v, fInsertAnchor, bHiddenMate);
	}

	private void appendSectionChange(StringBuilder builder, BookContent xrefs, ViewState state) {
		String strNew = state.getSectionId();
		String strOld = state.getCurrentSectionId();
		// strOld must not be null. Bookmarks are reopened only when the section id actually
		// changes.
		if (!strOld.equals(strNew)) {
			closeSectionBookmarks(builder, xrefs);
			appendBookmarks(builder, xrefs, strNew);
			state.setCurrentSectionId(strNew);
		}
	}

	private Pattern getFormatPattern() {
		if (formatPattern == null) {
			// Matches a \f... or \xt marker, with an optional '*', then lazily captures text up to
			// the next \f, \xt or the end. The pattern is compiled on first use and cached.
			String strPattern = "\\\\(f[a-z]+\\*?|xt\\*?)(.*?)(?=\\\\f|\\\\xt|$)";
			formatPattern = compilePattern(strPattern);
		}
		return formatPattern;
	}

	private void loadAudioPhraseEnds(Book bi, BookModel v) {
		audioPhraseEndChars = book.getSetting(bi, v, "audio-phrase-end-chars");
		audioPhraseEndChars = VerseTextFormatter.normalizeText(audioPhraseEndChars);
	}

	private String replaceFootnotes(String strNew, BookModel v, BookContent xrefs) {
		String strID;
		String strCaller;
		String strCalled;
		String strResult = strNew;
		if (footnoteMatching) {
			Matcher m = getFootnotePattern().matcher(strNew);
			StringBuffer sb = new StringBuffer(strNew.length());

			while (m.find()) {
				strResult = m.group(3);
				strCaller = "";
				if (strResult != null) {
					strCaller = m.group(3).trim();
				}
				// A "-" caller becomes "+" when the module enables the auto-caller setting.
				if (strCaller.equals("-") && currentModule != null) {
					String strStartCaller = "crossref-caller-no-caller-to-auto";
					if (currentModule.getSettings().isEnabled(strStartCaller)) {
						strCaller = "+";
					}
				}
				// With a "-" caller and the default symbol style, the note is dropped: it is
				// replaced by nothing and never registered in xrefs.
				if (strCaller.equals("-") && crossRefSymbolStyle == NoteStyle.DEFAULT) {
					strID = "";
				} else {
					String strX = m.group(4);
					int nID = xrefs.addFootnote(strX, v);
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
							strID = wrapSpan(strId, strEnd);
							break;
						// Output formats other than HTML and APP drop the note markup.
						default:
							strID = "";
							break;
					}
				}

				// The generated markup is quoted so characters such as '$' or '\' in it are not
				// read as group references.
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

}
