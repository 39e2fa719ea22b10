package app.bible.navigation;

import app.assistant.AssistantSettings;
import app.assistant.AssistantTask;
import app.audio.FavoriteStore;
import app.common.MediaFile;
import app.common.MetadataMap;
import app.common.PlaybackState;
import app.glossary.GlossaryStore;
import app.history.AudioQueueStore;
import app.history.HistoryTracker;
import app.index.IndexEntry;
import app.index.IndexField;
import app.index.IndexSet;
import app.notes.NoteStore;
import app.plan.view.PlanList;
import app.plan.view.PlanState;
import app.playback.RepeatMode;
import app.preferences.SettingItem;
import app.preferences.SettingType;
import app.preferences.SettingsSink;
import app.render.LayoutMode;
import app.settings.Attribute;
import app.settings.ChatRole;
import app.settings.ImageMode;
import app.settings.PaneConfig;
import app.settings.ReaderConfig;
import app.settings.Tab;
import app.settings.TabList;
import app.settings.VerseFormatter;
import app.settings2.AppContext;
import app.settings2.AppHost;
import app.settings2.AppSettings;
import app.share.ShareConfig;
import app.share.ShareDomain;
import app.share.ShareUri;
import app.util.FeatureList;
import app.util.FeatureListBuilder;

import contents.ContentsConfig;

import config.EventArgs;
import config.EventResult;
import config.EventSource;

import core.AppConfig;

import media.ContentSource;

import styles.ItemKind;
import styles.Rules;

import util.StringUtils;

import java.io.IOException;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.sil.app.lib.common.ai.Messages;

/**
 * Overrides several AppHost hooks (event dispatch, placeholder expansion, settings, feature list,
 * reset) so that each also covers the collections held here.
 */
public class BibleNavigator extends AppHost {
    private FavoriteStore favorites;
    private TabList panels;
    private GlossaryStore glossary;
    private PlanList highlights;
    /**
     * Set only through setPlayback and cleared by reset, so getPlayback can return null.
     */
    private PlaybackState playback = null;
    private BookModel selectedChapter;
    private Page selectedPage;
    private String lastReference;
    /**
     * Created lazily by getSearchState; hasSearchResults and getRanges read it without creating
     * it.
     */
    private PlanState searchState;
    private final ContentsConfig contentsConfig = new ContentsConfig();
    private AssistantSettings assistant;
    /**
     * Stays null until resetPendingNotifications runs, so getPendingNotifications can return null;
     * hasPendingNotifications checks for that.
     */
    private List pendingNotifications;
    /**
     * Collections shown in the panes, with index 0 the current one; created lazily by
     * getSelectedBooks and set to null by reset.
     */
    private List selectedBooks;
    private AudioQueueStore audioQueue = null;
    private final ReaderConfig session;
    /**
     * Collections in the order they were added; this order drives code numbering, pane lists and
     * the fallback to the first or second collection.
     */
    private final List books;
    /**
     * Maps an upper-case id to its collection, filled by addBook only for collections that already
     * have an id; findBook scans the list when a key is absent.
     */
    private final Map booksByCode;
    private final HistoryTracker historyTracker;
    /**
     * Set to false by reset and read by isInitialized.
     */
    private boolean initialized;
    /**
     * One count per pane, read by getVerseCount with index 0 or 1.
     */
    private final int[] selectedVerseCounts = new int[2];
    private EditSession selectionStart;

    public BibleNavigator(AppContext appContext) {
        // The final fields are assigned before reset runs, because reset calls clear on the
        // session, the list and the map.
        session = new ReaderConfig(appContext);
        books = new ArrayList();
        booksByCode = new HashMap();
        historyTracker = new HistoryTracker();
        reset();
    }

    /**
     * Adds each char of the string as its own one-char string, so a character outside the Basic
     * Multilingual Plane goes in as its two surrogate halves.
     */
    private void addCharacters(String str, Set set) {
        int i = 0;
        while (i < str.length()) {
            int i2 = i + 1;
            set.add(str.substring(i, i2));
            i = i2;
        }
    }

    /**
     * The kind in str picks which notices of the collection's metadata are appended: "all",
     * "text", "audio" or "images"; any other kind appends nothing.
     */
    private void appendCopyright(StringBuilder sb, Book book, String str) {
        MetadataMap metadata = book.getMetadata();
        String copyrightText = metadata.getText("copyright-text");
        String copyrightAudio = metadata.getText("copyright-audio");
        String copyrightImages = metadata.getText("copyright-images");
        // For "all", each non-blank notice gets a blank line before it whenever the builder
        // already holds text, including text left by earlier collections, so notices stay apart
        // across collections.
        if (str.equals("all")) {
            if (StringUtils.isNotBlank(copyrightText)) {
                if (sb.length() > 0) {
                    sb.append("\n\n");
                }
                sb.append(copyrightText);
            }
            if (StringUtils.isNotBlank(copyrightAudio)) {
                if (sb.length() > 0) {
                    sb.append("\n\n");
                }
                sb.append(copyrightAudio);
            }
            // Returning here skips the shared append at the end when there is no image notice;
            // otherwise control falls through to it.
            if (!StringUtils.isNotBlank(copyrightImages)) {
                return;
            }
            if (sb.length() > 0) {
                sb.append("\n\n");
            }
        } else {
            // A single kind is appended with no separator before it.
            if (str.equals("text")) {
                if (StringUtils.isNotBlank(copyrightText)) {
                    sb.append(copyrightText);
                }
                return;
            }
            if (str.equals("audio")) {
                if (StringUtils.isNotBlank(copyrightAudio)) {
                    sb.append(copyrightAudio);
                }
                return;
            }
            // Only a non-blank image notice reaches the shared append below.
            if (!str.equals("images") || !StringUtils.isNotBlank(copyrightImages)) {
                return;
            }
        }
        sb.append(copyrightImages);
    }

    /**
     * Counts by reference identity, not equals, so two distinct but equal Book objects do not
     * count as the same one.
     */
    private int countOccurrences(Book[] bookArr, Book book) {
        int i = 0;
        for (Book other : bookArr) {
            if (book == other) {
                i++;
            }
        }
        return i;
    }

    /**
     * Each entry is compared with every entry, itself included, so a count above one means a
     * second slot holds the same object; two null slots also count as a duplicate.
     */
    private boolean hasDuplicateBooks(Book[] bookArr) {
        for (Book book : bookArr) {
            if (countOccurrences(bookArr, book) > 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collections whose config allows verse of the day, in list order; populateSettings offers a
     * choice only when more than one qualifies.
     */
    private List getVerseOfDayBooks() {
        ArrayList arrayList = new ArrayList();
        for (Book book : (List<Book>) getBooks()) {
            if (book.getConfig().getBoolean("bc-allow-verse-of-the-day")) {
                arrayList.add(book);
            }
        }
        return arrayList;
    }

    /**
     * The first collection in list order that has a match wins; null when none has one.
     */
    private Page firstPageMatching(Page page) {
        Page match = null;
        for (Book book : (List<Book>) getBooks()) {
            match = book.findMatchingPage(page);
            if (match != null) {
                break;
            }
        }
        return match;
    }

    /**
     * Null slots are skipped, so an empty or all-null array gives true; one unrestricted
     * collection makes the result false.
     */
    private boolean allLayoutsRestricted(Book[] bookArr) {
        boolean restricted = true;
        for (Book book : bookArr) {
            if (book != null) {
                restricted = restricted && isLayoutRestricted(book);
            }
        }
        return restricted;
    }

    private boolean isLayoutRestricted(Book book) {
        return book != null && book.getConfig().getBoolean("bc-layout-restricted");
    }

    /**
     * Replaces em and en dashes with their numeric HTML entities so a range separator survives
     * HTML output.
     */
    private String escapeDashes(String str) {
        return str.replace("—", "&#8212;").replace("–", "&#8211;");
    }

    /**
     * Example: collection "C01" and book label "MAT" give "C01-MAT-", and a linked book appends
     * its collection id, such as "C01-MAT-C02-". With only a collection the result is "C01-", and
     * with no collection it is "".
     */
    public static String buildChapterPrefix(Book book, BookModel bookModel) {
        String str = "";
        if (book == null || bookModel == null) {
            if (book != null) {
                return book.getId() + "-";
            }
        } else {
            str = book.getId() + "-" + bookModel.getLabel() + "-";
            if (bookModel.isLinked()) {
                return str + bookModel.getCollectionId() + "-";
            }
        }
        return str;
    }

    /**
     * Despite the name, every letter and mark (\p{L}, \p{M}) is removed from the names, so the
     * result holds the distinct other characters, such as digits, spaces and punctuation. "1 John"
     * contributes "1" and " ". Their order follows the HashSet and is not fixed.
     */
    public String collectLetters(Book book) {
        HashSet hashSet = new HashSet();
        for (BookModel bookModel : (Iterable<BookModel>) book.getBookModels()) {
            addCharacters(bookModel.getName().replaceAll("[\\p{L}\\p{M}]", ""), hashSet);
            addCharacters(bookModel.getShortName().replaceAll("[\\p{L}\\p{M}]", ""), hashSet);
            for (String name : (List<String>) bookModel.getOtherNames()) {
                addCharacters(name.replaceAll("[\\p{L}\\p{M}]", ""), hashSet);
            }
        }
        StringBuilder sb = new StringBuilder();
        Iterator it = hashSet.iterator();
        while (it.hasNext()) {
            sb.append((String) it.next());
        }
        return sb.toString();
    }

    /**
     * Adds an entry to the session's colour set for each index key of any collection that does not
     * have one yet, and fills it with one value per colour theme.
     */
    public void buildIndexes() {
        for (Book book : (List<Book>) getBooks()) {
            List indexKeys = book.getIndexKeys();
            IndexSet indexSet = getSession().getColorSet();
            for (String str : (List<String>) indexKeys) {
                if (getSession().getColorSet().find(str) == null) {
                    IndexEntry entry = indexSet.create(str);
                    // The set's size minus one, read just after create, is the position passed to
                    // VerseFormatter.format for every theme of the new entry.
                    int size = indexSet.size() - 1;
                    for (IndexField indexField : (Iterable<IndexField>) getSession().getColorThemes()) {
                        entry.setValue(indexField.getCode(), VerseFormatter.format(getSession().getBooksSettings(), indexField.getCode(), size));
                    }
                }
            }
        }
    }

    @Override
    public EventResult dispatchEvent(EventSource chapterRuleContext, EventArgs ruleInput) {
        // The host handles the event first; then the collections run their stages in list order
        // until one returns something other than CONTINUE.
        super.dispatchEvent(chapterRuleContext, ruleInput);
        EventResult result = EventResult.CONTINUE;
        for (Book book : (List<Book>) getBooks()) {
            EventResult bookResult = book.runStages(chapterRuleContext, ruleInput);
            // The result is that of the last collection run, so with no collections it stays
            // CONTINUE.
            result = bookResult;
            if (bookResult != EventResult.CONTINUE) {
                break;
            }
        }
        return result;
    }

    public PlanList getHighlights() {
        if (highlights == null) {
            highlights = new PlanList();
        }
        return highlights;
    }

    /**
     * Rebuilds the selected collections from the pane config's attribute values; ids that match no
     * collection are dropped.
     */
    public void applySelection(PaneConfig paneConfig) {
        List selection = getSelectedBooks();
        int size = getBooks().size();
        selection.clear();
        Iterator it = paneConfig.getAttributes().iterator();
        while (it.hasNext()) {
            Book found = findBook(((Attribute) it.next()).getValue());
            if (found != null) {
                selection.add(found);
            }
        }
        // An empty selection falls back to the first collection, so getCurrentBook has one
        // whenever any collection exists.
        if (selection.isEmpty() && size > 0) {
            selection.add(getBooks().get(0));
        }
        // Any layout other than single pane needs two panes, so the second collection is added
        // when fewer than two are selected and at least two exist.
        if (paneConfig.getLayout() != LayoutMode.SINGLE_PANE && selection.size() < 2 && size > 1) {
            selection.add(getBooks().get(1));
        }
        // Cached page lists are dropped because the chosen collections changed.
        refreshChapterPages();
    }

    /**
     * Only a collection created with an id enters the code map; one given an id later by
     * assignBookCodes is found through findBook's list scan.
     */
    public Book addBook(String str) {
        Book book = new Book(str, getSession().getBookDefaults());
        books.add(book);
        if (book.hasId()) {
            booksByCode.put(book.getId().toUpperCase(), book);
        }
        return book;
    }

    /**
     * Returns null when page is null. Otherwise it tries the page before this one in the displayed
     * list, then the book's introduction, then the last page of the collection's previous book.
     */
    public ChapterSection findPreviousPage(Book book, BookModel bookModel, Page page) {
        BookModel previousModel;
        ChapterSection chapterSection = null;
        if (page != null) {
            if (!page.isIntroduction()) {
                List pages = getPages(bookModel);
                if (pages != null) {
                    int indexOf = pages.indexOf(page);
                    // Index 0, or -1 for a page not in the list, goes to the introduction when the
                    // book has one.
                    if (indexOf > 0) {
                        chapterSection = new ChapterSection(book, bookModel, (Page) pages.get(indexOf - 1));
                    } else if (bookModel.hasIntroPage()) {
                        chapterSection = new ChapterSection(book, bookModel, bookModel.getIntroPage());
                    }
                }
            }
            // An introduction page, or a first page with no introduction, moves to the previous
            // book; its page list is loaded first so its displayed pages are set before its last
            // page is read.
            if (chapterSection == null && (previousModel = book.getPreviousBookModel(bookModel)) != null) {
                loadChapterPages(previousModel);
                return new ChapterSection(book, previousModel, previousModel.getLastPage());
            }
        }
        return chapterSection;
    }

    /**
     * Chooses the book's pages, only the visible ones when hide-empty-chapters is on, and stores
     * them as its displayed pages so later getPages calls reuse them; null for a null book.
     */
    public List loadChapterPages(BookModel bookModel) {
        List pages;
        if (bookModel != null) {
            if (getSession().isEnabled("hide-empty-chapters")) {
                pages = bookModel.getVisiblePages();
            } else {
                pages = bookModel.getPages();
            }
            bookModel.setDisplayedPages(pages);
        } else {
            pages = null;
        }
        return pages;
    }

    @Override
    public FeatureList buildFeatureList() {
        // Starts from the host's features and adds an entry for each of audio chapters, text on
        // image and WebM media.
        FeatureList availableFeatures = super.buildFeatureList();
        FeatureListBuilder featureListBuilder = new FeatureListBuilder();
        featureListBuilder.add(availableFeatures);
        if (hasAudioChapters()) {
            featureListBuilder.addFeature(21, "Bloom Player");
        }
        if (usesTextOnImage()) {
            featureListBuilder.addFeature(16, "FFmpeg");
        }
        if (containsWebm()) {
            featureListBuilder.addFeature(16, "WebM Audio");
        }
        return featureListBuilder.build();
    }

    public FavoriteStore getFavorites() {
        if (favorites == null) {
            favorites = new FavoriteStore();
        }
        return favorites;
    }

    /**
     * Acts only when slot i holds a collection and the slots hold a duplicate or every non-null
     * slot is layout-restricted. Each other non-null slot is then filled with the first collection
     * not yet used that leaves the set not all restricted. Example: slots [A, A], i = 0,
     * collections A and B: B goes into slot 1 and the result is true. When no candidate qualifies,
     * the slot keeps the last unused candidate tried.
     */
    public boolean rearrangeBooks(Book[] bookArr, int i) {
        Book book = bookArr[i];
        boolean changed = false;
        if (book != null && (hasDuplicateBooks(bookArr) || allLayoutsRestricted(bookArr))) {
            ArrayList arrayList = new ArrayList();
            int i2 = 0;
            // Collects the indexes of every slot other than i, which keeps its collection.
            for (Book slot : bookArr) {
                if (i2 != i) {
                    arrayList.add(Integer.valueOf(i2));
                }
                i2++;
            }
            List allBooks = getBooks();
            ArrayList usedBooks = new ArrayList();
            usedBooks.add(book);
            Iterator it = arrayList.iterator();
            while (it.hasNext()) {
                int intValue = ((Integer) it.next()).intValue();
                // Empty slots stay empty.
                if (bookArr[intValue] != null) {
                    for (Book candidate : (List<Book>) allBooks) {
                        if (!usedBooks.contains(candidate)) {
                            bookArr[intValue] = candidate;
                            // A candidate is kept, and marked used, only once the slots are no
                            // longer all restricted.
                            if (!allLayoutsRestricted(bookArr)) {
                                usedBooks.add(candidate);
                                changed = true;
                                break;
                            }
                        }
                    }
                }
            }
        }
        return changed;
    }

    public String formatReference(Book book, ChapterRequest chapterRequest) {
        // The HTML form escapes the dashes in a chapter range separator.
        return formatVerseReference(book, chapterRequest, true);
    }

    public Messages buildPrompt(AssistantTask assistantTask, ChapterRequest chapterRequest) {
        // The prompt uses the code of the session's current language.
        return buildPromptFor(assistantTask, chapterRequest, getSession().getCurrentLanguage().getCode());
    }

    /**
     * Example: book "John", chapter 3, verses "16" and separator ":" give "John 3:16". An end
     * chapter 4 with end verse 2 and range separator "–" then gives "John 3:16–4:2", with the dash
     * written as an entity for HTML. A null collection gives "".
     */
    public String formatVerseReference(Book book, ChapterRequest chapterRequest, boolean forHtml) {
        String str;
        if (book != null) {
            BookModel bookModel = book.findBookModel(chapterRequest.getBookId());
            if (bookModel != null) {
                str = bookModel.getName();
            } else {
                str = chapterRequest.getBookId();
            }
            // Right-to-left handling applies only when the collection is right-to-left and the
            // name itself has no right-to-left characters.
            boolean rtl = book.isRightToLeft() && !StringUtils.containsRightToLeft(str);
            String separator = book.getConfig().getString("ref-chapter-verse-separator");
            // A blank configured separator falls back to ":".
            if (StringUtils.isBlank(separator)) {
                separator = ":";
            }
            // Numbers go through the collection's formatNumber. Chapter 0 is written as the
            // translated introduction title, and a negative chapter adds nothing after the name.
            if (chapterRequest.getChapter() > 0) {
                String chapter = book.formatNumber(bookModel, Integer.toString(chapterRequest.getChapter()));
                StringBuilder sb = new StringBuilder();
                if (rtl) {
                    sb.append(" ");
                }
                str = sb.append(str).append(" ").append(chapter).toString();
            } else if (chapterRequest.getChapter() == 0) {
                String title = AppHost.translate("Chapter_Introduction_Title");
                StringBuilder sb = new StringBuilder();
                str = sb.append(str).append(" ").append(title).toString();
            }
            if (chapterRequest.hasVerses()) {
                String verses = book.formatNumber(bookModel, chapterRequest.getVerses());
                if (StringUtils.isNotBlank(verses)) {
                    // Right-to-left marks keep the separators in place in right-to-left text
                    if (rtl) {
                        verses = verses.replace("-", "\u200f-");
                        str = str + "\u200f";
                    }
                    str = str + separator + verses;
                }
            }
            // The end verse is added only after an end chapter and only when it is above 0.
            if (chapterRequest.hasEndChapter()) {
                String rangeSeparator = book.getConfig().getString("ref-chapter-range-separator");
                str = str + (forHtml ? escapeDashes(rangeSeparator) : rangeSeparator)
                        + book.formatNumber(bookModel, Integer.toString(chapterRequest.getEndChapter()));
                if (chapterRequest.getEndVerse() > 0) {
                    if (rtl) {
                        str = str + "\u200f";
                    }
                    str = str + separator + book.formatNumber(bookModel, Integer.toString(chapterRequest.getEndVerse()));
                }
            }
        } else {
            str = "";
        }
        return str;
    }

    /**
     * Placeholders are replaced in order. %reference% is expanded first into %book%, %chapter% and
     * %verses%, so those must be filled afterwards. With a request the reference includes the
     * chapter and the verses, if it has any. Without one it shrinks to "%book% %chapter%" or "%book%" depending on
     * the selected page. A chapter of 0 or less empties %chapter%.
     */
    public Messages buildPromptFor(AssistantTask assistantTask, ChapterRequest chapterRequest, String str) {
        BookModel bookModel;
        int chapter;
        String verses;
        String instructions = getAssistant().buildInstructions(assistantTask, str);
        if (chapterRequest != null) {
            verses = chapterRequest.hasVerses() ? chapterRequest.getVerses() : "";
            // The book is looked up in the current collection, not in a collection named by the
            // request.
            bookModel = getCurrentBook().findBookModel(chapterRequest.getBookId());
            chapter = chapterRequest.getChapter();
            // The reference is expanded here, so the %book%, %chapter% and %verses% it brings in
            // are filled below.
            instructions = instructions.replace("%reference%", chapterRequest.hasVerses() ? "%book% %chapter%:%verses%" : "%book% %chapter%");
        } else {
            bookModel = getSelectedChapter();
            // Without a selected page the chapter is 0, so the reference becomes just "%book%" and
            // %chapter% becomes "".
            chapter = getSelectedPage() != null ? getSelectedPage().getNumber() : 0;
            if (bookModel != null) {
                if (chapter > 0) {
                    instructions = instructions.replace("%reference%", "%book% %chapter%");
                } else {
                    instructions = instructions.replace("%reference%", "%book%");
                }
            }
            verses = "";
        }
        if (bookModel != null) {
            // %book% and %biblical-language% are left as they are when no book is known; the
            // language is "Greek" for a New Testament label and "Hebrew" for any other.
            instructions = instructions.replace("%book%", ScriptUtil.getBookName(bookModel.getLabel())).replace("%biblical-language%", ScriptUtil.isNewTestament(bookModel.getLabel()) ? "Greek" : "Hebrew");
        }
        // Example: request JHN 3:16 gives "%book% %chapter%:%verses%", then "3" and "16" fill the
        // chapter and verses.
        String prompt = (chapter > 0 ? instructions.replace("%chapter%", Integer.toString(chapter)) : instructions.replace("%chapter%", "")).replace("%verses%", verses);
        Messages messages = new Messages();
        // The system prompt is sent only when the active provider has no assistant id.
        if (!getAssistant().getActiveProvider().hasAssistantId()) {
            messages.add("system", getAssistant().getPrompt());
        }
        messages.add("user", prompt);
        return messages;
    }

    public String resourcePath(String str, Book book, BookModel bookModel) {
        // The prefix is used only when the book lists this file among its illustrations. Example:
        // directory "illustrations", collection "C01", book "MAT" and file "a.jpg" give
        // "illustrations/C01-MAT-a.jpg".
        String str2 = (bookModel == null || !bookModel.getIllustrations().contains(str)) ? "" : buildChapterPrefix(book, bookModel);
        String root = AppHost.getIllustrationsDir();
        // A blank illustrations directory gives a path with no root and no slash.
        if (StringUtils.isNotBlank(root)) {
            StringBuilder sb = new StringBuilder();
            sb.append(root);
            sb.append("/");
            sb.append(str2);
            sb.append(str);
            return sb.toString();
        }
        StringBuilder sb2 = new StringBuilder();
        sb2.append(str2);
        sb2.append(str);
        return sb2.toString();
    }

    public void selectSinglePaneBook(Book book) {
        // The stored single-pane config is rewritten to hold only this collection, then applied as
        // the selection.
        getSession().setLayout(LayoutMode.SINGLE_PANE);
        PaneConfig paneConfig = getSession().getPaneConfigs().findConfig(LayoutMode.SINGLE_PANE);
        paneConfig.getAttributes().clear();
        paneConfig.getAttributes().addBookId(book.getId());
        applySelection(paneConfig);
    }

    public GlossaryStore getGlossary() {
        if (glossary == null) {
            glossary = new GlossaryStore();
        }
        return glossary;
    }

    public PlaybackState getPlayback() {
        return playback;
    }

    /**
     * Gives each collection without an id the first free code at or after its own position.
     * Example: [X (no id), Y ("C01"), Z (no id)] gives X "C02", since "C01" is taken, and Z "C04",
     * because the counter carries on past skipped codes.
     */
    public void assignBookCodes() {
        int i = 0;
        for (Book book : (List<Book>) books) {
            int i2 = i + 1;
            if (!book.hasId()) {
                // Use the first free code of the form C01, C02, ...
                while (true) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("C");
                    sb.append(StringUtils.padNumber(i2, 2));
                    String code = sb.toString();
                    if (!isBookCodeTaken(code)) {
                        book.setId(code);
                        break;
                    }
                    i2++;
                }
                // The code map is emptied after any assignment, so later lookups go through
                // findBook's list scan.
                booksByCode.clear();
            }
            i = i2;
        }
    }

    public List<SearchResult> getPendingNotifications() {
        return pendingNotifications;
    }

    /**
     * Drops the cached displayed pages of every book and of each parallel book, so getPages
     * reloads them with the current settings.
     */
    public void refreshChapterPages() {
        for (Book book : (List<Book>) getBooks()) {
            for (BookModel bookModel : (Iterable<BookModel>) book.getBookModels()) {
                bookModel.clearDisplayedPages();
                ChapterList parallelModels = book.getParallelModels(bookModel);
                if (parallelModels != null) {
                    Iterator it = parallelModels.iterator();
                    while (it.hasNext()) {
                        ((BookModel) it.next()).clearDisplayedPages();
                    }
                }
            }
        }
    }

    public TabList buildParallelPanels(Book book, BookModel bookModel) {
        // The list starts with the main tab, then the tabs of parallel books, then the assistant
        // tab. The Tab objects come from the session's tab list, so setOptions changes those
        // shared tabs.
        TabList tabList = new TabList();
        TabList tabs = getSession().getTabs();
        Tab mainTab = tabs.findTab(bookModel.getCollectionId());
        if (mainTab == null) {
            // A book whose collection has no tab falls back to the first tab.
            mainTab = (Tab) tabs.get(0);
        }
        mainTab.setOptions(ChatRole.MAIN);
        tabList.addTab(mainTab);
        ChapterList parallelModels = book.getParallelModels(bookModel);
        if (parallelModels != null) {
            Iterator it = parallelModels.iterator();
            while (it.hasNext()) {
                Tab otherTab = tabs.findTab(((BookModel) it.next()).getCollectionId());
                // findTab can return null for a parallel collection with no tab; such a model is
                // skipped.
                if (otherTab != null) {
                    otherTab.setOptions(ChatRole.OTHER);
                    tabList.addTab(otherTab);
                }
            }
        }
        if (shouldShowAssistant(book, bookModel)) {
            Tab assistantTab = tabs.findTab(getAssistant().getTabType());
            if (assistantTab == null) {
                // When no tab has the assistant's type, the last tab is used.
                assistantTab = (Tab) tabs.get(tabs.size() - 1);
            }
            assistantTab.setOptions(ChatRole.ASSISTANT);
            tabList.addTab(assistantTab);
        }
        // A single tab, the main one, is reported as null, meaning no parallel panels are needed.
        return tabList.size() <= 1 ? null : tabList;
    }

    public LayoutMode defaultLayout() {
        // Keeps the session's layout when the current collection supports it; otherwise it tries
        // single pane, then two panes, and falls back to verse by verse.
        LayoutMode layout = getSession().getLayout();
        Book currentBook = getCurrentBook();
        if (!currentBook.supportsLayout(layout)) {
            LayoutMode layoutMode = LayoutMode.SINGLE_PANE;
            if (currentBook.supportsLayout(layoutMode)) {
                return layoutMode;
            }
            LayoutMode layoutMode2 = LayoutMode.TWO_PANE;
            if (currentBook.supportsLayout(layoutMode2)) {
                return layoutMode2;
            }
            return LayoutMode.VERSE_BY_VERSE;
        }
        return layout;
    }

    public boolean shouldShowTag(Book book, BookModel bookModel) {
        // CODE evaluates the notes' code, AFTER needs the named book's tag notes completed (false
        // when that book is absent), and any other condition shows the tag.
        NoteStore notes = bookModel.getTagNotes();
        switch (notes.getCondition()) {
            case CODE:
                return notes.evaluateCode();
            case AFTER:
                BookModel afterModel = book.findBookModel(notes.getAfterBookId());
                return afterModel != null ? afterModel.getTagNotes().isCompleted() : false;
            default:
                return true;
        }
    }

    @Override
    protected String expandPlaceholder(String str) {
        String expandVariable = super.expandPlaceholder(str);
        if (str.startsWith("copyright")) {
            Matcher matcher = Pattern.compile("copyright-(\\w*)(?::(.*))?").matcher(str);
            if (matcher.find()) {
                String group = matcher.group(1);
                String group2 = matcher.group(2);
                if (StringUtils.isNotBlank(group)) {
                    StringBuilder sb = new StringBuilder();
                    if (StringUtils.isNotBlank(group2)) {
                        Book bookByCode = getBookByCode(group2);
                        if (bookByCode != null) {
                            appendCopyright(sb, bookByCode, group);
                        }
                    } else {
                        for (Book book : (List<Book>) books) {
                            appendCopyright(sb, book, group);
                        }
                    }
                    expandVariable = sb.toString();
                }
            }
        }
        return expandVariable;
    }

    public AssistantSettings getAssistant() {
        if (assistant == null) {
            assistant = new AssistantSettings();
        }
        return assistant;
    }

    public boolean hasAnyChapters() {
        for (Book book : (List<Book>) getBooks()) {
            if (!book.getBookModels().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    public MediaFile findMediaFile(String str, BookModel bookModel) {
        MediaFile mediaFile;
        // The book's own audio files are searched first, then the app-wide audio set.
        if (bookModel != null && bookModel.hasAudioFiles()) {
            mediaFile = bookModel.getAudioFiles().find(str);
        } else {
            mediaFile = null;
        }
        return mediaFile == null ? getAudioSet().find(str) : mediaFile;
    }

    public boolean hasBookNamed(String str) {
        for (Book book : (List<Book>) getBooks()) {
            if (book.hasBookModel(str)) {
                return true;
            }
        }
        return false;
    }

    public BookModel findVerseBy(String str, String str2) {
        // Null when the collection id is unknown or the collection has no such book.
        Book found = findBook(str);
        if (found != null) {
            return found.findBookModel(str2);
        }
        return null;
    }

    public boolean hasBooks() {
        return !books.isEmpty();
    }

    @Override
    protected boolean canShareUsageData() {
        // Usage sharing is on when the host allows it or any book is rendered.
        return super.canShareUsageData() || hasAudioChapters();
    }

    public Book getBookByCode(String str) {
        return findBook(str);
    }

    public boolean hasBookCode(String str) {
        return findBook(str) != null;
    }

    /**
     * Matches exactly and case-sensitively against the values of each collection's abbreviations,
     * then its titles; the first collection in list order with a match wins, otherwise null.
     */
    public Book findBookContaining(String str) {
        Book book = null;
        for (Book candidate : (List<Book>) books) {
            Iterator it = candidate.getAbbreviations().values().iterator();
            while (true) {
                if (it.hasNext()) {
                    if (((String) it.next()).equals(str)) {
                        book = candidate;
                        break;
                    }
                } else {
                    break;
                }
            }
            if (book == null) {
                Iterator it2 = candidate.getTitles().values().iterator();
                while (true) {
                    if (!it2.hasNext()) {
                        break;
                    } else if (((String) it2.next()).equals(str)) {
                        book = candidate;
                        break;
                    }
                }
            }
            if (book != null) {
                return book;
            }
        }
        return book;
    }

    public boolean isHistoryEnabled() {
        return getHistory().isEnabled();
    }

    /**
     * Images are shown unless the display-images-in-bible-text setting hides them.
     */
    public boolean isImagesEnabled() {
        return !ImageMode.HIDDEN.getValue().equals(getSession().getPreferences()
                .getString("display-images-in-bible-text", ImageMode.NORMAL.getValue()));
    }

    public Book findBookForChapter(BookModel bookModel) {
        // Identity of the book model is checked through each collection's containsBookModel; null
        // for a null model or when no collection holds it.
        if (bookModel != null) {
            for (Book book : (List<Book>) getBooks()) {
                if (book.containsBookModel(bookModel)) {
                    return book;
                }
            }
        }
        return null;
    }

    public boolean hasSelectedChapter() {
        return selectedChapter != null;
    }

    public Book findBook(String str) {
        Book book = null;
        // A blank id finds nothing.
        if (StringUtils.isNotBlank(str)) {
            book = (Book) booksByCode.get(str.toUpperCase());
            // The map misses collections that got their id after addBook, so a case-insensitive
            // scan of the list follows.
            if (book == null) {
                Iterator it = books.iterator();
                while (it.hasNext()) {
                    Book candidate = (Book) it.next();
                    if (candidate.getId().equalsIgnoreCase(str)) {
                        book = candidate;
                        break;
                    }
                }
            }
        }
        return book;
    }

    public boolean hasSelectedPage() {
        return selectedPage != null;
    }

    public List<Book> getBooks() {
        return books;
    }

    public boolean hasLastReference() {
        return StringUtils.isNotBlank(lastReference);
    }

    @Override
    protected void populateSettings(SettingsSink settingsSink) {
        // The sink is cleared first, so each call rebuilds the whole list in a fixed order. Each
        // item appears only when its settings-... flag is on and the content it controls exists.
        ReaderConfig readerConfig = getSession();
        AppConfig config = readerConfig.getAppConfig();
        boolean hasText = readerConfig.hasText();
        settingsSink.clear();
        boolean hasVerseNumbers = hasVerseNumbers();
        if (config.getBoolean("settings-verse-numbers") && hasText && hasVerseNumbers) {
            SettingItem item = settingsSink.addItem(SettingType.CHECKBOX);
            item.setCategory("Settings_Category_Text_Display");
            item.setTitle("Settings_Verse_Numbers");
            item.setKey("verse-numbers");
            item.setDefaultChecked(config.getBoolean("show-verse-numbers"));
        }
        if (config.getBoolean("settings-verse-layout") && hasText && hasVerseNumbers) {
            SettingItem item = settingsSink.addItem(SettingType.LIST);
            item.setCategory("Settings_Category_Text_Display");
            item.setTitle("Settings_Verse_Layout");
            item.setKey("verse-layout");
            item.setDefaultValue(config.getString("verse-layout"));
            // Entries are translation keys and entry values are what gets stored; the two arrays
            // pair up by position.
            String[] strArr = {"Settings_Verse_Layout_Paragraphs", "Settings_Verse_Layout_One_Per_Line"};
            String[] strArr2 = {"paragraphs", "one-per-line"};
            item.setEntries(strArr);
            item.setEntryValues(strArr2);
        }
        if (config.getBoolean("settings-show-border") && readerConfig.hasBorderImage()) {
            SettingItem item = settingsSink.addItem(SettingType.CHECKBOX);
            item.setCategory("Settings_Category_Text_Display");
            item.setTitle("Settings_Show_Border");
            item.setSummary("Settings_Show_Border_Summary");
            item.setKey("show-border");
            item.setDefaultChecked(readerConfig.getPreferences().getBoolean("border-enabled", true));
        }
        if (config.getBoolean("settings-red-letters") && config.getBoolean("wj-enabled") && hasText) {
            SettingItem item = settingsSink.addItem(SettingType.CHECKBOX);
            item.setCategory("Settings_Category_Text_Display");
            item.setTitle("Settings_Red_Letters");
            item.setSummary("Settings_Red_Letters_Summary");
            item.setKey("red-letters");
            item.setDefaultChecked(config.getBoolean("show-red-letters"));
        }
        // The glossary-words item depends on hasAudioBook, which is true when any collection has a
        // glossary.
        if (config.getBoolean("settings-glossary-links") && hasText && hasAudioBook()) {
            SettingItem item = settingsSink.addItem(SettingType.CHECKBOX);
            item.setCategory("Settings_Category_Text_Display");
            item.setTitle("Settings_Glossary_Words");
            item.setKey("glossary-words");
            item.setDefaultChecked(config.getBoolean("show-glossary-words"));
        }
        if (config.getBoolean("settings-display-images-in-bible-text") && hasText && readerConfig.hasImages()) {
            SettingItem item = settingsSink.addItem(SettingType.LIST);
            item.setCategory("Settings_Category_Text_Display");
            item.setTitle("Settings_Display_Images_In_Bible_Text");
            item.setKey("display-images-in-bible-text");
            item.setDefaultValue(config.getString("display-images-in-bible-text", ImageMode.NORMAL.getValue()));
            String[] strArr3 = {"Settings_Display_Images_Normal", "Settings_Display_Images_Hidden"};
            String[] strArr4 = {"normal", "hidden"};
            item.setEntries(strArr3);
            item.setEntryValues(strArr4);
        }
        if (config.getBoolean("settings-audio-highlight-phrase") && readerConfig.isEnabled("has-sync-audio")) {
            SettingItem item = settingsSink.addItem(SettingType.CHECKBOX);
            item.setCategory("Settings_Category_Audio");
            item.setTitle("Settings_Audio_Highlight_Phrase");
            item.setSummary("Settings_Audio_Highlight_Phrase_Summary");
            item.setKey("audio-highlight-phrase");
            item.setDefaultChecked(config.getBoolean("audio-highlight-phrase"));
        }
        if (config.getBoolean("settings-audio-speed") && readerConfig.isEnabled("has-audio")) {
            SettingItem item = settingsSink.addItem(SettingType.LIST);
            item.setCategory("Settings_Category_Audio");
            item.setTitle("Settings_Audio_Speed");
            item.setKey("audio-speed");
            item.setDefaultValue("1.0");
            // The stored default "1.0" pairs with the translated "normal" entry at the same
            // position.
            String[] strArr5 = {"0.4x", "0.6x", "0.7x", "0.8x", "0.9x", "Settings_Audio_Speed_Normal", "1.1x", "1.2x", "1.3x", "1.4x", "1.6x"};
            String[] strArr6 = {"0.4", "0.6", "0.7", "0.8", "0.9", "1.0", "1.1", "1.2", "1.3", "1.4", "1.6"};
            item.setEntries(strArr5);
            item.setEntryValues(strArr6);
        }
        // The helper items are added between the built-in ones, so their place in the list follows
        // this call order.
        addAudioAccessSetting(settingsSink, config);
        addAudioDownloadSetting(settingsSink, config);
        if (config.getBoolean("settings-display-videos-in-bible-text") && hasText && hasItems()) {
            SettingItem item = settingsSink.addItem(SettingType.LIST);
            item.setCategory("Settings_Category_Video");
            item.setTitle("Settings_Display_Videos_In_Bible_Text");
            item.setKey("display-videos-in-bible-text");
            item.setDefaultValue(config.getString("display-videos-in-bible-text", ImageMode.NORMAL.getValue()));
            String[] strArr7 = {"Settings_Display_Videos_Normal", "Settings_Display_Videos_Hidden"};
            String[] strArr8 = {"normal", "hidden"};
            item.setEntries(strArr7);
            item.setEntryValues(strArr8);
        }
        addVideoAccessSetting(settingsSink, config);
        if (config.getBoolean("settings-verse-of-the-day") && hasText && hasVerseNumbers) {
            SettingItem item = settingsSink.addItem(SettingType.CHECKBOX);
            item.setCategory("Settings_Category_Notifications");
            item.setTitle("Settings_Verse_Of_The_Day");
            item.setKey("verse-of-the-day");
            item.setDefaultChecked(config.getBoolean("verse-of-the-day-default"));
        }
        if (config.getBoolean("settings-verse-of-the-day-time") && hasText && hasVerseNumbers) {
            SettingItem item = settingsSink.addItem(SettingType.TIME);
            item.setCategory("Settings_Category_Notifications");
            item.setTitle("Settings_Verse_Of_The_Day_Time");
            item.setKey("verse-of-the-day-time");
            item.setDefaultValue(config.getString("verse-of-the-day-time"));
        }
        if (config.getBoolean("settings-verse-of-the-day-book-collection") && hasText && hasVerseNumbers) {
            List verseOfDayBooks = getVerseOfDayBooks();
            // A choice is offered only when more than one collection allows verse of the day.
            if (verseOfDayBooks.size() > 1) {
                SettingItem item = settingsSink.addItem(SettingType.LIST);
                item.setCategory("Settings_Category_Notifications");
                item.setTitle("Settings_Verse_Of_The_Day_Book_Collection");
                item.setKey("verse-of-the-day-book-collection");
                String value = config.getString("verse-of-the-day-book-collection");
                if (StringUtils.isBlank(value)) {
                    // A blank configured default falls back to the id of the first collection.
                    value = getFirstBook().getId();
                }
                item.setDefaultValue(value);
                String[] strArr9 = new String[verseOfDayBooks.size()];
                String[] strArr10 = new String[verseOfDayBooks.size()];
                int i = 0;
                for (Book book : (List<Book>) verseOfDayBooks) {
                    strArr9[i] = book.getTitles().getText();
                    strArr10[i] = book.getId();
                    i++;
                }
                item.setEntries(strArr9);
                item.setEntryValues(strArr10);
            }
        }
        if (config.getBoolean("settings-daily-reminder")) {
            SettingItem item = settingsSink.addItem(SettingType.CHECKBOX);
            item.setCategory("Settings_Category_Notifications");
            item.setTitle("Settings_Daily_Reminder");
            item.setKey("daily-reminder");
            item.setDefaultChecked(config.getBoolean("daily-reminder-default"));
        }
        if (config.getBoolean("settings-daily-reminder-time")) {
            SettingItem item = settingsSink.addItem(SettingType.TIME);
            item.setCategory("Settings_Category_Notifications");
            item.setTitle("Settings_Daily_Reminder_Time");
            item.setKey("daily-reminder-time");
            item.setDefaultValue(config.getString("daily-reminder-time"));
        }
        if (config.getBoolean("settings-book-selection") && hasText && readerConfig.isEnabled("has-multiple-books")) {
            SettingItem item = settingsSink.addItem(SettingType.LIST);
            item.setCategory("Settings_Category_Navigation");
            item.setTitle("Settings_Book_Selection");
            item.setKey("book-selection");
            item.setDefaultValue(config.getString("book-select"));
            String[] strArr11 = {"Settings_Book_Selection_List", "Settings_Book_Selection_Grid"};
            String[] strArr12 = {"list", "grid"};
            item.setEntries(strArr11);
            item.setEntryValues(strArr12);
        }
        if (config.getBoolean("settings-verse-selection") && hasText && hasVerseNumbers) {
            SettingItem item = settingsSink.addItem(SettingType.CHECKBOX);
            item.setCategory("Settings_Category_Navigation");
            item.setTitle("Settings_Verse_Selection");
            item.setKey("verse-selection");
            item.setDefaultChecked(config.getBoolean("show-verse-selector"));
        }
        addInterfaceLanguageSetting(settingsSink, config);
        addLayoutDirectionSetting(settingsSink, config);
        addKeepScreenOnSetting(settingsSink, config);
        addShareUsageSetting(settingsSink, config);
    }

    public List getPanesFor(LayoutMode layoutMode) {
        return getPanesForLayout(layoutMode, 0);
    }

    public boolean hasAudioBook() {
        for (Book book : (List<Book>) getBooks()) {
            if (book.hasGlossary()) {
                return true;
            }
        }
        return false;
    }

    public List getPanesForLayout(LayoutMode layoutMode, int i) {
        // Slot indexes 2 and above start the list with a null entry.
        ArrayList arrayList = new ArrayList();
        if (i >= 2) {
            arrayList.add(null);
        }
        for (Book book : (List<Book>) getBooks()) {
            AppConfig config = book.getConfig();
            switch (layoutMode) {
                case SINGLE_PANE:
                    // Single pane needs the collection to be allowed and offered in the selector,
                    // and not layout-restricted.
                    if (config.getBoolean("bc-layout-allow-single-pane") && config.getBoolean("bc-layout-selector-single-pane")
                            && !config.getBoolean("bc-layout-restricted")) {
                        break;
                    }
                    continue;
                case TWO_PANE:
                    // Slot 0 reads the "-1" selector key and every other slot the "-2" key.
                    if (config.getBoolean("bc-layout-allow-two-pane")
                            && config.getBoolean(i == 0 ? "bc-layout-selector-two-pane-1" : "bc-layout-selector-two-pane-2")) {
                        break;
                    }
                    continue;
                case VERSE_BY_VERSE:
                    if (config.getBoolean("bc-layout-allow-verse-by-verse")
                            && config.getBoolean(i == 0 ? "bc-layout-selector-verse-by-verse-1" : "bc-layout-selector-verse-by-verse-2")) {
                        break;
                    }
                    continue;
                default:
                    continue;
            }
            // A continue in a switch case skips the collection; only a break reaches this add.
            arrayList.add(book);
        }
        return arrayList;
    }

    public boolean allChaptersDownloaded() {
        // True only when at least one book exists and every book is rendered; with no books at all
        // the result is false.
        boolean allMatch = true;
        boolean anyChapter = false;
        for (Book book : (List<Book>) books) {
            for (BookModel bookModel : (Iterable<BookModel>) book.getBookModels()) {
                anyChapter = true;
                if (!bookModel.isRendered()) {
                    allMatch = false;
                    break;
                }
            }
            if (!allMatch) {
                break;
            }
        }
        return anyChapter && allMatch;
    }

    public List getVisibleBooks() {
        // The list is new on each call, in collection order.
        ArrayList arrayList = new ArrayList();
        for (Book book : (List<Book>) books) {
            if (book.isVisible()) {
                arrayList.add(book);
            }
        }
        return arrayList;
    }

    /**
     * The number of verses selected in the pane (0 the main text, 1 the second text).
     */
    public int getVerseCount(int pane) {
        return selectedVerseCounts[pane];
    }

    /**
     * The page where the selected text starts; null when nothing is selected.
     */
    public EditSession getStartPageCursor() {
        return selectionStart;
    }

    /**
     * The page the reader is at, where playing audio ends and the next page follows.
     */
    public EditSession getEndPosition() {
        return getCurrentPage();
    }

    /**
     * The contents screens of the app definition.
     */
    public ContentsConfig getContentsConfig() {
        return contentsConfig;
    }

    /**
     * True when the app has a contents screen (main feature has-contents).
     */
    public boolean hasContents() {
        return getSession().isEnabled("has-contents");
    }

    public boolean hasHighlights() {
        PlanList planList = highlights;
        return planList != null && !planList.isEmpty();
    }

    public BookModel resolveChapter(ChapterRequest chapterRequest) {
        // A request with a collection id looks only in that collection. Without one, some
        // collection must have the book, yet the book is then taken from the current collection,
        // which can still give null.
        if (chapterRequest.hasCollectionId()) {
            Book found = findBook(chapterRequest.getCollectionId());
            if (found != null) {
                return found.findBookModel(chapterRequest.getBookId());
            }
            return null;
        } else if (findBookNamed(chapterRequest.getBookId()) == null) {
            return null;
        } else {
            return getCurrentBook().findBookModel(chapterRequest.getBookId());
        }
    }

    public boolean hasFavorites() {
        FavoriteStore favoriteStore = favorites;
        return favoriteStore != null && !favoriteStore.isEmpty();
    }

    public int countBookSelectorItems(Book book) {
        // Books are counted by the same rule the selector uses to show them.
        boolean showGlossary = getSession().isEnabled("book-show-glossary");
        int i = 0;
        for (BookModel bookModel : (Iterable<BookModel>) book.getBookModels()) {
            // A book's show-in-book-selector preference decides first; without it a book shows
            // unless it is a glossary book and book-show-glossary is off.
            if (StringUtils.toBoolean(bookModel.getPreferences().getString("show-in-book-selector"), !bookModel.isGlossaryBook() || showGlossary)) {
                i++;
            }
        }
        return i;
    }

    public boolean hasGlossary() {
        GlossaryStore glossaryStore = glossary;
        return glossaryStore != null && !glossaryStore.isEmpty();
    }

    public int getPageCount(BookModel bookModel) {
        // 0 for a null book.
        List pages = getPages(bookModel);
        if (pages != null) {
            return pages.size();
        }
        return 0;
    }

    public boolean hasPendingNotifications() {
        List list = pendingNotifications;
        return list != null && !list.isEmpty();
    }

    public List getPages(BookModel bookModel) {
        // Reuses the book's cached displayed pages and fills the cache through loadChapterPages
        // when it is empty; null for a null book.
        if (bookModel != null) {
            List displayedPages = bookModel.getDisplayedPages();
            return displayedPages == null ? loadChapterPages(bookModel) : displayedPages;
        }
        return null;
    }

    public boolean canShareMedia() {
        for (Book book : (List<Book>) getBooks()) {
            // True when some collection has media and allows sharing audio or video.
            if (book.hasMedia() && (book.getConfig().getBoolean("bc-allow-share-audio") || book.getConfig().getBoolean("bc-allow-share-video"))) {
                return true;
            }
        }
        return false;
    }

    public ReaderConfig getSession() {
        return session;
    }

    public boolean hasVerseNumbers() {
        return getSession().isEnabled("has-verse-numbers");
    }

    public HistoryTracker getHistory() {
        return historyTracker;
    }

    public boolean containsWebm() {
        // A one-element array lets the anonymous handler set the flag, since a captured local must
        // be effectively final.
        final boolean[] found = {false};
        // Every media file the collections report is checked by its extension, without regard to
        // case.
        dispatchEvent(new EventSource() {
            @Override
            public EventResult onError(Object obj, EventArgs ruleInput, IOException iOException) {
                return handleError((MediaFile) obj, ruleInput, iOException);
            }

            @Override
            public EventResult onItem(Object obj, EventArgs ruleInput) {
                return handleItem((MediaFile) obj, ruleInput);
            }

            public EventResult handleItem(MediaFile mediaFile, EventArgs ruleInput) {
                if (StringUtils.getExtension(mediaFile.getFileName()).equalsIgnoreCase("webm")) {
                    found[0] = true;
                }
                return EventResult.CONTINUE;
            }

            public EventResult handleError(MediaFile mediaFile, EventArgs ruleInput, IOException iOException) {
                // Read errors are ignored and the walk goes on.
                return EventResult.CONTINUE;
            }
        }, new ProbeRequest());
        return found[0];
    }

    public ChapterSection getPageAtIndex(Book book, BookModel bookModel, Page page, int i) {
        // Index 0 is the main book. Index n picks the n-th parallel book and its page with the
        // same number, or its introduction for an introduction or null page. An index beyond the
        // parallel list keeps the main book and page.
        if (i != 0) {
            ChapterList parallelModels = book.getParallelModels(bookModel);
            if (parallelModels != null && parallelModels.size() >= i) {
                BookModel parallelModel = (BookModel) parallelModels.get(i - 1);
                if (page != null && !page.isIntroduction()) {
                    page = parallelModel.findPage(page.getNumber());
                } else if (parallelModel.hasIntroPage()) {
                    page = parallelModel.getIntroPage();
                } else {
                    page = null;
                }
                // A parallel book with exactly one page falls back to that page when no match was
                // found.
                if (page == null && parallelModel.getPages().size() == 1) {
                    page = parallelModel.getFirstPage();
                }
                bookModel = parallelModel;
            }
        }
        return new ChapterSection(book, bookModel, page);
    }

    public void reloadSelection() {
        // Reapplies the stored pane config of the session's current layout.
        LayoutMode layout = getSession().getLayout();
        applySelection(getSession().getPaneConfigs().findConfig(layout));
    }

    public BookModel findChapterFor(BookModel bookModel) {
        // The first collection in list order with a matching book wins; null when none has one.
        BookModel match = null;
        for (Book book : (List<Book>) books) {
            match = book.findMatchingBookModel(bookModel);
            if (match != null) {
                break;
            }
        }
        return match;
    }

    public void resetPendingNotifications() {
        pendingNotifications = new ArrayList();
    }

    @Override
    public void reset() {
        // Collections, selection, panels and playback are cleared, and the highlight, search and
        // glossary stores are emptied when they exist; favorites, the assistant, the audio queue
        // and pending notifications are left as they are.
        super.reset();
        session.clear();
        books.clear();
        booksByCode.clear();
        selectedChapter = null;
        selectedPage = null;
        lastReference = "";
        selectedBooks = null;
        panels = null;
        initialized = false;
        playback = null;
        PlanList planList = highlights;
        if (planList != null) {
            planList.clear();
        }
        PlanState planState = searchState;
        if (planState != null) {
            planState.clear();
        }
        GlossaryStore glossaryStore = glossary;
        if (glossaryStore != null) {
            glossaryStore.clear();
        }
    }

    public BookModel getSelectedChapter() {
        return selectedChapter;
    }

    public boolean shouldShowAssistant(Book book, BookModel bookModel) {
        // Peripheral and supplementary books never get the assistant.
        if (getAssistant().isEnabled() && !bookModel.isPeripheral() && !bookModel.isSupplementary()) {
            for (AssistantTask assistantTask : (Iterable<AssistantTask>) getAssistant().getTasks()) {
                // Each task is asked about chapter 1 of the book, and the first task that applies
                // shows the assistant.
                if (assistantTask.appliesTo(new ChapterRequest(book.getId(), bookModel.getLabel(), 1))) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    public Book getCurrentBook() {
        // Falls back to the first collection when nothing is selected; null when there are no
        // collections.
        return !getSelectedBooks().isEmpty() ? (Book) getSelectedBooks().get(0) : getFirstBook();
    }

    public boolean shouldGotoNextChapter(BookModel bookModel) {
        // A book's preference of "yes" or "no" overrides the session setting; any other value
        // keeps it.
        boolean gotoNext = getSession().isEnabled("audio-goto-next-chapter");
        if (bookModel != null) {
            String value = bookModel.getPreferences().getString("audio-goto-next-chapter");
            if (value != null) {
                if (value.equals("yes")) {
                    gotoNext = true;
                } else if (value.equals("no")) {
                    gotoNext = false;
                }
            }
        }
        return gotoNext;
    }

    public boolean shouldGotoNext(BookModel bookModel) {
        return shouldGotoNextChapter(bookModel);
    }

    public List getSelectedBooks() {
        if (selectedBooks == null) {
            selectedBooks = new ArrayList();
        }
        return selectedBooks;
    }

    public int getTabIndex(int i) {
        // Example: pane 1 reads the key "tab-index1", with 0 when unset.
        return getSession().getPreferences().getInt("tab-index" + i, 0);
    }

    public boolean isBookCodeTaken(String str) {
        // A blank code is never taken; the others are compared case-insensitively with every
        // collection id.
        if (StringUtils.isNotBlank(str)) {
            for (Book book : (List<Book>) books) {
                if (book.getId().equalsIgnoreCase(str)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    public Page getSelectedPage() {
        return selectedPage;
    }

    public boolean shouldShowBorder(BookModel bookModel, Page page) {
        boolean hasBorder = shouldShowBorder();
        if (bookModel != null) {
            // An introduction page reads show-border-intro instead of show-border.
            boolean intro = page != null && page.isIntroduction();
            String str = "show-border";
            String key = intro ? "show-border-intro" : str;
            String value = bookModel.getPreferences().getString(key);
            if (StringUtils.isNotBlank(value)) {
                // Only "yes", "true", "no" and "false" override; any other value falls back to the
                // host's border setting.
                if (value.equals("yes") || value.equals("true")) {
                    return true;
                }
                if (value.equals("no") || value.equals("false")) {
                    return false;
                }
            }
        }
        return hasBorder;
    }

    @Override
    public AppSettings getContext() {
        return session;
    }

    public Page getCurrentPage() {
        // With no selected page, the selected book's introduction stands in when it has one.
        Page page = getSelectedPage();
        if (page == null) {
            BookModel chapter = getSelectedChapter();
            if (chapter == null || !chapter.hasIntroPage()) {
                return page;
            }
            return chapter.getIntroPage();
        }
        return page;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public PlanState getSearchState() {
        if (searchState == null) {
            searchState = new PlanState();
        }
        return searchState;
    }

    public boolean hasSearchResults() {
        PlanState planState = searchState;
        return planState != null && planState.getResult() != null;
    }

    public Tab getPanel(int i) {
        TabList tabList = panels;
        // Null for an index out of range or when no panels are set.
        if (tabList == null || i < 0 || i >= tabList.size()) {
            return null;
        }
        return (Tab) panels.get(i);
    }

    public boolean isLastPage(BookModel bookModel, Page page) {
        List pages = getPages(bookModel);
        // The last displayed page is compared by identity; an empty or missing list gives false.
        return (pages == null || pages.isEmpty() || page != pages.get(pages.size() - 1)) ? false : true;
    }

    public String getLastReference() {
        return lastReference;
    }

    public boolean hasActiveAudio() {
        return (getFirstBook() != null && getFirstBook().hasAudio()) || isHistoryEnabled() || hasFavorites();
    }

    public RepeatMode getRepeatMode(BookModel bookModel, Page page) {
        // Example: on a page other than the last, audio continues when the book goes on to its
        // next chapter and stops otherwise. On the last page with swiping between books on, audio
        // continues only when audio-goto-next-book is on.
        RepeatMode repeatMode = RepeatMode.REPEAT_OFF_STOP_AT_END_OF_PAGE;
        if (!isLastPage(bookModel, page) || !getSession().isEnabled("book-swipe-between-books")) {
            if (shouldGotoNextChapter(bookModel)) {
                return RepeatMode.REPEAT_OFF_CONTINUE_TO_NEXT_PAGE;
            }
            return repeatMode;
        } else if (getSession().isEnabled("audio-goto-next-book")) {
            return RepeatMode.REPEAT_OFF_CONTINUE_TO_NEXT_PAGE;
        } else {
            return repeatMode;
        }
    }

    public String buildShareUrl(ChapterRequest chapterRequest) {
        ShareConfig shareConfig = getSession().getShare();
        String str = "";
        // The result is "" unless deep linking is on and the request exists, is shareable and has
        // a non-blank share ref.
        if (!shareConfig.isDeepLinkingEnabled() || chapterRequest == null || !chapterRequest.isShareable()) {
            return str;
        }
        String ref = chapterRequest.getShareRef();
        if (!StringUtils.isNotBlank(ref)) {
            return str;
        }
        ShareUri link = shareConfig.getUris().find(ShareDomain.BRANCH_LINK_DOMAIN);
        // Without a link entry the result is "".
        String url = link != null ? link.getSpec() : str;
        if (!StringUtils.isNotBlank(url)) {
            return url;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(url);
        String str2 = "?ref=";
        sb.append(str2);
        // Example: share ref "C01|JHN|3" becomes "?ref=C01/JHN/3" after the link spec.
        sb.append(ref.replace("|", "/"));
        return sb.toString();
    }

    public boolean hasAudioChapters() {
        // True when any book of any collection is rendered.
        for (Book book : (List<Book>) books) {
            for (BookModel bookModel : (Iterable<BookModel>) book.getBookModels()) {
                if (bookModel.isRendered()) {
                    return true;
                }
            }
        }
        return false;
    }

    public RefBuilder getVerseSegments(Page page, int i, int i2) {
        // Collects the items of the page whose verse lies from i to i2 inclusive; items before the
        // first "v" marker count as verse 1.
        RefBuilder refBuilder = new RefBuilder();
        int verse = 1;
        Ref previous = null;
        for (Ref ref : (Iterable<Ref>) page.getItems()) {
            if (ref.getMarker().equals("v")) {
                // The verse number is the first part of the marker's text; a part that does not
                // parse makes parseInt throw NumberFormatException.
                verse = Integer.parseInt(StringUtils.getPart(ref.getText(), 0));
            }
            if (verse >= i && verse <= i2) {
                // Keep the paragraph marker that opens the first verse of the range
                if (!(previous == null || !refBuilder.isEmpty() || previous.isText())) {
                    AbstractCollection kinds = Rules.getKinds((Rules) getSession().getIndex().get(previous.getMarker()));
                    if (kinds.contains(ItemKind.PARAGRAPH) || kinds.contains(ItemKind.POETRY) || kinds.contains(ItemKind.LIST)) {
                        refBuilder.add(previous);
                    }
                }
                refBuilder.add(ref);
            }
            previous = ref;
        }
        return refBuilder;
    }

    public boolean usesTextOnImage() {
        // Text on image is on when its setting is on, or else when any collection can share media.
        boolean textOnImage = getSession().isEnabled("text-on-image-video");
        return !textOnImage ? canShareMedia() : textOnImage;
    }

    public String getSetting(Book book, BookModel bookModel, String str) {
        AppConfig config;
        // A key is looked up in the book's preferences, then the collection's config, then the app
        // config; the first one that has it is read.
        if (bookModel == null || !bookModel.getPreferences().has(str)) {
            if (book == null || !book.getConfig().has(str)) {
                config = getSession().getAppConfig();
            } else {
                config = book.getConfig();
            }
        } else {
            config = bookModel.getPreferences();
        }
        return config.getString(str);
    }

    public BookModel getCurrentChapter() {
        // The current collection's default book; null when there is no collection.
        Book currentBook = getCurrentBook();
        if (currentBook != null) {
            return currentBook.getDefaultBookModel();
        }
        return null;
    }

    public void setSelectedChapter(BookModel bookModel) {
        // A linked book is swapped for the matching book found among the collections, which can be
        // null.
        if (bookModel != null && bookModel.isLinked()) {
            bookModel = findChapterFor(bookModel);
        }
        selectedChapter = bookModel;
    }

    public Book getFirstBook() {
        if (!books.isEmpty()) {
            return (Book) books.get(0);
        }
        return null;
    }

    public void setTabIndex(int i, int i2) {
        // Stored under "tab-index" plus the pane number, the key getTabIndex reads.
        getSession().getPreferences().putInt("tab-index" + i, i2);
    }

    public Book findBookNamed(String str) {
        // The first collection in list order that has the book, or null.
        for (Book book : (List<Book>) books) {
            if (book.hasBookModel(str)) {
                return book;
            }
        }
        return null;
    }

    public void setSelectedPage(Page page) {
        // Setting the same page again does nothing.
        if (page != selectedPage) {
            // When either pane shows a tab other than the first, a page outside the selected book
            // is swapped for the first matching page in any collection, which can be null.
            if (getTabIndex(0) > 0 || getTabIndex(1) > 0) {
                BookModel chapter = getSelectedChapter();
                if (!(chapter == null || page == null || chapter.getPages().contains(page) || page == chapter.getIntroPage())) {
                    page = firstPageMatching(page);
                }
            }
            ReaderConfig readerConfig = getSession();
            RepeatMode repeatMode = RepeatMode.fromId(readerConfig.getPreferences().getString("repeat-mode", null));
            // The repeat mode is recalculated only when the stored mode is repeat-selection or
            // continue-to-next-page, and it uses the new page before selectedPage changes.
            if (repeatMode == RepeatMode.REPEAT_SELECTION || repeatMode == RepeatMode.REPEAT_OFF_CONTINUE_TO_NEXT_PAGE) {
                readerConfig.setRepeatMode(getRepeatMode(getSelectedChapter(), page));
            }
            selectedPage = page;
        }
    }

    @Override
    public List getNotificationReasons() {
        ArrayList arrayList = new ArrayList();
        // Each enabled source adds one translated reason; verse of the day also needs text.
        AppConfig config = getContext().getAppConfig();
        String str = "Notification_Reason_Verse_Of_The_Day";
        if (config.getBoolean("verse-of-the-day") && getSession().hasText()) {
            arrayList.add(AppHost.translate(str));
        }
        if (config.getBoolean("daily-reminder")) {
            arrayList.add(AppHost.translate("Notification_Reason_Daily_Reminders"));
        }
        // Push notifications count when the session's push service is enabled.
        if (getSession().getFirebase().isEnabled()) {
            arrayList.add(AppHost.translate("Notification_Reason_Push_Notifications"));
        }
        return arrayList;
    }

    public AudioQueueStore getAudioQueue() {
        if (audioQueue == null) {
            audioQueue = new AudioQueueStore();
        }
        return audioQueue;
    }

    public void setPanels(TabList tabList) {
        panels = tabList;
    }

    public void setLastReference(String str) {
        lastReference = str;
    }

    public ChapterSection findNextPage(Book book, BookModel bookModel, EditSession page) {
        Page nextPage;
        BookModel nextModel;
        ChapterSection chapterSection = null;
        // Returns null when page is null. An introduction goes to the first displayed page; any
        // other page goes to the one after it.
        if (page != null) {
            List pages = getPages(bookModel);
            if (pages != null) {
                if (page.isIntroduction()) {
                    nextPage = pages.isEmpty() ? null : (Page) pages.get(0);
                } else {
                    int indexOf = pages.indexOf(page);
                    // A page not in the list has index -1, so the first page is chosen; the last
                    // page gives null.
                    nextPage = indexOf >= pages.size() - 1 ? null : (Page) pages.get(indexOf + 1);
                }
                if (nextPage != null) {
                    chapterSection = new ChapterSection(book, bookModel, nextPage);
                }
            }
            // With no next page, the next book's pages are loaded before its first page is taken.
            if (chapterSection == null && (nextModel = book.getNextBookModel(bookModel)) != null) {
                loadChapterPages(nextModel);
                return new ChapterSection(book, nextModel, nextModel.getFirstPage());
            }
        }
        return chapterSection;
    }

    public void setPlayback(PlaybackState playbackState) {
        playback = playbackState;
    }

    /**
     * True when the media server of the source asks for the source's key.
     */
    public boolean requiresAuth(ContentSource source) {
        return StringUtils.hasText(source.getKey());
    }

    public ReaderConfig getConfig() {
        // This method and the ones below are aliases that hand over to the methods above.
        return getSession();
    }

    public TabList getTabs(Book book, BookModel bookModel) {
        return buildParallelPanels(book, bookModel);
    }

    public void setTabs(TabList tabList) {
        setPanels(tabList);
    }

    public void setSelectedTab(int pane, int tab) {
        setTabIndex(pane, tab);
    }

    public void setCurrentPage(Page page) {
        setSelectedPage(page);
    }

    public LayoutMode getLayoutMode() {
        return defaultLayout();
    }

    public Book getPrimaryCollection() {
        return getCurrentBook();
    }

    public List getChapters(BookModel bookModel) {
        return getPages(bookModel);
    }

    /**
     * Audio runs on into the next chapter where the book goes on to the next chapter.
     */
    public boolean isContinuousAudio(BookModel bookModel) {
        return shouldGotoNextChapter(bookModel);
    }

    public void clearPageCache() {
        refreshChapterPages();
    }

    /**
     * The book becomes the first selected one, the book getCurrentBook() gives.
     */
    public void setCurrentBook(Book book) {
        List selection = getSelectedBooks();
        // An empty selection gets an add, because set(0) would throw on an empty list.
        if (selection.isEmpty()) {
            selection.add(book);
        } else {
            selection.set(0, book);
        }
    }

    /**
     * The place of the book model in its collection; -1 when no collection holds it.
     */
    public int getChapterIndex(BookModel bookModel) {
        Book book = findBookForChapter(bookModel);
        return book != null ? book.getBookModels().indexOf(bookModel) : -1;
    }

    /**
     * The page at the index in the collection's book that matches the selected book.
     */
    public ChapterSection findChapter(Book book, int index) {
        BookModel bookModel = book != null ? book.findMatchingBookModel(getSelectedChapter()) : null;
        List pages = getPages(bookModel);
        // An index out of range gives a null page, and with no matching book the collection is
        // null too.
        Page page = (pages != null && index >= 0 && index < pages.size()) ? (Page) pages.get(index) : null;
        return new ChapterSection(bookModel != null ? book : null, bookModel, page);
    }

    public void selectBook(Book book, BookModel bookModel) {
        // The collection is set first; the book may then be replaced by setSelectedChapter when it
        // is linked.
        setCurrentBook(book);
        setSelectedChapter(bookModel);
    }

    /**
     * True when the book's collection has a book after it.
     */
    public boolean hasNextChapter(BookModel bookModel) {
        Book book = findBookForChapter(bookModel);
        return book != null && book.getNextBookModel(bookModel) != null;
    }

    /**
     * True when the page is one of the pages shown for the book.
     */
    public boolean isPageAvailable(BookModel bookModel, EditSession page) {
        List pages = getPages(bookModel);
        return pages != null && pages.contains(page);
    }

    public RepeatMode getDefaultRepeatMode(BookModel bookModel, EditSession page) {
        return getRepeatMode(bookModel, (Page) page);
    }

    /**
     * The pages shown for a book are chosen again once its text is read.
     */
    public void onChapterLoaded(BookModel bookModel) {
        loadChapterPages(bookModel);
    }

    /**
     * The collection the book is one of.
     */
    public Book getBookGroup(BookModel bookModel) {
        return findBookForChapter(bookModel);
    }

    /**
     * The verse ranges the reader plays: the reading of the plan that is open.
     */
    public app.ranges.RangeList getRanges() {
        app.ranges.RangeList ranges = new app.ranges.RangeList();
        // At most one range is returned, taken from the search result's reference.
        if (hasSearchResults()) {
            ranges.add(new app.ranges.RangeSelection(getSearchState().getResult().getReference()));
        }
        return ranges;
    }

    public boolean hasPageRanges() {
        return hasSearchResults();
    }

    /**
     * The tab of a pane changed: the selected page is checked again against the tabs, as
     * setSelectedPage does.
     */
    public void onTabChanged() {
        Page page = selectedPage;
        // selectedPage is cleared first because setSelectedPage does nothing when the page is
        // unchanged.
        selectedPage = null;
        setSelectedPage(page);
    }

    /**
     * The section of the page of the book in the collection; null when one of them is missing.
     */
    public ChapterSection findSection(Book book, BookModel bookModel, EditSession page) {
        ChapterSection section = new ChapterSection(book, bookModel, page);
        // isValid decides whether the section is complete; otherwise the result is null.
        return ChapterSection.isValid(section) ? section : null;
    }

    /**
     * Written by setStatusText only.
     */
    private String statusText = "";

    /**
     * Swiping between pages is off when the current book has a single chapter or only an
     * introduction, or when there is no current book.
     */
    public boolean isSwipeDisabled() {
        BookModel book = getCurrentChapter();
        // A null current book also turns swiping off.
        return book == null || BookModel.isSingleChapter(book) || book.isIntroOnly();
    }

    /**
     * Audio is followed phrase by phrase (setting audio-highlight-phrase).
     */
    public boolean isPhraseMode() {
        return getSession().isEnabled("audio-highlight-phrase");
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }
}
