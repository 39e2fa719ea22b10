package app.render;

import app.bible.navigation.Book;
import app.bible.navigation.BibleNavigator;
import app.bible.navigation.BookContent;
import app.bible.navigation.BookModel;
import app.bible.navigation.ChapterRequest;
import app.bible.navigation.ChapterSection;
import app.bible.navigation.Page;
import app.bible.navigation.RefBuilder;
import app.bookmark.Bookmark;
import app.common.Constants;
import app.common.OutputFormat;
import app.media.ItemList;
import app.media.VideoItem;
import app.selection.ReferenceList;
import app.selection.SelectionList;
import app.settings.ImageMode;
import app.settings.Locator;
import app.settings.NoteStyle;
import app.settings.ReaderConfig;
import app.util.StringUtils;
import app.util.TagUtils;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReaderSettings extends BaseRenderer {

    private BibleNavigator book;

    // Book-related members.
    private Book currentModule = null;
    private BookContent footnoteIndex;
    private ChapterSection[] footers; // For verse-by-verse display in multiple versions.

    private Pattern formatPattern = null; // Regex pattern for references in text.
    private Pattern chapterRangePattern = null; // Regex pattern for chapter ranges in text.
    private Pattern emphasisPattern = null; // Regex pattern for verse ranges in text.
    private Pattern crossRefPattern = null; // Regex pattern for cross-references.
    private Pattern footnotePattern = null;

    // Marks.
    private String currentPage;
    private String closeQuotes;
    private String bodyClass2;

    // Footnotes.
    private NoteStyle crossRefSymbolStyle;

    private ItemList matchedRules;

    // Other flags.
    private boolean hasIntro = false;
    private boolean chapterNumbersEnabled = true; // Show chapter numbers.
    private boolean compact = false;

    private int counter = 0; // Advancing sequence count for note labels.

    private String chapterVerseSeparator; // Separates chapter and verse.
    private String chapterRangeSeparator; // Separates two chapter numbers.
    private String verseRangeSeparator; // Separates two verse numbers.
    private String linkBase; // Separates references in a list.
    private String bookNamesPattern; // The prefixes and suffixes for chapter references.

    private ReaderListener listener;
    private ReaderConfig bookStore;
    private boolean hasPreviewImage = false;

    private boolean bookmarksOpen;
    private String currentBookName;
    private String chapterTitle;

    private boolean isPopupMode() {
        return hasPreviewImage;
    }

    private boolean isInlineMode() {
        return bookmarksOpen;
    }

    private String playIconSource() {
        // APP and unknown formats use the bare file name. Only HTML goes through imagePath.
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

        BookModel mod = module.getModel(ref.getModelId());
        Page page = (mod != null) ? mod.findPage(ref.getChapter()) : null;

        final RefBuilder verses = new RefBuilder(); // To hold highlighted verse elements.
        if (page != null) {
            // A range spanning chapters highlights from fromVerse on the first page, then walks
            // the following pages. It stops at the page for toChapter, at the end of the model, or
            // after getHeadingLevel() - 1 further pages.
            if (ref.spansChapters()) {
                int paraFromVerseId = StringUtils.toInt(page.getVerseRange());

                highlightRange(page, verses, ref.getFromVerse(), paraFromVerseId);

                Page txt2 = page;
                boolean done = false;
                int temp = 1;
                while (!done && temp < getHeadingLevel()) {
                    Page txt3 = mod.getNextPage(txt2);
                    if (txt3 != null) {
                        if (txt3.getChapterNumber() == ref.getToChapter()) {
                            highlightRange(txt3, verses, 0, ref.getToVerse());
                            done = true;
                        } else {
                            // Pages in the middle of the range get 0, 0. The page for toChapter
                            // gets 0 up to toVerse.
                            highlightRange(txt3, verses, 0, 0);
                        }
                        temp++;
                        txt2 = txt3;
                    } else {
                        break;
                    }
                }
            } else {
                int paraFromVerseId = ref.getToVerse();
                // A toVerse of zero or less means a single verse, so the range is fromVerse to
                // fromVerse.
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
            // The index in the reference list becomes the L- link target.
            int at = whichbook.getReferences().add(ref);
            write(divStartWithId("icon-launch " + floatClass(), null));
            String iml = "<img src=\"" + getLaunchIconName() + "\" />";
            write("<a href=\"L-" + at + "\">" + iml + "</a>");
            write(divEnd());
        }

        // Write the reference.
        content.append(div("ref", null, span("ref", book.formatReference(module, ref))));

        loadAudioPhraseEnds(module, mod);

        // Write the main text.
        if (!verses.isEmpty())
            renderChapter(verses, module, mod, page, content, whichbook);

        return content.append("</body>").toString();
    }

    /**
     * This runs once per state. Setting linked stops later calls from opening the block again. Two
     * divs are opened, or three with idBtn, and none are closed here.
     */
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
            // The index ties the container id VIDEO<n> to the link VIDEO-<n>, for example VIDEO3
            // and VIDEO-3.
            int at = whichBook.getVideoIndex(item);
            String videoTag = "VIDEO" + at;
            String videoId = " id=\"" + videoTag + "\"";
            String videoLink = resolveLinkUrl(item);
            String videoImage = " style=\"background-image:url('" + videoLink + "');\"";
            String btnPlay = playIconSource();
            String videoType = "video-container";

            sb.append(Constants.NEW_LINE);
            sb.append(Constants.NEW_LINE);
            sb.append(divStart("video-block"));
            sb.append(Constants.NEW_LINE);
            // JESUS items get no 16-9 class. They get a variant class that depends on calc support
            // instead.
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
            // Link choice order is app video links, then a URL, then a file name. When none
            // applies, the container has no play link.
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
                    href = VideoItem.buildOnlineUrl(item.getUrl(), true, book.getSession().getVideoOptions());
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
            sb.append(divEnd());
            sb.append(Constants.NEW_LINE);

            if (item.hasTitle() && hasSetting("video-show-titles")) {
                sb.append(divStart("video-title"));
                sb.append(span("video-title", item.getTitle()));
                sb.append(divEnd());
                sb.append(Constants.NEW_LINE);
            }

            sb.append(divEnd());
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

    private boolean isVideoVisible(final BookModel chapterInfo) {
        ImageMode pvm = ImageMode.fromString(resolveMessage("display-videos-in-bible-text", ImageMode.NORMAL.getId()));

        // Videos are hidden only for special script models when the setting is HIDDEN.
        return !BookModel.isSpecialScriptModel(chapterInfo) || pvm != ImageMode.HIDDEN;
    }

    private boolean isVisible(final ChapterRequest ref, final Book currentModule) {
        // A reference without a book id passes the book check. A model id is checked against the
        // named book, or the current module, and fails when that book is not found.
        boolean ok = ref.hasBookId() ? book.hasBookCode(ref.getBookId()) : true;
        if (ok && ref.hasModelId()) {
            Book tempModule = (ref.hasBookId()) ? book.findBook(ref.getBookId()) : this.currentModule;
            ok = (tempModule != null) ? tempModule.hasModel(ref.getModelId()) : false;
        }
        return ok;
    }

    private boolean isShowVerseNumbers(final BookModel chapterInfo) {
        // Enable or disable verse numbers.
        boolean sv = hasSetting("show-verse-numbers");
        // The chapter's property takes precedence, with the global setting passed as the default.
        if (chapterInfo != null)
            sv = StringUtils.toBoolean(chapterInfo.getProperties().get("show-verse-numbers"), sv);

        return sv;
    }

    private boolean isShowChapterNumbers(final BookModel chapterInfo) {
        // Flag to enable or disable chapter numbers in the layout.
        boolean sc = chapterNumbersEnabled;
        if (chapterInfo != null)
            sc = StringUtils.toBoolean(chapterInfo.getProperties().get("show-chapter-numbers"), sc);

        return sc;
    }

    private Locator chapterNumberFormat(final BookModel chapterInfo) {
        // The style of chapter number to use.
        Locator result = bookStore.getChapterNumberFormat();
        if (chapterInfo != null) {
            String numFormat = chapterInfo.getProperties().get("chapter-number-format");
            if (StringUtils.isNotEmpty(numFormat))
                result = Locator.fromString(numFormat);
        }
        return result;
    }

    /**
     * The width is scaled relative to the first book's text scale. Example: base 100, current 120
     * and base size 16 give 16 * 1.2 = 19.2, truncated to 19.
     */
    private int computeScaledWidth(final Book currentModule, final BookModel chapterInfo) {
        // Determine scaled width.
        int baseWidth = book.getFirstBook().getTextScale().getValue();

        int curWidth = currentModule.getTextScale().getValue();
        if (chapterInfo != null && !chapterInfo.getTextScale().isEmpty())
            curWidth = chapterInfo.getTextScale().getValue();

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
        // APP adds the reference to the book's list on every call and links to its index, such as
        // EPUB links only for selected books. Other formats get an empty string.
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

    private String renderSeparatedReferences(final String val, final BookContent whichbook, final ReferenceList state,
                                             final Book module, final String schemaOut, final String book, final String btl, final String btb,
                                             final String te, final String matchText) {
        // Links each chapter or chapter range in the matched text.
        String result = "";
        boolean isFirst = true;
        int count = 0;
        int index = 0;

        // The matches are counted in a first pass so the loop below can tell which match is last;
        // only the last one gets the trailing text te. The reset is required before matching
        // again.
        Matcher m = chapterPattern().matcher(matchText);
        while (m.find())
            count++;

        m.reset();
        while (m.find()) {
            String schemaIn = m.group(1);
            String toChapter = m.group(2);
            String chapterRangeLink = schemaIn;

            if (toChapter != null) {
                // A right-to-left mark (U+200F) goes before the separator when hasBidiMark reports
                // one in val.
                if (hasBidiMark(val)) {
                    chapterRangeLink = schemaIn + "\u200f" + chapterRangeSeparator + toChapter;
                } else {
                    chapterRangeLink = schemaIn + chapterRangeSeparator + toChapter;
                }
            }

            ChapterRequest ref = new ChapterRequest(book, schemaIn, "");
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

    private String renderVerseReferences(final String val, final BookContent whichbook, final ReferenceList state,
                                         final Book module, final String schemaOut, final String book, final String btl, final String btb,
                                         final String te, final String otherText, final int clc, final String ending) {
        // Verse-separated references within chapter links go here.
        String result = "";
        boolean isFirst = true;

        int count = 0;
        int index = 0;
        // The same two passes are used as for chapters: count, reset, then build, so te lands only
        // on the final verse link.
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

                    // With no chapter text, the verse is joined by a space. Otherwise the
                    // chapter-verse separator is used: "John 3" and "16" give "John 3:16".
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

    /**
     * A non-empty schemaOut replaces the link text completely. The span and anchor are added only
     * when lnk is non-empty.
     */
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

        // A "." separator must be escaped, otherwise it would match any character.
        String physSep = (chapterVerseSeparator.equals(".")) ? "\\." : chapterVerseSeparator;
        String linkSep = (linkBase.equals(".")) ? "\\." : linkBase;

        // When the range separator is "-", a non-breaking hyphen (U+2011) is accepted as well.
        String chapRange = chapterRangeSeparator.equals("-") ? chapterRangeSeparator + "|\\u2011"
                : chapterRangeSeparator;
        // The groups are chapter, verse, range separator, chapter and verse, so with ":" and "-"
        // the text 3:16-4:2 yields 3, 16, -, 4 and 2.
        String chapterLink = "(\\d{1,3})" + physSep + "(\\d{1,3})(" + chapRange + ")(\\d{1,3})" + physSep + "(\\d{1,3})";

        String payload = chapterRangeSeparator;
        // The separator alternatives are the chapter range separator, plus the verse range
        // separator when it differs, with "-" escaped.
        if (!payload.equals(verseRangeSeparator)) {
            payload += "|" + (verseRangeSeparator.equals("-") ? "\\-" : verseRangeSeparator);
        }

        payload = (chapterRangeSeparator.equals("-") || verseRangeSeparator.equals("-")) ? payload + "|\\u2011"
                : payload;

        // This negative lookahead stops a number from being taken as a verse when it actually
        // starts a new chapter-and-verse, or when it is followed by a capitalised word such as a
        // book name.
        final String test = "(?!(\\d*" + physSep + "\\d)|(\\d?\\p{Lu})|(\\d?\\s\\p{Lu}))";
        final String expression = "\\d{1,3}" + test + "(?:[\\u200f]?(?:" + payload + ")\\d{1,3})?";
        String otherstuff = "(" + expression + "(?:" + linkSep + "\\s?" + expression + ")*)";
        String alternative = "([" + payload + physSep + "])";
        String SEPARATED_CHAPTER = "(\\d{1,3})(?:[\\u200f]?" + alternative + otherstuff + ")?";

        String ALTERNATIVE = "(" + chapterLink + ")|(" + SEPARATED_CHAPTER + ")";
        // When no book names are configured, firstBit is the empty group "()" rather than nothing,
        // so the group numbers of everything after it stay the same either way.
        String MAIN_PATTERN = firstBit + "(?:(" + verses + ")\\s)?" + "(?:" + ALTERNATIVE + ")" + firstBit;


        // Prevent linking within HTML tags by ignoring these patterns.
        final String HTML_TAGS = "(?![^<]*>|[^<>]*</)";

        MAIN_PATTERN = MAIN_PATTERN + HTML_TAGS;
        return compile(MAIN_PATTERN);
    }

    private Pattern verseRangePatternFor() {
        if (emphasisPattern == null) {
            // The separator is placed first inside the character class below, so a "-" there is
            // literal. Group 1 is the first verse and group 2 is the optional end verse; 5-7 gives
            // 5 and 7.
            String mainVerseRange = (verseRangeSeparator.equals("-")) ? verseRangeSeparator + "\\u2011"
                    : verseRangeSeparator;

            String mainRef = "(\\d{1,3})(?:[\\u200f]?[" + mainVerseRange + "](\\d{1,3}))?";
            emphasisPattern = compile(mainRef);
        }
        return emphasisPattern;
    }

    private Pattern versePattern(final Book module) {
        // The compiled pattern is cached. The separator setters clear it so that it is rebuilt
        // with the new separators.
        if (formatPattern == null) {
            // An optional "1 ", "2 " or "3 " prefix is allowed before the name. The module's extra
            // letters are added with "-" escaped so that it stays literal inside the class.
            String newVerses = "(?:[123] )?[\\w\\p{L}]" + "[\\w\\p{L}\\p{M}\\s" + book.collectLetters(module).replace("-",
                    "\\-") + "]*";
            formatPattern = compileReferencePattern(newVerses, module);
        }
        return formatPattern;
    }

    private Pattern chapterPattern() {
        if (chapterRangePattern == null) {
            // This is built like the verse range pattern. Group 1 is the first chapter and group 2
            // is the optional end chapter.
            String chapterRange = (chapterRangeSeparator.equals("-")) ? chapterRangeSeparator + "\\u2011"
                    : chapterRangeSeparator;

            String bookReference = "(\\d{1,3})(?:[\\u200f]?[" + chapterRange + "](\\d{1,3}))?";
            chapterRangePattern = compile(bookReference);
        }
        return chapterRangePattern;
    }

    private Pattern crossRefTagPattern() {
        if (crossRefPattern == null) {
            // Group 1 is a backslash marker starting with x, with an optional *. Group 2 is the
            // text up to the next \x or the end. For \xo 3:16 \xt John 3:16 the result is (xo,
            // "3:16 ") and then (xt, "John 3:16").
            crossRefPattern = compile("\\\\(x[a-z]+\\*?)(.*?)(?=\\\\x|$)");
        }
        return crossRefPattern;
    }

    private String symbolFor(final String marker) {
        return nextLabel(marker, crossRefSymbolStyle, chapterTitle);
    }

    private String nextLabel(String val, final NoteStyle noteSymbol, final String notePlaceholder) {
        // The symbol or label preceding a footnote or cross-reference.
        switch (noteSymbol) {
            case CUSTOM_SYMBOL:
                val = notePlaceholder;
                break;

            // This always yields "a", but the counter still advances.
            case CUSTOM_SEQUENCE:
                val = "a";
                counter++;
                break;

            case ABC:
                // 97 is 'a' and the modulo wraps after z: a counter of 0 gives a, 27 gives b.
                val = Character.toString((char) (97 + (counter % 26)));
                counter++;
                break;

            default:
                // Only "+" is replaced by the next automatic letter. Any other marker is kept as
                // given.
                if (val.equals("+")) {
                    val = Character.toString((char) (97 + (counter % 26)));
                    counter++;
                }
        }

        return val;
    }

    /**
     * Positions are one-based. 0 means the verse is not in the verse map.
     */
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

    /**
     * Regex alternation takes the first alternative that matches. Gen|Genesis would stop after
     * "Gen", so sorting gives Genesis|Gen.
     */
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
            currentPage = "\u2018\u201C\u00BB\u203A\"";
            closeQuotes = "\u2018\u201C\u00BB\u203A";
        } else {
            currentPage = "\u2019\u201D\u00BB\u203A\"";
            closeQuotes = "\u2019\u201D\u00BB\u203A";
        }
        bodyClass2 = ")]";
    }

    private void notifyListener(final Book func, final BookModel error, final Page boconto) {
        if (listener != null) {
            listener.onPageChanged(func, error, boconto);
        }
    }

    private void prepareFragments(BookModel tempchap, Page boconto) {
        // Finds the same page in each other selected book for verse-by-verse display.
        footers = null;
        // Index 0 is the main book, so other book i goes into slot i - 1. A slot stays null when
        // that book lacks the model, has the same display text, or lacks the page. The chapter is
        // 0 when boconto is null.
        if (tempchap != null && bookStore.getLayoutMode() == LayoutMode.VERSE_BY_VERSE) {
            List<Book> books = book.getSelectedBooks();
            int cou = books.size();
            if (cou > 1) {
                ChapterSection[] head = new ChapterSection[books.size() - 1];
                int livechapterId = (boconto != null) ? boconto.getChapterNumber() : 0;

                for (int i = 1; i < books.size(); i++) {
                    Book mod2 = books.get(i);
                    BookModel str1chap = mod2.getModel(tempchap.getLabel());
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

    private String cssClass(final BookModel tempchap) {
        // HTML takes precedence over the layout mode, and verse-by-verse takes precedence over
        // story.
        return outputFormat == OutputFormat.HTML ? "browser"
                : bookStore.getLayoutMode() == LayoutMode.VERSE_BY_VERSE ? "verse-by-verse"
                : BookModel.isPictureStoryModel(tempchap) ? "story" : "single";
    }

    private String titleFor(final Book currentModule, final BookModel tempchap) {
        return renderChapterPage(currentModule, tempchap, tempchap.getIntroPage());
    }

    private void openDiv(final StringBuilder result, final String id, final ViewState state) {
        // Opens a text div without a highlight.
        openBlock(result, id, null, state);
    }

    private void openBlock(final StringBuilder result, String id, final Bookmark hl, final ViewState state) {
        // Opens a text div and sets its classes.
        String look = "txs";

        // In HTML, only ids found in the page layout open a div. Otherwise nothing is appended and
        // visible is false, so callers must check it. Unknown formats return without touching
        // visible.
        switch (outputFormat) {
            case APP:
                // APP classes accumulate, for example "txs seltxt hlp3".
                if (state.isLocked())
                    look += " seltxt";

                if (hl != null)
                    look += " hlp" + hl.getColorIndex();
                break;

            case EPUB:
                break;

            case HTML:
                Object recent = state.hasPageLayout() ? state.getPageLayout().find(id) : null;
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

        // Targets starting with r- are passed through unchanged. Others are parsed, and null means
        // no link: the reference is not available, or no target exists for this format.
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

}
