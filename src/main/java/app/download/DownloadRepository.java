/*
 * Builds an HTML page listing downloadable audio at one of three levels (book collections, the
 * models of one book, or the chapters of one model), and builds JavaScript snippets that update
 * that page in place. loadItems works out the level from a code and fills the shared items list.
 * getTitle, findItem, getFocusId and the script builders all read that list, so loadItems must run
 * first. Each row gets the ids ITEM-n, INFO-n, PROGRESS-n, IMG-ICON-n and, when selectable,
 * CHECKBOX-n and IMG-CHECKBOX-n. The embedded script functions look rows up by these ids, so every
 * index passed to a script builder must be a row's position in the list.
 */
package app.download;

import media.AccessMethod;
import media.ContentSource;

import app.bible.navigation.AudioInfo;
import app.bible.navigation.Book;
import app.bible.navigation.BookModel;
import app.bible.navigation.BibleNavigator;
import app.common.ChapterFilter;
import app.common.MediaFile;

import app.render.BaseRenderer;

import app.settings.TextConfig;
import app.settings.ReaderConfig;

import app.index.IndexSet;

import css.CssMode;
import css.CssRule;

import util.DownloadJob;
import util.StringUtils;

import html.Constants;
import html.OutputFormat;

import recording.AudioRecording;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Renders through the inherited write calls and, in buildPage, returns the accumulated markup from
 * getOutput; the APP output format is fixed by the constructor.
 */
public class DownloadRepository extends BaseRenderer {

    /**
     * Read once from the "layout-direction" preference, defaulting to 0; isRightToLeft treats only
     * 1 as right-to-left, so a later preference change is not seen by this instance.
     */
    private final int layoutDirection;
    private final BibleNavigator library;
    /**
     * Captured at construction and used only by formatDate for localized month names.
     */
    private final Locale locale;

    /**
     * Null until loadItems runs. Its kind, not each item's kind, picks the branch in
     * computePercent, findItem, getTitle and updateItemScript.
     */
    private ItemList items;

    public DownloadRepository(BibleNavigator library) {
        super(OutputFormat.APP);
        this.library = library;
        this.locale = Locale.getDefault();
        this.layoutDirection = library.getSession().getPreferences().getInt("layout-direction", 0);
    }

    /**
     * Always starts with the unchecked icon. Only selectable rows get CHECKBOX-n and
     * IMG-CHECKBOX-n ids, so the prefix query in selectAllCheckboxes skips the others. The
     * invisible class uses visibility:hidden, so the cell keeps its width and columns stay
     * aligned.
     */
    private void appendCheckboxCell(DownloadItem item, int index) {
        String icon = checkboxIcon(false);

        write("<td width=\"36px\">");

        if (item.isSelectable()) {
            write(openDiv("download-item-checkbox", "CHECKBOX-" + index));
            write("<span>" + "<img id=\"IMG-CHECKBOX-" + index + "\" src=\"" + icon + "\">" + "</span>");
        } else {
            write(openDiv("download-item-checkbox download-checkbox-invisible"));
            write("<span>" + "<img src=\"" + icon + "\">" + "</span>");
        }

        write(closeDiv());
        write("</td>");
    }

    /**
     * The outer div carries ITEM-n and, for selectable rows, the selectable class that
     * updateAllItemsSelected checks before highlighting. The table's second row holds the progress
     * bar.
     */
    private void appendItemRow(DownloadItem item, int index) {
        String div = item.isSelectable() ? "download-item selectable" : "download-item";

        write(openDiv(div, "ITEM-" + index));
        write("<table style=\"width:100%;\">");
        write("<tr>");

        // In right-to-left layout the icon and checkbox cells swap sides, so the row reads as a
        // mirror image with the name always in the middle.
        if (isRightToLeft()) {
            appendIconCell(item, index);
        } else {
            appendCheckboxCell(item, index);
        }

        appendNameCell(item, index);

        if (isRightToLeft()) {
            appendCheckboxCell(item, index);
        } else {
            appendIconCell(item, index);
        }

        write("</tr>");

        item.getState();

        // The progress row sits between two empty cells, so the bar lines up under the name column
        // only.
        appendProgressCell(item, index);

        write("</table>");
        write(closeDiv());
    }

    /**
     * The index counts rows in list order and becomes the id suffix. Script callers must pass
     * indexes in this same order.
     */
    private void appendItems() {
        int index = 0;

        for (DownloadItem item : items) {
            appendItemRow(item, index++);
        }
    }

    /**
     * Chapter rows show the download-done image, hidden while the chapter is not downloaded yet.
     * Other rows show a chevron, pointing left in right-to-left layout.
     */
    private void appendIconCell(DownloadItem item, int index) {
        final boolean hidden;
        final String icon;

        write("<td width=\"36px\" style=\"text-align:right;\">");

        if (item.getKind() == ItemKind.CHAPTER) {
            icon = doneIcon();
            hidden = item.getState() == DownloadState.NOT_DOWNLOADED_YET;
        } else {
            hidden = false;
            icon = chevronIcon();
        }

        // The hidden class is defined in writeStyles as display:none; showItemDownloadDoneIcon
        // removes it once a download finishes.
        String clazz = (hidden ? " class=\"hidden\"" : "");

        write(openDiv("download-item-icon", "ICON-" + index));
        write("<span>" + "<img id=\"IMG-ICON-" + index + "\" src=\"" + icon + "\"" + clazz + ">" + "</span>");
        write(closeDiv());
        write("</td>");
    }

    /**
     * The INFO-n div holds the state text from describeState, and updateItemInfo later replaces
     * its textContent.
     */
    private void appendNameCell(DownloadItem item, int index) {
        write("<td style=\"text-align:left;\">");

        write(divWithClass("download-item-name", item.getName()));
        write(div("download-item-info", "INFO-" + index, describeState(item)));

        write("</td>");
    }

    /**
     * Width is set inline from the stored percent, for example 40 gives width:40%.
     * updateItemProgressBar rewrites the same style.width property.
     */
    private void appendProgressCell(DownloadItem item, int index) {
        write("<tr>");
        write("<td></td>");
        write("<td>");

        write("<div class=\"download-progress download-item-progress\">");
        int progress = item.getProgress();
        String id = " id=\"PROGRESS-" + index + "\"";
        write("  <div class=\"download-progress-bar download-item-progress-bar\"" + id + " style=\"width:" + progress + "%;\"></div>");
        write("</div>");

        write("</td>");
        write("<td></td>");
        write("</tr>");
    }

    /**
     * The image id IMG-SELECT-ALL is what getSelectAllCheckboxElement looks up. The box always
     * starts unchecked.
     */
    private void appendSelectAllRow() {
        write(openDiv("download-select-all-items", "SELECT-ALL"));
        write("<table style=\"width: 100%;\">");
        write("<tr>");

        write("<td width=\"36px\">");
        write(openDiv("download-checkbox"));
        String icon = checkboxIcon(false);
        write("<span>" + "<img id=\"IMG-SELECT-ALL\" src=\"" + icon + "\">" + "</span>");
        write(closeDiv());
        write("</td>");

        write("<td>");
        write(divWithClass("download-select-all", Constants.getString("Download_Select_All")));
        write("</td>");

        write("</tr>");
        write("</table>");
        write(closeDiv());
    }

    /**
     * Adds one row per book that has audio, keyed by book id, which findItem compares with a
     * recording's book id. Rows here are never selectable. As an example, 30 of 40 downloaded
     * gives 75 and NOT_DOWNLOADED_YET, while 40 of 40 gives 100 and DOWNLOADED.
     */
    private void loadBookCollectionItems() {
        items = new ItemList(ItemKind.BOOK_COLLECTION);

        for (Book book : library.getBooks()) {
            if (!book.hasAudio()) continue;

            DownloadItem item = items.getOrCreate(book.getId());

            item.setBook(book);
            item.setName(book.getTitles().getText());
            item.setSelectable(false);

            // This works because computePercent reads items.getKind(), which is BOOK_COLLECTION
            // now that the field was reassigned above.
            int progress = computePercent(item);

            item.setProgress(progress);
            item.setState(progress < 100 ? DownloadState.NOT_DOWNLOADED_YET : DownloadState.DOWNLOADED);
        }
    }

    /**
     * Adds one row per model with a marked chapter, keyed by the model label that findItem
     * matches. A model whose audio all comes from assets is shown as contained in the app: not
     * selectable, at 100.
     */
    private void loadBookItems(Book book) {
        items = new ItemList(ItemKind.BOOK);

        for (BookModel model : book.getBookModels()) {
            if (!model.anyChapterMarked()) continue;

            DownloadItem item = items.getOrCreate(model.getLabel());

            item.setName(model.getPrefix());
            item.setBook(book);
            item.setBookModel(model);

            // The continue skips the count-based percent, which would otherwise compare against
            // media counts.
            if (allAssets(model)) {
                item.setState(DownloadState.DOWNLOAD_NOT_REQUIRED);
                item.setSelectable(false);
                item.setProgress(100);
                continue;
            }

            int progress = computePercent(item);

            item.setState(progress < 100 ? DownloadState.NOT_DOWNLOADED_YET : DownloadState.DOWNLOADED);
            item.setProgress(progress);

            item.setSelectable(true);
        }
    }

    /**
     * Branches on the list kind. For collections and books it derives a whole percent from counts;
     * for chapters it returns the item's stored progress; for any other kind it returns 0.
     */
    private int computePercent(DownloadItem item) {
        int totalCount = 0;
        int downloadedCount = 0;

        switch (items.getKind()) {
            case BOOK_COLLECTION:
                Book book = item.getBook();
                totalCount = book.getTotalCount();
                downloadedCount = book.getDownloadedCount();
                break;
            case BOOK:
                BookModel model = item.getBookModel();
                totalCount = model.countChapterFlags();
                downloadedCount = model.countChaptersWithMedia();
                break;
            case CHAPTER:
                return item.getProgress();
            default:
                return 0;
        }

        // Integer division rounds down, so 2 of 3 gives 66. With downloaded not above total, 100
        // appears only when both counts are equal.
        return downloadedCount * 100 / totalCount;
    }

    /**
     * Builds a new formatter on each call with day, locale-abbreviated month and four-digit year.
     */
    protected String formatDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy", locale);
        return format.format(date);
    }

    /**
     * Resolves the media file's source id through the library's media context. allAssets and
     * loadChapterItems read the source type from the result.
     */
    private ContentSource getContentSource(MediaFile mediaFile) {
        return library.getContext().getMedia().getMediaSource(mediaFile.getSource());
    }

    /**
     * For a compound key, the second part is the model label looked up in the resolved book; for
     * example "A|B" gives the model labelled B in book A. A plain code gives a model only when its
     * book has exactly one, which makes loadItems open that book's chapter list directly.
     */
    private BookModel findChapter(String code) {
        BookModel chapter = null;

        Book book = findBook(code);

        boolean compound = StringUtils.isCompoundKey(code);

        if (compound) {
            // Compound keys have the form "book|chapter"
            List<String> parts = StringUtils.splitList(code, '|', true);

            // A compound key with no second part yields no model, so loadItems falls back to the
            // book list.
            if ((book != null) && (!parts.isEmpty()) && (parts.size() > 1)) {
                String label = parts.get(1);
                chapter = book.findBookModel(label);
            }
        } else {
            if (book != null) {
                List<BookModel> chapters = book.getBookModels();

                if (chapters.size() == 1) {
                    chapter = chapters.get(0);
                }
            }
        }

        return chapter;
    }

    /**
     * Tried in order: the first part of a compound key; a code that names a book; otherwise, with
     * more than one book, the only visible book if exactly one is visible, or with at most one
     * book, the first book.
     */
    private Book findBook(String code) {
        Book book = null;

        if (StringUtils.isCompoundKey(code)) {
            List<String> parts = StringUtils.splitList(code, '|', true);
            // If splitting yields nothing, the whole code is used as the book code.
            String bookCode = !parts.isEmpty() ? parts.get(0) : code;

            book = library.getBookByCode(bookCode);
        } else if (code != null && library.getBookByCode(code) != null) {
            // the code of a collection, which its item on the collections page opens
            book = library.getBookByCode(code);
        } else {
            // With several books and zero or several visible, the result stays null, and loadItems
            // shows the collection list.
            if (hasMultipleBooks()) {
                List<Book> visibleBooks = library.getVisibleBooks();
                if (visibleBooks.size() == 1) {
                    book = visibleBooks.get(0);
                }
            } else {
                book = library.getFirstBook();
            }
        }

        return book;
    }

    /**
     * Uses the same book counts as computePercent's collection branch, so the text and the bar
     * agree.
     */
    private String describeBookCollection(DownloadItem item) {
        Book book = item.getBook();
        int totalCount = book.getTotalCount();

        return Constants.getFormattedString("Download_Downloaded_X_Of_Y",
                book.getDownloadedCount(),
                totalCount);
    }

    /**
     * Chapter flags count as the total and chapters with media as the downloaded count, matching
     * computePercent's book branch.
     */
    private String describeBook(DownloadItem item) {
        BookModel model = item.getBookModel();
        int totalCount = model.countChapterFlags();

        return Constants.getFormattedString("Download_Downloaded_X_Of_Y",
                model.countChaptersWithMedia(),
                totalCount);
    }

    /**
     * File names depend on the theme; writeScript embeds both variants, so script updates use the
     * same images.
     */
    private String checkboxIcon(boolean selected) {
        if (getSettings().isDarkTheme()) {
            return (selected ? "ic_checkbox_24_white.png" : "ic_checkbox_outline_24_white.png");
        } else {
            return (selected ? "ic_checkbox_24_black.png" : "ic_checkbox_outline_24_black.png");
        }
    }

    /**
     * The chevron points toward the next level in reading direction, which is left in
     * right-to-left layout.
     */
    private String chevronIcon() {
        boolean rtl = isRightToLeft();

        if (getSettings().isDarkTheme()) {
            return (rtl ? "ic_chevron_left_white_24.png" : "ic_chevron_right_white_24.png");
        } else {
            return (rtl ? "ic_chevron_left_black_24.png" : "ic_chevron_right_black_24.png");
        }
    }

    /**
     * The session object serves as the reader configuration that the theme checks use.
     */
    private ReaderConfig getSettings() {
        return library.getSession();
    }

    private String doneIcon() {
        return getSettings().isDarkTheme() ? "ic_download_done_white_24.png" : "ic_download_done_black_24.png";
    }

    /**
     * The inline script is written after all rows because its last lines query the rows and attach
     * click listeners when the script runs; placed earlier, it would find no elements.
     */
    private String buildPage(String title, boolean showSelectAll) {
        beginDocument();
        openHead();

        writeMeta();
        writeStyleSheet();
        writeScripts();
        writeStyles();
        writeHeadExtras();

        closeHead();

        beginBody("downloads");
        write(divWithClass("download-title", title));
        if (showSelectAll) appendSelectAllRow();
        appendItems();
        write("<script>");
        writeScript();
        write("</script>");
        closeBody();

        endDocument();

        return getOutput();
    }

    /**
     * Picks text by state, then by item kind. States or kinds without a case leave the empty
     * string. Strings come from Constants resource keys, some with formatted arguments.
     */
    private String describeState(DownloadItem item) {
        String text = "";

        DownloadState state = item.getState();

        switch (state) {
            case DOWNLOADING:
                switch (item.getKind()) {
                    case BOOK_COLLECTION:
                        Book book = item.getBook();
                        int totalCount = book.getTotalCount();
                        int downloadedCount = book.getDownloadedCount();

                        // Shows the item being fetched rather than the finished count; for
                        // example, 3 of 10 downloaded reads as downloading 4 of 10.
                        int downloadingCount = downloadedCount + 1;
                        text = Constants.getFormattedString("Download_Downloading_X_Of_Y",
                                downloadingCount,
                                totalCount);
                        break;
                    case BOOK:
                        BookModel model = item.getBookModel();
                        totalCount = model.countChapterFlags();
                        downloadedCount = model.countChaptersWithMedia();

                        downloadingCount = downloadedCount + 1;
                        text = Constants.getFormattedString("Download_Downloading_X_Of_Y",
                                downloadingCount,
                                totalCount);
                        break;
                    case CHAPTER:
                        // The percent appears only when the item asks for it; otherwise a plain
                        // downloading message is shown.
                        text = item.isPercentShown() ?
                                Constants.getFormattedString("Download_Downloading_Percent", item.getProgress()) :
                                Constants.getString("Download_Downloading");
                        break;
                }
                break;
            case DOWNLOAD_PENDING:
                text = Constants.getString("Download_Waiting_To_Download");
                break;
            case DOWNLOAD_NOT_REQUIRED:
                text = Constants.getString("Download_Contained_In_App");
                break;
            case DOWNLOADED:
                switch (item.getKind()) {
                    case BOOK_COLLECTION:
                        text = describeBookCollection(item);
                        break;
                    case BOOK:
                        text = describeBook(item);
                        break;
                    case CHAPTER:
                        // The size is filled in lazily from the media file and stored on the item,
                        // so later calls reuse it.
                        if (!item.hasSize()) {
                            MediaFile mediaFile = item.getMediaFile();
                            if (mediaFile != null) {
                                item.setSize(mediaFile.getSize());
                            }
                        }
                        text = Constants.getString("Download_Downloaded");
                        // Builds "downloaded <date> (<size>)". The date is left out when the item
                        // has none, and both are left out when no size is known.
                        if (item.hasSize()) {
                            String s1 = null;
                            if (item.hasDate()) {
                                s1 = formatDate(item.getDate());
                            }
                            String s2 = s1 != null ? text + " " + s1 : text;
                            text = s2 + " (" + StringUtils.formatSize(item.getSize()) + ")";
                        }
                        break;
                }
                break;
            case NOT_DOWNLOADED_YET:
                switch (item.getKind()) {
                    case BOOK_COLLECTION:
                        text = describeBookCollection(item);
                        break;
                    case BOOK:
                        text = describeBook(item);
                        break;
                    case CHAPTER:
                        text = Constants.getString("Download_Not_Downloaded_Yet");
                        break;
                }
                break;
            default:
                break;
        }

        return text;
    }

    /**
     * The state is set to DOWNLOADED before describing, so the text matches. The page then shows
     * the done icon, fills the bar and clears the row highlight.
     */
    private String itemDownloadedScript(DownloadItem item, int index) {
        item.setState(DownloadState.DOWNLOADED);
        String description = describeState(item);
        return "updateItemDownloaded(" + index + ", \"" + description + "\");";
    }

    /**
     * The percent is recomputed from counts, and the state changes only at 100. For example, 9 of
     * 10 gives 90, and the state and text stay as they were.
     */
    private String multipleItemsDownloadedScript(DownloadItem item, int index) {
        int percent = computePercent(item);

        if (percent == 100) {
            item.setState(DownloadState.DOWNLOADED);
        }

        String description = describeState(item);
        return "updateMultipleItemsDownloaded(" + index + ", \"" + description + "\", " + percent + ");";
    }

    private BibleNavigator getLibrary() {
        return library;
    }

    /**
     * True as soon as one chapter with audio comes from a non-asset source. getTitle uses this to
     * decide whether a select-all row is worth showing.
     */
    private boolean chapterHasNonAssets(BookModel model) {
        for (AudioInfo chapter : (List<AudioInfo>) model.getChapters()) {
            if (chapter.hasAudioFile() &&
                    getContentSource(chapter.getAudioFile()).getSourceType() != ChapterFilter.ASSETS) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks every model of the book; one non-asset chapter anywhere is enough.
     */
    private boolean bookHasNonAssets(Book book) {
        for (BookModel model : book.getBookModels()) {
            if (chapterHasNonAssets(model)) return true;
        }

        return false;
    }

    /**
     * Chapters without audio are ignored, and a missing source counts as non-asset. A model with
     * no audio chapters at all returns true.
     */
    private boolean allAssets(BookModel model) {
        for (AudioInfo chapter : (List<AudioInfo>) model.getChapters()) {
            if (!chapter.hasAudioFile()) continue;
            ContentSource cs = getContentSource(chapter.getAudioFile());
            if ((cs == null) || cs.getSourceType() != ChapterFilter.ASSETS) {
                return false;
            }
        }

        return true;
    }

    private boolean isRightToLeft() {
        // A stored layout direction of 1 means right-to-left
        return (layoutDirection == 1);
    }

    /**
     * Counts all books, not only visible ones, which decides whether findBook falls back to the
     * visible list.
     */
    private boolean hasMultipleBooks() {
        return (getLibrary().getBooks().size() > 1);
    }

    /**
     * Writes font faces, then every text-option rule that is neither print-only nor screen-only,
     * then title rules per book and per model, then the fixed classes the rows and scripts rely
     * on.
     */
    private void writeStyles() {
        ReaderConfig settings = getLibrary().getSession();

        write("<style type=\"text/css\">");
        writeFontFaces(settings.getFonts(), getDefaultFont(), getDefaultSize());

        IndexSet indexSet = settings.getColorSet();
        String langCode = settings.getTextSettings().getLanguage().getCode();

        // Only HTML output gets multi-line CSS; other formats, including the APP format from the
        // constructor, get single-line rules.
        CssMode cssMode = (outputFormat == OutputFormat.HTML) ? CssMode.MULTI_LINE : CssMode.SINGLE_LINE;

        for (CssRule cssRule : settings.getTextOptions()) {
            if (!(cssRule.isPrintOnly() || cssRule.isScreenOnly())) {
                write(cssRule.render(indexSet, langCode, cssMode, settings.getTheme()));
            }
        }

        for (Book book : getLibrary().getBooks()) {
            writeStyleRule("div.download-bc-title", indexSet, langCode, book, null, book.getTextConfig());

            for (BookModel model : book.getBookModels()) {
                TextConfig pageSettings = model.getPageSettings();

                // Models that inherit their page settings get no rule of their own; the book-level
                // rule applies to them.
                if (!pageSettings.isInherited()) {
                    writeStyleRule("div.download-book-title", indexSet, langCode, book, model, pageSettings);
                }
            }
        }

        // The invisible checkbox keeps its space, while the hidden and show classes remove or
        // restore an element entirely.
        write(".download-checkbox-invisible { visibility: hidden; }");
        write(".download-progress { width:100%; margin-top:3px; border-radius:3px; overflow:hidden; height:4px; }");
        write(".download-progress-bar { height:100%; border-radius:2px 0 0 2px; }");
        write(".show { display: block; }");
        write(".hidden { display: none; }");
        write("</style>");
    }

    /**
     * Defines the page-side functions called by the snippets the public script methods return.
     * Clicks turn into navigation to the clicked element's id, for example 'ITEM-2' or
     * 'CHECKBOX-2', so the host sees which row or checkbox was hit.
     */
    private void writeScript() {
        write("function onClickItem(e) {");
        // The checkbox div sits inside the row div and both have listeners; stopping propagation
        // makes only the innermost one navigate.
        write("    e.stopPropagation();");
        write("    var target = e.currentTarget;");
        // A non-selectable checkbox div has no id but still matches the listener selector, so the
        // loop climbs to its row and reports ITEM-n.
        write("    while (target.id == '') { target = target.parentNode; }");
        write("    var targetId = target.id;");
        write("    window.location.href = targetId;");
        write("}");
        write("");
        write("function changeCheckbox(index, value) {");
        write("    var el = document.getElementById('IMG-CHECKBOX-' + index);");
        write("    updateCheckboxImage(el, value);");
        write("    updateItemSelected(index, value);");
        write("}");
        write("");
        write("function changeSelectAllCheckbox(value) {");
        write("    var el = getSelectAllCheckboxElement();");
        write("    updateCheckboxImage(el, value);");
        write("}");
        write("");
        write("function getSelectAllCheckboxElement() {");
        write("    return document.getElementById('IMG-SELECT-ALL');");
        write("}");
        write("");
        // Only selectable rows have IMG-CHECKBOX ids, and updateAllItemsSelected highlights only
        // rows with the selectable class, so unselectable rows stay unmarked.
        write("function selectAllCheckboxes() {");
        write("    var selectAllCheckbox = getSelectAllCheckboxElement();");
        write("    updateCheckboxImage(selectAllCheckbox, true);");
        write("");
        write("    var checkboxes = document.querySelectorAll('[id^=\"IMG-CHECKBOX-\"]');");
        write("    checkboxes.forEach(function(checkbox) {");
        write("        updateCheckboxImage(checkbox, true);");
        write("    });");
        write("");
        write("    updateAllItemsSelected(true);");
        write("}");

        write("function deselectAllCheckboxes() {");
        write("    var selectAllCheckbox = getSelectAllCheckboxElement();");
        write("    updateCheckboxImage(selectAllCheckbox, false);");
        write("");
        write("    var checkboxes = document.querySelectorAll('[id^=\"IMG-CHECKBOX-\"]');");
        write("    checkboxes.forEach(function(checkbox) {");
        write("        updateCheckboxImage(checkbox, false);");
        write("    });");
        write("");
        write("    updateAllItemsSelected(false);");
        write("}");
        // Acts only when the icon shows the done image, so a chevron on a non-chapter row is left
        // visible. Removing before adding leaves a single hidden class.
        write("function hideItemDownloadDoneIcon(index) {");
        write("    const el = document.getElementById('IMG-ICON-' + index)");
        write("    if (el && (typeof el.src === 'string') && el.src.includes('ic_download_done')) {");
        write("        el.classList.remove('hidden');");
        write("        el.classList.add('hidden');");
        write("    }");
        write("}");
        write("");
        // Sets the done image as well as unhiding it, so the icon appears even if the element held
        // another image.
        write("function showItemDownloadDoneIcon(index) {");
        write("    const el = document.getElementById('IMG-ICON-' + index)");
        write("    if (el) {");
        write("        el.classList.remove('hidden');");
        write("        el.src = '" + doneIcon() + "';");
        write("    }");
        write("}");
        write("");
        write("function updateCheckboxImage(checkboxElement, value) {");
        write("    if (value) {");
        write("        checkboxElement.src = '" + checkboxIcon(true) + "';");
        write("    }");
        write("    else {");
        write("        checkboxElement.src = '" + checkboxIcon(false) + "';");
        write("    }");
        write("}");
        write("");
        write("function updateItemProgress(index, message, percent) {");
        write("    updateItemInfo(index, message);");
        write("    updateItemProgressBar(index, percent);");
        write("}");
        write("");
        write("function updateItemDownloadPending(index, message) {");
        write("    hideItemDownloadDoneIcon(index);");
        write("    updateItemInfo(index, message);");
        write("}");
        write("");
        // Used for chapter lists, where a finished item is complete: icon shown, bar full, text
        // replaced, highlight cleared.
        write("function updateItemDownloaded(index, message) {");
        write("    showItemDownloadDoneIcon(index);");
        write("    updateItemProgressBar(index, 100);");
        write("    updateItemInfo(index, message);");
        write("    updateItemSelected(index, false);");
        write("}");
        write("");
        // Used for collection and book rows: only the bar and text change, and the chevron icon
        // stays.
        write("function updateMultipleItemsDownloaded(index, message, percent) {");
        write("    updateItemProgressBar(index, percent);");
        write("    updateItemInfo(index, message);");
        write("}");
        write("");
        write("function updateAllItemsSelected(value) {");
        write("    var items = document.querySelectorAll('[id^=\"ITEM-\"]');");
        write("    items.forEach(function(el) {");
        write("        el.classList.remove('download-item-selected')");
        write("        if (value && el.classList.contains('selectable')) {");
        write("            el.classList.add('download-item-selected')");
        write("        }");
        write("    });");
        write("}");
        write("");
        write("function updateItemSelected(index, value) {");
        write("    const el = document.getElementById('ITEM-' + index)");
        write("    if (el) {");
        write("        el.classList.remove('download-item-selected')");
        write("        if (value) {");
        write("            el.classList.add('download-item-selected')");
        write("        }");
        write("    }");
        write("}");
        write("");
        write("function updateItemInfo(index, text) {");
        write("    const el = document.getElementById('INFO-' + index)");
        write("    if (el) {");
        write("        el.textContent = text;");
        write("    }");
        write("}");
        write("");
        write("function updateItemProgressBar(index, percent) {");
        write("    const el = document.getElementById('PROGRESS-' + index)");
        write("    if (el) {");
        write("        el.style.width = `${percent}%`;");
        write("    }");
        write("}");
        write("");
        write("function updateItemNotDownloaded(index, message) {");
        write("    hideItemDownloadDoneIcon(index);");
        write("    updateItemProgressBar(index, 0);");
        write("    updateItemInfo(index, message);");
        write("    updateItemSelected(index, false);");
        write("}");
        write("");
        // Listeners are bound once, when the script runs at the end of the body after every row
        // exists.
        write("let els = document.querySelectorAll('.download-item, .download-item-checkbox, .download-select-all-items');");
        write("");
        write("els.forEach(el => {");
        write("    el.addEventListener('click', onClickItem, false);");
        write("});");
        write("");
    }

    /**
     * If neither a book nor a model resolves, the collection list is loaded; a resolved model
     * gives the chapter list, and a book alone gives the book list. For example, "A|B" with model
     * B gives chapters, and a plain book code with several models gives models. findChapter
     * resolves the book again from the same code.
     */
    public ItemList loadItems(String code) {

        Book book = findBook(code);
        BookModel model = findChapter(code);

        ItemKind kind;

        if ((book == null) && (model == null)) {
            kind = ItemKind.BOOK_COLLECTION;
        } else if (model != null) {
            kind = ItemKind.CHAPTER;
        } else {
            kind = ItemKind.BOOK;
        }

        switch (kind) {
            case BOOK_COLLECTION:
                loadBookCollectionItems();
                break;
            case BOOK:
                loadBookItems(book);
                break;
            case CHAPTER:
                // The other two loaders assign the field themselves; loadChapterItems returns a
                // list, which is stored here.
                items = loadChapterItems(book, model);
                break;
        }

        return items;
    }

    /**
     * Returns a new list without touching the field, so calling it directly does not change what
     * the other methods read.
     */
    public ItemList loadChapterItems(Book book, BookModel model) {
        ItemList items = new ItemList(ItemKind.CHAPTER);

        for (AudioInfo chapter : (List<AudioInfo>) model.getChapters()) {
            if (!chapter.hasAudioFile()) continue;

            MediaFile mediaFile = chapter.getAudioFile();
            ContentSource cs = getContentSource(mediaFile);
            ChapterFilter filter = cs.getSourceType();
            // Chapters from download or FCBH sources are skipped when their access methods do not
            // include DOWNLOAD, so they get no row.
            boolean ignoreChapter = ((filter == ChapterFilter.DOWNLOAD) ||
                                     (filter == ChapterFilter.FCBH)) &&
                                     !cs.getAccessMethods().contains(AccessMethod.DOWNLOAD);
            if (ignoreChapter) continue;

            int number = chapter.getNumber();

            // Asset chapters ship with the app, so they cannot be selected and are marked as not
            // needing a download.
            boolean selectable = (filter != ChapterFilter.ASSETS);

            DownloadItem item = items.getOrCreate(number);
            item.setBook(book);
            item.setBookModel(model);
            item.setSelectable(selectable);
            item.setName(model.getPrefix() + " " + number);
            item.setSize(mediaFile.getSize());
            item.setDate(mediaFile.getModifiedDate());

            DownloadState state;

            if (filter == ChapterFilter.ASSETS) {
                state = DownloadState.DOWNLOAD_NOT_REQUIRED;
            } else {
                boolean chapterExists = mediaFile.isDownloaded();

                // An early continue skips the shared assignment below, which would otherwise set a
                // missing chapter to 100.
                if (!chapterExists) {
                    item.setState(DownloadState.NOT_DOWNLOADED_YET);
                    item.setProgress(0);
                    continue;
                }

                state = DownloadState.DOWNLOADED;
            }

            item.setState(state);
            item.setProgress(100);
        }

        return items;
    }

    // Finds the listed item that an audio download belongs to, or null
    public DownloadItem findItem(DownloadJob download) {
        // Only audio recordings are matched. Book and chapter lists first require the recording's
        // book or model to be the same instance as the list's; then items are matched by book id,
        // model label or chapter number. Any other job or list kind gives null.
        if (download instanceof AudioRecording) {
            AudioRecording recording = (AudioRecording) download;

            switch (items.getKind()) {
                case BOOK_COLLECTION:
                    for (DownloadItem item : getItems()) {
                        if (recording.getBook().getId().equals(item.getKey())) {
                            return item;
                        }
                    }
                    break;
                case BOOK:
                    if (recording.getBook() == getItems().getBook()) {
                        for (DownloadItem item : getItems()) {
                            if (recording.getBookModel().getLabel().equals(item.getKey())) {
                                return item;
                            }
                        }
                    }
                    break;
                case CHAPTER:
                    if (recording.getBookModel() == getItems().getBookModel()) {
                        for (DownloadItem item : getItems()) {
                            if (recording.getChapter() == item.getNumber()) {
                                return item;
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        return null;
    }

    /**
     * Returns the live list, which is null before loadItems runs.
     */
    public ItemList getItems() {
        return items;
    }

    /**
     * The id of the first row whose download is waiting or running, so the page can be scrolled
     * to it; null when there is none.
     */
    public String getFocusId() {
        // The row id is built from indexOf, so it matches the id appendItems gave that item only
        // when iteration and indexOf agree on order.
        for (DownloadItem item : items) {
            DownloadState state = item.getState();
            if (state == DownloadState.DOWNLOADING || state == DownloadState.DOWNLOAD_PENDING) {
                return "ITEM-" + items.indexOf(item);
            }
        }
        return null;
    }

    /**
     * Returns the whole page markup, not just a title. Collection lists never get select-all,
     * since their rows are unselectable. Book and chapter lists get it only when some chapter
     * audio comes from a non-asset source.
     */
    public String getTitle() {
        boolean showSelectAll = false;

        String title;

        switch (items.getKind()) {
            case BOOK_COLLECTION:
                title = Constants.getString("Download_Title");
                break;
            case BOOK:
                Book book = items.getBook();
                title = book.getTitles().getText();
                showSelectAll = bookHasNonAssets(book);
                break;
            case CHAPTER:
                BookModel model = items.getBookModel();
                title = model.getPrefix();
                showSelectAll = chapterHasNonAssets(model);
                break;
            default:
                title = "";
        }

        return buildPage(title, showSelectAll);
    }

    /**
     * Toggles one row's checkbox and highlight, and sets the select-all image from the caller's
     * allSelected; selection state itself is not kept here.
     */
    public String changeCheckboxScript(int index, boolean value, boolean allSelected) {
        return "changeCheckbox(" + index + ", " + StringUtils.toText(value) +
               "); changeSelectAllCheckbox(" + StringUtils.toText(allSelected) + ");";
    }

    public String deselectAllScript() {
        return "deselectAllCheckboxes();";
    }

    /**
     * Collection and book rows are updated from counts, while chapter rows are forced to
     * downloaded. Any other kind gives an empty script.
     */
    public String updateItemScript(DownloadItem item, int index) {
        String script;

        switch (items.getKind()) {
            case BOOK_COLLECTION:
            case BOOK:
                script = multipleItemsDownloadedScript(item, index);
                break;
            case CHAPTER:
                script = itemDownloadedScript(item, index);
                break;
            default:
                script = "";
                break;
        }

        return script;
    }

    /**
     * The index comes from indexOf, and the text from the item's current state, which the caller
     * sets beforehand. The page resets the bar to 0, hides the done icon and clears the highlight.
     */
    public String itemNotDownloadedScript(DownloadItem item) {
        int index = items.indexOf(item);
        String description = describeState(item);
        return "updateItemNotDownloaded(" + index + ", \"" + description + "\");";
    }

    /**
     * Clears every selection once, then marks each index as waiting. For example, [0, 2] gives one
     * deselect call and two pending calls sharing one message. No item state changes on the Java
     * side.
     */
    public String pendingItemsScript(List<Integer> itemIndexes) {
        StringBuilder b = new StringBuilder();
        b.append("deselectAllCheckboxes(); ");

        String message = Constants.getString("Download_Waiting_To_Download");

        for (int index : itemIndexes) {
            b.append("updateItemDownloadPending(");
            b.append(index);
            b.append(", \"");
            b.append(message);
            b.append("\"); ");
        }

        return b.toString();
    }

    public String selectAllScript() {
        return "selectAllCheckboxes();";
    }

    /**
     * For chapter lists, the percent is the item's stored progress; for the others it is
     * recomputed from counts, the same way computePercent does for rows.
     */
    public String itemProgressScript(DownloadItem item, int index) {
        String title = describeState(item);
        int progress = computePercent(item);
        return "updateItemProgress(" + index + ", \"" + title + "\", " + progress + ")";
    }
}
