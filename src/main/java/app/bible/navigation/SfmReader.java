/*
 * read clears the model, strips a leading byte order mark, hands the text to readHtml or readSfm
 * according to the model's page format, then sorts the pages and clears the visible-page list.
 * readSfm scans for markers, and each paragraph-level marker closes the item opened by the one
 * before it. addItem turns that item into a Ref, switches the current page on each chapter marker,
 * and decides whether BookModel has already placed it. baseOf serves both the inline test and
 * kindsOf, so a change there affects both.
 */
package app.bible.navigation;

import html.HtmlProcessor;
import styles.ItemKind;
import util.StringUtils;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the text of one book into its BookModel. SFM text (USFM-like markers) is split into one
 * Ref per paragraph-level marker: "\c N" starts page N (the chapter) and is kept as its first
 * item, "\v 16 text" gives a "v" item whose text starts with the verse number, headings ("\s",
 * "\ms"...) and paragraphs ("\p", "\q1"...) give items of their own. Character and note markers
 * (footnotes "\f ...\f*", cross references "\x ...\x*", "\w", "\nd"...) stay inside the text of
 * the item they appear in; the renderer handles them there. Lines that start without a marker
 * continue the item before them. Before the first chapter, book headers ("\id", "\h", "\toc1"),
 * major titles ("\mt") and introduction markers ("\is", "\ip"...) go where BookModel puts them;
 * other items there go to the introduction page. HTML books become the content of their pages.
 */
public class SfmReader {

    /**
     * Group 1 is the marker name: an optional leading + for a nested marker, then letters, digits
     * or hyphens, then an optional closing *; "\nd*" gives "nd*" and "\+w" gives "+w".
     */
    private static final Pattern MARKER = Pattern.compile("\\\\(\\+?[A-Za-z0-9-]+\\*?)");

    // Character and note markers: they stay inside the text of the current item.
    private static final Set<String> INLINE = new HashSet<>(Arrays.asList(
            "f", "fe", "ef", "x", "ex", "fr", "fk", "fq", "fqa", "fl", "fw", "fp", "fv", "ft", "fdc",
            "fm", "xo", "xk", "xq", "xt", "xta", "xop", "xot", "xnt", "xdc", "rq", "add", "bk", "dc",
            "k", "nd", "ord", "pn", "png", "addpn", "qt", "sig", "sls", "tl", "wj", "em", "bd", "it",
            "bdit", "no", "sc", "sup", "w", "wg", "wh", "wa", "rb", "pro", "jmp", "fig", "ndx", "va",
            "vp", "ca", "qs", "qac", "litl", "lik", "liv", "th", "thr", "thc", "tc", "tcr", "tcc",
            "zbr", "cat", "ior", "iqt"));

    private SfmReader() {
    }

    /**
     * Replaces the pages of the model by those read from the text of its book file.
     */
    public static void read(BookModel model, String text) {
        // Reset comes first, so a null text still leaves the model without its old pages; that
        // path returns before sorting.
        model.reset();
        if (text == null) {
            return;
        }
        if (text.startsWith("\uFEFF")) {
            text = text.substring(1);
        }
        if (model.getFormat() == PageFormat.HTML) {
            readHtml(model, text);
        } else {
            readSfm(model, text);
        }
        model.sortPages();
        model.clearVisiblePages();
    }

    private static void readHtml(BookModel model, String text) {
        // Text that HtmlProcessor accepts is processed into the model's pages, and the model is
        // marked rendered; any other HTML becomes the content of page 1 as it stands.
        if (HtmlProcessor.canProcess(text)) {
            new HtmlProcessor(model).process(text, null);
            model.setRendered(true);
        } else {
            model.getOrCreatePage(1).setContent(text);
        }
    }

    private static void readSfm(BookModel model, String text) {
        Page page = null;
        String marker = null;
        int start = 0;
        // Only paragraph markers cut the text: marker holds the name of the open item and start
        // the offset where its content begins, so inline markers stay inside the slice.
        Matcher matcher = MARKER.matcher(text);
        while (matcher.find()) {
            String name = matcher.group(1);
            if (!isParagraphMarker(name)) {
                continue;
            }
            // Text before the first paragraph marker belongs to no item and is dropped.
            if (marker != null) {
                // The open item's content runs up to the start of this marker; the returned page
                // replaces the current one, which changes only on \c.
                page = addItem(model, page, marker, text.substring(start, matcher.start()));
            }
            marker = name;
            start = matcher.end();
        }
        // The last item has no marker after it, so its content runs to the end of the text;
        // nothing is added when the text has no paragraph marker.
        if (marker != null) {
            addItem(model, page, marker, text.substring(start));
        }
    }

    /**
     * Adds one item and returns the page that the items after it go to.
     */
    private static Page addItem(BookModel model, Page page, String marker, String content) {
        // Continuation lines join with a single space
        String value = content.trim().replaceAll("\\s*[\\r\\n]+\\s*", " ");
        // "\c 3" gives the value "3": page 3 is created or reused, and the chapter Ref is added to
        // it before the items that follow.
        if (marker.equals("c")) {
            int number = StringUtils.toInt(value);
            page = model.getOrCreatePage(number);
            page.addTextItem(new Ref(marker, "", value));
            return page;
        }
        // A \cl before the first chapter labels every chapter of the book.
        EnumSet<ItemKind> kinds = marker.equals("cl") && page == null ? EnumSet.of(ItemKind.BOOK_HEADER) : kindsOf(marker);
        // page is null before the first chapter; when addTextElement returns null, nothing more is
        // added.
        Ref item = model.addTextElement(page, marker, kinds, value);
        // These kinds are left wherever addTextElement filed them and are never added to a page
        // here.
        boolean placed = marker.equals("id") || kinds.contains(ItemKind.COMMENT)
                || kinds.contains(ItemKind.INTRODUCTION) || kinds.contains(ItemKind.BOOK_HEADER)
                || kinds.contains(ItemKind.MAJOR_TITLE);
        // Everything else goes to the current chapter page, or to the introduction page before the
        // first chapter; a marker with no known kinds ends up here too.
        if (item != null && !placed) {
            (page != null ? page : model.getIntroPage()).addTextItem(item);
        }
        return page;
    }

    private static boolean isParagraphMarker(String name) {
        // A leading + or a trailing * always means inline, whatever the base name.
        if (name.startsWith("+") || name.endsWith("*")) {
            return false;
        }
        return !INLINE.contains(baseOf(name));
    }

    // The marker without its level digits: "q2" gives "q", "toc1" gives "toc".
    private static String baseOf(String marker) {
        int end = marker.length();
        // end > 1 keeps the first character even when it is a digit: "q2" gives "q", but "12"
        // gives "1".
        while (end > 1 && Character.isDigit(marker.charAt(end - 1))) {
            end--;
        }
        return marker.substring(0, end);
    }

    /**
     * The kinds of a standard paragraph-level marker; none for markers it does not know.
     */
    public static EnumSet<ItemKind> kindsOf(String marker) {
        // Numbered levels share one case through their base: "s2" gives SECTION_HEADING, and
        // "imt1" gives INTRODUCTION.
        String base = baseOf(marker);
        switch (base) {
            case "h": case "toc": case "toca": case "ide": case "sts": case "usfm": case "restore":
                return EnumSet.of(ItemKind.BOOK_HEADER);
            case "mt": case "mte":
                return EnumSet.of(ItemKind.MAJOR_TITLE);
            case "imt": case "imte": case "is": case "ip": case "ipi": case "im": case "imi":
            case "ipq": case "imq": case "ipr": case "iq": case "ib": case "ili": case "iot":
            case "io": case "iex": case "ie":
                return EnumSet.of(ItemKind.INTRODUCTION);
            case "rem":
                return EnumSet.of(ItemKind.COMMENT);
            case "s": case "ms": case "mr": case "sr": case "d": case "sp": case "sd": case "qa":
            case "zs":
                return EnumSet.of(ItemKind.SECTION_HEADING);
            case "r":
                return EnumSet.of(ItemKind.SECTION_HEADING, ItemKind.REFERENCE);
            case "p": case "m": case "pi": case "mi": case "nb": case "pc": case "pr": case "pmo":
            case "pm": case "pmc": case "pmr": case "cls": case "po": case "ph": case "lit":
                return EnumSet.of(ItemKind.PARAGRAPH);
            case "q": case "qr": case "qc": case "qm": case "qd":
                return EnumSet.of(ItemKind.POETRY);
            case "li": case "lh": case "lf": case "lim":
                return EnumSet.of(ItemKind.LIST, ItemKind.LIST_ITEM);
            case "b":
                return EnumSet.of(ItemKind.BLANK_LINE);
            case "v":
                return EnumSet.of(ItemKind.VERSE_NUMBER);
            case "tr":
                return EnumSet.of(ItemKind.TABLE);
            case "esb": case "esbe":
                return EnumSet.of(ItemKind.SIDEBAR);
            // Unknown bases give an empty set; addItem then does not treat the item as placed
            // (unless it is \id), so it goes to the page.
            default:
                return EnumSet.noneOf(ItemKind.class);
        }
    }
}
