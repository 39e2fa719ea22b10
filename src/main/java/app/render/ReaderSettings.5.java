package app.render;

import app.bible.navigation.BibleNavigator;
import app.bible.navigation.Book;
import app.bible.navigation.BookContent;
import app.bible.navigation.BookModel;
import app.bible.navigation.BookNames;
import app.bible.navigation.ChapterRequest;
import app.bible.navigation.ChapterSection;
import app.bible.navigation.Page;
import app.bible.navigation.Phrase;
import app.bible.navigation.Ref;
import app.bible.navigation.RefBuilder;
import app.bible.navigation.TextLevel;
import app.settings.ImageMode;
import app.settings.Locator;
import bookmarks.Bookmark;
import bookmarks.BookmarkList;
import insertions.Insertion;
import java.util.AbstractCollection;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import media.BorderImageSpec;
import media.ImageEntries;
import references.RenderListener;
import styles.Attributes2;
import styles.ItemKind;
import styles.Rules;
import text.StringUtils;
import text.TextFormatter;
import util.Constants;

/**
 * Renderer HTML dei capitoli: paragrafi, script audio, note e collegamenti ai riferimenti.
 */
public class ReaderSettings extends BaseRenderer {

    private ChapterSection[] sections;
    private BookContent currentContent;
    private boolean footnotesEnabled;
    private boolean linksEnabled;
    private boolean mathEnabled;
    private boolean inlineImages;
    private BibleNavigator book;
    private boolean indentPoetry = true;
    private String copyrightText = "";
    private String pendingSuffix = "";
    private String currentBookName;
    private String punctuation;
    private int audioStartTime;
    private int audioStopTime;

    private String closeQuotes;
    private String chapterVerseSeparator;
    private String chapterRangeSeparator;
    private String verseRangeSeparator;

    private void closeNotes(BookContent notes) {
        // Resetting the counter restarts note numbering for the next content.
        resetCounter();
        if (notes != null) {
            notes.reset();
        }
    }

    private boolean isPunctuation2(char c) { return punctuation.indexOf(c) >= 0; }

    private String stripSlashSeparators(String text) {
        // The longer form is replaced first. "a // b" becomes "a b"; the other order would leave
        // two spaces.
        return text.replace(" // ", " ").replace(" //", " ");
    }

    private void appendScripts(StringBuilder content) {
        // jQuery is loaded before the scripts that build on it.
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
        out.append("</li>");
        String style = styleAt(rb, size + 1);
        // When the next item is not a list item, every open list tag is closed, innermost first,
        // and removed from the state.
        if (StringUtils.isNotEmpty(style) && !Rules.getKinds(getCatalog().getStyle(style)).contains(ItemKind.LIST_ITEM)) {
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
        return closeQuotes.indexOf(c) >= 0;
    }

    private void writeParagraph(RefBuilder rb, StringBuilder out, BookContent content, ViewState state, int size, String style, EnumSet itemKinds, boolean lastLink, BookmarkList ml) {
        flushPendingBreak(out, state);
        if (isLastInSection(rb, size)) {
            appendSectionChange(out, content, state);
        }
        flushPendingParagraph(out, state);
        String paragraphStyle = normalizeTagName(style);
        boolean isPoetry = itemKinds.contains(ItemKind.POETRY);
        boolean isPlain = !isPoetry && !itemKinds.contains(ItemKind.LIST);
        if (isPlain) {
            // When a language code is pending, a plain "p" paragraph is rendered as "m".
            if (state.hasLanguage() && paragraphStyle.equals("p")) {
                paragraphStyle = "m";
            }
            state.setActive(true);
        } else {
            // The suffix reflects the width of the verse number that follows. Style "x" before
            // verse "12" becomes "x-vv", before "7" it becomes "x-v".
            if (indentPoetry && state.hasTitle() && styleAt(rb, size + 1).equals("v")) {
                paragraphStyle = (((Ref) rb.get(size + 1)).getNumber().length() > 1) ? paragraphStyle + "-vv" : paragraphStyle + "-v";
            }
            if (state.hasLanguage()) {
                paragraphStyle = "m";
            }
            // Only the first poetry or list paragraph after plain prose gets top spacing, because
            // the flag is cleared here.
            if (state.isActive()) {
                paragraphStyle = paragraphStyle + " top-spacing";
                state.setActive(false);
            }
        }
        String newContent = Constants.NEWLINE + openDiv(paragraphStyle);
        // Closes the previously buffered div before the new one is opened.
        if (state.hasContent()) {
            state.appendContent("</div>");
        }

        String txt = state.getContent() + newContent;
        currentStyle = paragraphStyle;
        // With a title the buffered markup is written out at once and the method returns.
        // Otherwise it stays buffered in the state.
        if (state.hasTitle()) {
            boolean showAnnotation = inlineImages && !lastLink && (style.equals("im") || style.equals("ip"));
            if (showAnnotation && !state.isLinked()) {
                flushPendingBreak(out, state);
                appendStudyBibleHeader(out, state, Constants.getString("Annotation_Notes"), mathEnabled);
            }
            out.append(txt);
            state.clearContent();
            // The drop cap is emitted once; clearing the language code prevents a second one.
            if (state.getLocator() == Locator.DROP_CAP && !showAnnotation && state.hasLanguage()) {
                appendDropCap(out, state);
                state.setLanguageCode("");
            }

            String title = cleanText(state.getTitle());
            // A block is opened only for a non-empty title that has a subtitle or belongs to a
            // multi-item builder.
            if (!StringUtils.isEmpty(title) && (state.hasSubtitle() || !rb.isSingle())) {
                String title2 = state.getSubtitle();
                String content2 = state.getFooter();
                Bookmark bookmark = ml.find(title2);
                String content3;
                // Phrase-level ids come from the phrase. Otherwise the id is footer, subtitle, "+"
                // and a counter: "A", "B", 3 give "AB+3".
                if (state.getTextDirection() == TextLevel.PHRASE_LEVEL) {
                    content3 = Phrase.buildId(content2 + title2, finishNote(state));
                } else {
                    state.incrementCounter();
                    content3 = content2 + title2 + "+" + state.getCounter();
                }
                openBlock(out, content3, bookmark, state);
            }
            state.setEnabled(true);
            if (isCrossRefTarget(state.getParent()) && state.getTitle().contains("\\k")) {
                collectKeywordSection(state.getEntry(), state.getTitle(), rb, size);
            }
            return;
        }
        state.setContent(txt);
    }

    private void appendFadeScript(StringBuilder content) {
        appendLine(content, "function fade(element, startcolor, endcolor, finalcolor, time_elapsed) {");
        appendLine(content, "");
        // One step every 50 ms, so 500 ms gives 10 steps. The final color is set explicitly at the
        // end because the stepped values are truncated.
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
        // A null book falls back to the navigator's first book.
        if (book == null) {
            book = this.book.getFirstBook();
        }
        String code = book.getCollection().getCode();
        // The collection code is followed by a 2-digit index, the book id and a 3-digit chapter.
        // Code "NT", index 1, book "ABC", chapter 5, verse 3 give "NT-01-ABC-005.html#v3".
        String name = (StringUtils.isNotEmpty(code) ? (code + "-") : "")
                + StringUtils.padZeros(getVerseIndex(book, cr.getBookId()), 2)
                + "-" + cr.getBookId()
                + "-" + StringUtils.padZeros(cr.getChapter(), 3)
                + ".html";
        if (cr.hasVerse()) {
            name = name + "#v" + cr.getVerse();
        }
        return name;
    }

    private boolean acceptAll(String s) {
        return true;
    }

    private String resolveReferences(String text, BookContent notes, Book book, BookModel bookModel) {
        if (!linksEnabled) {
            return stripLinks(text);
        }
        Pattern pattern = linkPattern();
        Matcher matcher = pattern.matcher(text);
        // Matcher.appendReplacement and appendTail take a StringBuffer here.
        StringBuffer sb = new StringBuffer(text.length());
        while (matcher.find()) {
            String display = matcher.group(2);
            String target = matcher.group(3);
            String linkHref = new Attributes2(target, "link-href").getValue("link-href");
            String content = StringUtils.isNotEmpty(linkHref) ? linkHref : display;
            String label = StringUtils.isNotEmpty(linkHref) ? display : null;
            // For link-href targets the separators are forced to ":" and "-" while resolving, then
            // restored so later matches use the configured ones.
            String chSep = this.chapterVerseSeparator;
            String verseSep = this.verseRangeSeparator;
            if (StringUtils.isNotEmpty(linkHref)) {
                setVerseSeparator(":");
                setVerseRangeSeparator("-");
            }
            // Quoting keeps "$" and "\" in the generated HTML from being read as group references.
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
        // Every element must be a String, or the cast fails with ClassCastException.
        for (String item : (List<String>) list) {
            if (item.equals(value)) {
                count++;
            }
        }
        return count;
    }

    private boolean isInlineText(Ref ref, EnumSet itemKinds) {
        String rmarker = StringUtils.nullToEmpty(ref.getMarker());
        // Only text refs count, excluding section headings and the qa, qd, sp and d markers.
        return ref.isText()
                && !itemKinds.contains(ItemKind.SECTION_HEADING)
                && !rmarker.equals("qa") && !rmarker.equals("qd") && !rmarker.equals("sp")
                && !rmarker.equals("d");
    }

    private String applyRubyTags(String text) {
        // This cheap check skips the regex when no ruby marker is present.
        if (!text.contains("\\rb") && !text.contains("\\+rb")) {
            return text;
        }
        Matcher matcher = rubyPattern().matcher(text);
        StringBuffer sb = new StringBuffer(text.length());
        while (matcher.find()) {
            // Group 3 can be absent; an empty base text still gets its gloss.
            String content = matcher.group(3) != null ? matcher.group(3) : "";
            Attributes2 attrs = new Attributes2(matcher.group(5), "gloss");
            String replacement = content;
            if (attrs.has("gloss")) {
                String gloss = attrs.getValue("gloss");
                StringBuilder sbReplacement = new StringBuilder();
                sbReplacement.append("<ruby>");
                // A colon-split gloss annotates character by character. "ABC" with "a:b" gives
                // A(a) B(b) C; gloss parts beyond the text length are dropped.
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

    private void appendAudioTimings(StringBuilder sb, BookModel bookModel, Page page) {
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
        // -1 means no start has been captured yet. The first phrase written on a single-file page
        // sets it, and stop follows the last one written.
        this.audioStartTime = -1;
        this.audioStopTime = 0;
        boolean singleFile = bookModel.isSingleAudioFile();
        int count = 0;
        Iterator<Phrase> it = phrases.iterator();
        while (it.hasNext()) {
            Phrase p = it.next();
            // With one audio file for the whole book, only phrases of this page belong to it.
            // Otherwise every phrase in the layout is written.
            if (!singleFile || p.getPageNumber() == page.getNumber()) {
                int start = p.getStart();
                int stop = p.getEnd() > p.getStart() ?
                          Math.max(p.getEnd() - 250, p.getStart()) : (p.getStart() + 10000);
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
                // The trailing comma depends on the count against the size of the whole
                // collection, not on the number of phrases written.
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

    private boolean isNotSpecial(EnumSet set) {
        return !set.contains(ItemKind.REFERENCE) && !set.contains(ItemKind.SECTION_HEADING)
                && !set.contains(ItemKind.ILLUSTRATION) && !set.contains(ItemKind.VIDEO);
    }

    private String resolveReferencesSimple(String content, BookContent notes, Book book, BookModel bookModel) {
        return resolveLinks(content, notes, book, bookModel, null);
    }

    private void appendAudioControls(StringBuilder sb, BookModel bookModel) {
        // Skipped when no positive start time was captured, unless the model is a single-file
        // story.
        if (this.audioStartTime <= 0 && !BookModel.isSingleFileStoryModel(bookModel)) {
            return;
        }
        appendLine(sb, "// Audio start and stop times");
        appendLine(sb, "var startTime = " + formatSeconds(this.audioStartTime) + ";");
        appendLine(sb, "var stopTime  = " + formatSeconds(this.audioStopTime) + ";");
        appendLine(sb, "");
        appendLine(sb, "var audio = document.getElementById(\"audio\");");
        // The generated script jumps to the start time once the audio is playable, then pauses and
        // rewinds when playback passes the stop time.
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
        if (state.isLinked()) {
            out.append(Constants.NEWLINE);
            // Two breaks, or three when content follows. The flag is cleared, so they are emitted
            // once.
            out.append(lineBreak());
            out.append(lineBreak());
            if (content) {
                out.append(lineBreak());
            }
            state.setLinked(false);
        }
    }

    private ImageEntries collectIllustrations(Book book, BookModel bm, Page page) {
        ImageEntries images = new ImageEntries("illustration");
        // Without a model or page the result is empty. An image with several matching placements
        // is added once for each.
        if (bm == null || page == null) {
            return images;
        }
        for (BorderImageSpec img : this.book.getMedia().getImages()) {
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
        return bm != null && bm.isGlossary();
    }

    private String resolveLinks(String chapter, BookContent notes, Book book, BookModel bookModel, String str) {
        // Returned unchanged when links are off, no notes collection is given, or the text is
        // excluded.
        if (!this.linksEnabled || notes == null || isExcluded(chapter)) {
            return chapter;
        }
        Pattern versePattern = versePattern(book);
        RenderListener dispatcher = new RenderListener();
        dispatcher.setUseCurrentBook(true);
        String chapter2 = replaceMatches(versePattern, chapter, notes, dispatcher, book, bookModel, str);
        // Keyword highlighting runs only when some book names were left unresolved.
        return dispatcher.hasUnresolved() ? applyKeywordHighlights(notes, book, bookModel, str, chapter2, dispatcher) : chapter2;
    }

    private void flushPendingParagraph(StringBuilder out, ViewState state) {
        if (state.isEnabled()) {
            closeElement(out);
            state.setEnabled(false);
        }
    }

    private String langAttribute(Book book, BookModel bookModel) {
        String prefix = "";
        // The page settings prefix takes precedence over the book text config. No attribute is
        // written when both are empty.
        if (bookModel.getPageSettings().hasPrefix()) {
            prefix = bookModel.getPageSettings().getPrefix();
        } else if (book.getTextConfig().hasPrefix()) {
            prefix = book.getTextConfig().getPrefix();
        }
        return StringUtils.isNotEmpty(prefix) ? " lang=\"" + prefix + "\"" : "";
    }

    private boolean isHorizontalRule(String trim) {
        if (!StringUtils.isNotEmpty(trim)) {
            return false;
        }
        String trim2 = trim.trim();
        // Needs more than two characters of one repeated mark after trimming. "---" counts; "--"
        // and "-*-" do not.
        return trim2.length() > 2
                && (StringUtils.consistsOf(trim2, '-') || StringUtils.consistsOf(trim2, '*') || StringUtils.consistsOf(trim2, '_'));
    }

    // Turns each scripture reference found by the pattern into a link; a bare number
    // counts as a chapter of the book named last.
    private String replaceMatches(Pattern pattern, String text, BookContent notes, RenderListener listener, Book book, BookModel bookModel, String label) {
        Matcher matcher = pattern.matcher(text);
        StringBuffer sb = new StringBuffer(text.length());
        // Starts from the current book, so a reference without a book name resolves against it
        // when the listener allows.
        String previousBook;
        if (bookModel != null) {
            previousBook = bookModel.getBookId();
        } else {
            previousBook = "";
        }
        while (matcher.find()) {
            // A match made only of digits is never read as a named reference here. It goes to the
            // else branch below as a chapter of the last book seen.
            boolean numberOnly = StringUtils.isInteger(matcher.group(0));
            String bookName = matcher.group(2);
            String bookId;
            if (!numberOnly) {
                if (StringUtils.isNotEmpty(bookName)) {
                    bookId = book.findBookId(bookName);
                    // With a label given, a raw name the book knows is accepted as its own id when
                    // no lookup matched.
                    if (bookId == null && StringUtils.isNotEmpty(label) && book.hasBook(bookName)) {
                        bookId = bookName;
                    }
                    if (!listener.ignoreUnresolved()) {
                        // A name matching more than one book is treated as unresolved rather than
                        // guessing.
                        if (book.countMatches(bookName) > 1) {
                            bookId = null;
                        }
                        if (bookId == null) {
                            listener.getUnresolved().add(bookName);
                        }
                    }
                    // Cleared after an explicit name. It is set again at the end only if that name
                    // resolved, so bare numbers after an unresolved name stay unlinked.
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
                    String chapter = matcher.group(10);
                    int chapterNumber = TextFormatter.parseNumber(chapter);
                    String separator = StringUtils.nullToEmpty(matcher.group(11));
                    // A non-breaking hyphen is read as the plain range hyphen when that is the
                    // configured verse range separator.
                    if (separator.equals("\u2011") && verseRangeSeparator.equals("-")) {
                        separator = "-";
                    }
                    String rest = matcher.group(12);
                    int chapterCount = BookNames.getChapterCount(bookId);
                    // In a one-chapter book the number after the name is a verse. Example: chapter
                    // "3", separator equal to the verse range separator, rest "5" gives verse text
                    // "3-5" in chapter 1.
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
                    // No verse part, so the link points at the whole chapter.
                    if (rest == null) {
                        ChapterRequest ref = new ChapterRequest(bookId, chapterNumber, "");
                        listener.addReference(ref);
                        String linkText = before + bookPrefix + chapter + after;
                        replacement = buildAnchor(buildReferenceLink(book, ref, notes), linkText, label);
                    } else if (separator.equals(chapterRangeSeparator) && chapterCount > 1) {
                        replacement = formatChapterRange(text, notes, listener, book, label, bookId, bookPrefix, before, after, chapter + chapterRangeSeparator + rest);
                    } else {
                        // In a multi-chapter book, a separator that is not the chapter-verse one
                        // leaves the matched text unlinked.
                        replacement = !separator.equals(this.chapterVerseSeparator) && chapterCount != 1 ? matcher.group(9)
                                : formatVerseRange(text, notes, listener, book, label, bookId, bookPrefix, before, after, chapter, chapterNumber, rest);
                    }
                } else {
                    // Neither reference form matched, so the match is dropped from the output.
                    replacement = "";
                }
                matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
                // The resolved book becomes the context for following bare numbers.
                previousBook = bookId;
            } else {
                String escaped;
                if (numberOnly && StringUtils.isNotEmpty(previousBook)) {
                    int chapterNumber = StringUtils.toInteger(matcher.group(0));
                    String fallback;
                    // A bare number is linked only if it fits within the previous book's chapter
                    // count. Otherwise the label, or the raw text, is kept.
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
                    // Unlinked matches show the label when one is given, else the original text.
                    escaped = Matcher.quoteReplacement(StringUtils.isNotEmpty(label) ? label : matcher.group(0));
                }
                matcher.appendReplacement(sb, escaped);
            }
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    private void appendNoteSections(StringBuilder sb, Book book, BookContent bookContent) {
        if (bookContent.hasFootnotes() || bookContent.hasCrossReferences() || bookContent.hasEndnotes()) {
            appendLine(sb, "");
            appendLine(sb, "// Footnotes and Cross-references");
            // Footnotes and endnotes share the "footnotes" map and are told apart by the F and E
            // prefixes.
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
        // Glossary entries are written even when there are no notes or cross-references.
        if (bookContent.hasGlossaryEntries()) {
            appendLine(sb, "");
            appendLine(sb, "// Glossary entries");
            appendFootnoteMap(sb, book, bookContent.getGlossaryEntries(), "glossary", "G");
        }
    }

    private void flushPendingBreak(StringBuilder out, ViewState state) {
        if (state.hasPendingBreak()) {
            closeElement(out);
            state.setPendingBreak(false);
        }
    }

    private String getLaunchIconName() {
        return book.getTheme().isDark() ? "ic_launch_24_white.png" : "ic_launch_24_black.png";
    }

    private boolean shouldShowImages(BookModel bm) {
        ImageMode imageMode = ImageMode.fromCode(resolveMessage("display-images-in-bible-text", ImageMode.NORMAL.getCode()));
        // Non-special models always show images; special script models show them unless the mode
        // is HIDDEN.
        return (!BookModel.isSpecialScriptModel(bm)) || imageMode != ImageMode.HIDDEN;
    }
}
