/*
 * Holds one parsed book as pages, chapters, an intro page, header items and lazily created
 * attachments such as audio, notes and styles. Pages are made through getOrCreatePage from the
 * page filter, page range, media links or style map. Each new page is linked to its chapter
 * through findChapter and takes any saved PageStyle. Playback times come from chapter durations
 * with a 1000 ms gap between pages and are memoized in the PageCache, which reset clears. The
 * visible-page list is cached and must be dropped with clearVisiblePages whenever pages change;
 * reset writes page settings back to the style map before emptying pages, so a later createPage
 * can restore them.
 */
package app.bible.navigation;

import config.EventResult;
import annotation.AnnotationSource;
import core.AppConfig;
import app.common.AudioFileSet;
import app.common.ChapterFilter;
import config.EventSource;
import media.ContentSource;
import core.ImageEntries;
import core.LabelSource;
import app.common.MediaFile;
import common.MediaLink;
import common.MediaLinkSet;
import app.common.MetadataMap;
import app.model.PageCache;
import config.EventArgs;
import settings.FontConfig;
import settings.FontSource;
import app.settings.PageStyle;
import app.settings.TextConfig;
import html.HtmlProcessor;
import speech.PronunciationSet;
import styles.ItemKind;
import notes.NoteStore;
import util.FileUtils;
import util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BookModel {
    private IntroPage introPage = null;
    /**
     * Pages in the order they were added until sortPages runs; created lazily by getPages.
     */
    private List pages = null;
    /**
     * Built by getVisiblePages; null means it must be rebuilt on the next call.
     */
    private List visiblePageCache = null;
    private List chapters = null;
    private ImageEntries illustrations = null;
    private List extras;
    private SearchHitList indexEntries;
    private SearchHitList glossaryEntries;
    private String label = "";
    private String title;
    private String subject;
    private String sortTitle;
    private String authorSort;
    private String keyword = "";
    private String prefix = "";
    private String author;
    private String credit;
    private String caption = "";
    private String language;
    private String groupId = "";
    private String displayText = "";
    private String altDisplayText = "";
    private String headerText = "";
    private String kind = "";
    private String fontFamily = null;
    private String pageFilter;
    private String pageRange;
    private RefBuilder bookHeaders = null;
    private RefBuilder majorTitles = null;
    private BookType bookType = BookType.UNDEFINED;
    private PageFormat format = PageFormat.SFM;
    private PageLayout pageLayout = PageLayout.NONE;
    private MetadataMap questions = null;
    private List bookmarks = null;
    private AudioFileSet audioFiles = null;
    private AppConfig videoFiles = null;
    private PronunciationSet pronunciation = null;
    /**
     * Lookup cache from page number to Page; findPage refills it by scanning pages after reset or
     * reloadPages clears it.
     */
    private final Map pageIndex = new HashMap();
    /**
     * Filled only by getOrCreateChapter; findChapter falls back to scanning chapters for entries
     * that are missing here.
     */
    private final Map chapterIndex = new HashMap();
    /**
     * Page number to PageStyle; reset does not clear it, so styles outlive the pages they were
     * taken from.
     */
    private final Map styleIndex = new HashMap();
    private AnnotationSource assets;
    private AppConfig preferences = null;
    private QuizSettings quizSettings = null;
    private LabelSource footer = null;
    private String provider;
    private String meter;
    private String rhymeScheme;
    private String collectionId;
    private AudioInfo audioInfo;
    private NoteStore noteStore;
    private boolean rendered = false;
    private boolean editable = false;
    /**
     * Starts at -1; setPageRange sets it to the count of parsed page numbers.
     */
    private int currentIndex;
    private int lastPageIndex;
    private EpubStyles textStyle = null;
    private MediaLinkSet mediaLinks = null;
    private final TextConfig pageSettings = new TextConfig();
    private final FontConfig fontSettings;
    /**
     * Holds the memoized timings under keys "page-N" and "total-duration"; cleared by reset.
     */
    private final PageCache cache;
    private List displayedPages = null;
    private app.notes.NoteStore tagNotes;

    public BookModel() {
        // Marks the book-level text settings as inherited.
        pageSettings.setInherited(true);
        fontSettings = new FontConfig();
        fontSettings.setSource(FontSource.BOOK_COLLECTION_FONTS);
        currentIndex = -1;
        lastPageIndex = -1;
        cache = new PageCache();
        extras = null;
    }

    // Keeps the per-page settings in the style map before the pages are discarded.
    private void applyStylesToPages() {
        PageStyle pageStyle;
        // A page that already has a style always writes back its title, image and text settings. A
        // style is created only for a page with a custom title, image or text settings, so plain
        // pages leave no entry.
        for (Page page : (List<Page>) pages) {
            if ((pageStyle = getPageStyle(page.getNumber())) == null
                    && (page.hasCustomTitle() || page.hasCustomImageSettings() || page.hasCustomTextSettings())) {
                pageStyle = getOrCreatePageStyle(page.getNumber());
            }
            if (pageStyle != null) {
                pageStyle.setTitle(page.getTitle());
                pageStyle.setImageSettings(page.getImageSettings());
                pageStyle.setTextSettings(page.getTextSettings());
            }
        }
    }

    private boolean hasIndexEntries() {
        return indexEntries != null && !indexEntries.isEmpty();
    }

    /**
     * True when the book has one chapter.
     */
    public static boolean isSingleChapter(BookModel model) {
        return model.getChapters().size() == 1;
    }

    public static boolean isSpecialScriptModel(BookModel model) {
        return model != null && ScriptUtil.isSpecialScript(model.getLabel());
    }

    public static boolean isRenderedModel(BookModel model) {
        return model != null && model.isRendered();
    }

    // Start time of a page; pages are separated by a gap of 1000 ms.
    private int computePageStartMs(int pageNumber) {
        // Multi-file books walk the page list in order, adding each earlier page's chapter
        // duration plus a 1000 ms gap.
        if (!this.isSingleFilePictureStory()) {
            int start = 0;
            boolean found = false;
            Iterator iterator = this.getPages().iterator();

            while (iterator.hasNext()) {
                Page page = (Page) iterator.next();
                // Stops at the first page with the requested number; that page's own duration is
                // not added.
                if (page.getNumber() == pageNumber) {
                    found = true;
                } else {
                    found = false;
                }

                if (found) {
                    break;
                }

                Chapter chapter = page.getChapter();
                // A page without a chapter still adds the 1000 ms gap. Example: pages 1, 2, 3 with
                // chapters of 4000 and 6000 ms give page 3 a start of 4000+1000+6000+1000 = 12000.
                if (chapter != null) {
                    start = (int) ((long) start + chapter.getDuration());
                }

                start += 1000;
            }

            // A number not in the list gives 0, the same as the first page.
            if (found) {
                return start;
            } else {
                return 0;
            }
        } else {
            // Single-file stories take the start time of the page's phrase in the one chapter's
            // timings and add (pageNumber - 1) * 1000. Example: page 3 with a phrase at 5000 gives
            // 5000 + 2000 = 7000.
            Chapter chapter = this.getCurrentChapter((Page) null);
            int start = 0;
            if (chapter != null) {
                Phrase phrase = chapter.getTimings().getPhrase(pageNumber);
                int offset = 0;
                if (phrase != null) {
                    offset = 0 + phrase.getStartTime();
                }

                start = offset + (pageNumber - 1) * 1000;
            }

            // Clamps negatives to 0; page 0 with no phrase would give -1000.
            return Math.max(0, start);
        }
    }

    private long computeTotalDuration() {
        long total;
        // A single-file story uses the length of its one audio file, or 0 without a chapter.
        if (this.isSingleFilePictureStory()) {
            Chapter chapter = this.getCurrentChapter((Page) null);
            if (chapter != null) {
                total = chapter.getAudioFile().getDuration();
            } else {
                total = 0L;
            }
        } else {
            total = 0L;
            for (Page page : (List<Page>) this.getPages()) {
                Chapter chapter = page.getChapter();
                if (chapter != null) {
                    total += chapter.getDuration();
                }
            }
        }

        // Gaps are added only when there is audio: one 1000 ms gap between each pair of pages.
        // Example: 3 pages with 10000 ms of audio give 12000; with no audio the result stays 0.
        return total > 0L ? total + (this.getPages().size() - 1) * 1000L : total;
    }

    public static boolean isQuizBookModel(BookModel model) {
        return model != null && model.isQuiz();
    }

    public static boolean isSingleFileStoryModel(BookModel model) {
        return model != null ? model.isSingleFilePictureStory() : false;
    }

    /**
     * The index is the current list size at the call, so each new page is appended and registered
     * in pageIndex before it is linked to a chapter and a saved style.
     */
    private Page createPage(int number, int index) {
        Page page = new Page(index, number);
        pages.add(page);
        pageIndex.put(number, page);
        page.setChapter(findChapter(number));
        PageStyle style = getPageStyle(number);
        if (style != null) {
            page.setTitle(style.getTitle());
            page.setImageSettings(style.getImageSettings());
            page.setTextSettings(style.getTextSettings());
        }
        return page;
    }

    public static boolean isSongBookModel(BookModel model) {
        return model != null && model.isSongBook();
    }

    public static boolean isPictureStoryModel(BookModel model) {
        return model != null && model.isPictureStory();
    }

    private void setLabelFromText(String id) {
        // Only fills an empty label. It keeps the text before the first space and drops commas and
        // periods: "GEN, Genesis." becomes "GEN". An id that starts with a space, or has none, is
        // used whole.
        if (StringUtils.isEmpty(label)) {
            int pos = id.indexOf(" ");
            label = pos > 0 ? id.substring(0, pos) : id;
            label = label.replace(",", "").replace(".", "");
        }
    }

    public int getPageStartMs(int page) {
        String key = "page-" + page;
        // A cached 0 counts as absent, so a page whose start is 0 is recomputed on every call.
        int start = getCache().getInt(key, 0);
        if (start == 0) {
            start = computePageStartMs(page);
            getCache().putInt(key, start);
        }
        return start;
    }

    public TextConfig getPageSettings() {
        return pageSettings;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public String getTitle() {
        return title;
    }

    public String getKind() {
        return kind;
    }

    public void setBookType(BookType type) {
        bookType = type;
    }

    public String getAuthor() {
        return author;
    }

    public String getFontFamily() {
        return fontFamily;
    }

    public void setCurrentIndex(int position) {
        currentIndex = position;
    }

    public String buildGroupName(String base) {
        // Spaces become underscores after the prefix is added: "My Group" gives
        // "Book_Group_My_Group"; an empty base gives "".
        return StringUtils.isNotEmpty(base) ? ("Book_Group_" + base).replace(" ", "_") : "";
    }

    public RefBuilder getMajorTitles() {
        if (majorTitles == null) {
            majorTitles = new RefBuilder();
        }
        return majorTitles;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getLabel() {
        return label;
    }

    public long getTotalDuration() {
        // Stored through an int cast, and 0 means not cached, so a book with no audio recomputes
        // each time.
        long duration = getCache().getInt("total-duration", 0);
        if (duration == 0) {
            duration = computeTotalDuration();
            getCache().putInt("total-duration", (int) duration);
        }
        return duration;
    }

    public void setPageFilter(String filter) {
        pageFilter = filter;
    }

    public BookType getBookType() {
        return bookType;
    }

    public PronunciationSet getPronunciation() {
        if (pronunciation == null) {
            pronunciation = new PronunciationSet(getLabel());
        }
        return pronunciation;
    }

    public void setFormat(PageFormat pageFormat) {
        format = pageFormat;
    }

    public AnnotationSource getAssets() {
        if (assets == null) {
            assets = new AnnotationSource();
        }
        return assets;
    }

    public boolean hasGroupId() {
        return StringUtils.isNotEmpty(groupId);
    }

    public void setExtras(List list) {
        extras = list;
    }

    public Page findPage(int pageNum) {
        // Numbers 0 and below return the intro page field as it is, without creating it, so this
        // can be null.
        Page result = pageNum > 0 ? (Page) pageIndex.get(pageNum) : introPage;
        if (result == null && pages != null) {
            // Linear fallback for pages not yet in pageIndex; the hit is stored so the next lookup
            // is direct.
            for (Page p : (List<Page>) pages) {
                if (p.getNumber() == pageNum) {
                    result = p;
                    pageIndex.put(pageNum, result);
                    break;
                }
            }
        }
        return result;
    }

    public boolean hasBookmarks() {
        return bookmarks != null && !bookmarks.isEmpty();
    }

    public void setDisplayText(String caption) {
        displayText = caption;
    }

    public PageStyle getPageStyle(int pageNum) {
        return (PageStyle) styleIndex.get(pageNum);
    }

    public boolean hasMediaLinks() {
        return mediaLinks != null && !mediaLinks.isEmpty();
    }

    public void setKeyword(String value) {
        keyword = value;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public boolean isFinished() {
        boolean done = false;
        // True as soon as any page has audio. Only when none does is the intro page checked, and
        // only if it has items.
        for (Page p : (List<Page>) getPages()) {
            if (p.hasAudio()) {
                done = true;
                break;
            }
        }
        return !done && hasIntroPage() ? getIntroPage().hasAudio() : done;
    }

    public void setLastPageIndex(int pageIndex) {
        lastPageIndex = pageIndex;
    }

    public String getSubject() {
        return subject;
    }

    public boolean hasAudioFiles() {
        return audioFiles != null && !audioFiles.isEmpty();
    }

    public void setPrefix(String value) {
        prefix = value;
    }

    public List getPages() {
        if (pages == null) {
            pages = new ArrayList();
        }
        return pages;
    }

    public boolean anyChapterMarked() {
        if (chapters != null) {
            for (Chapter c : (List<Chapter>) chapters) {
                if (c.isMarked()) {
                    return true;
                }
            }
        }
        return false;
    }

    public void setCredit(String value) {
        credit = value;
    }

    public PageFormat getFormat() {
        return format;
    }

    public boolean hasSubtitle() {
        return StringUtils.isNotEmpty(language);
    }

    public void setAuthorSort(String value) {
        authorSort = FileUtils.normalize(value);
    }

    public List getExtras() {
        return extras;
    }

    public boolean anyChapterMatches(ChapterFilter filter) {
        if (chapters != null) {
            for (Chapter c : (List<Chapter>) chapters) {
                if (c.matches(filter)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void setSortTitle(String value) {
        sortTitle = FileUtils.normalize(value);
    }

    public EpubStyles getTextStyle() {
        if (textStyle == null) {
            textStyle = new EpubStyles();
        }
        return textStyle;
    }

    public boolean anyChapterComplete() {
        if (chapters != null) {
            for (Chapter c : (List<Chapter>) chapters) {
                if (c.isComplete()) {
                    return true;
                }
            }
        }
        return false;
    }

    public void setIndexEntries(SearchHitList list) {
        indexEntries = list;
    }

    public AppConfig getVideoFiles() {
        if (videoFiles == null) {
            videoFiles = new AppConfig();
        }
        return videoFiles;
    }

    public boolean hasTitle() {
        return StringUtils.isNotEmpty(title);
    }

    public void setGlossaryEntries(SearchHitList entries) {
        glossaryEntries = entries;
    }

    public String getDisplayText() {
        return displayText;
    }

    public boolean hasAuthor() {
        return StringUtils.isNotEmpty(author);
    }

    public void setHeaderText(String value) {
        headerText = value;
    }

    public String pickDisplayText(boolean alt) {
        String result = displayText;
        // The alternative text is used only when requested and the book is not a Bloom player
        // book.
        if (alt && !isBloomPlayer()) {
            result = altDisplayText;
        }
        return result;
    }

    public boolean hasPages() {
        return pages != null && !pages.isEmpty();
    }

    public void setPageLayout(PageLayout value) {
        pageLayout = value;
    }

    public String getPageText(int page) {
        return buildPageLabel(page, false);
    }

    public boolean hasSubject() {
        return StringUtils.isNotEmpty(subject);
    }

    public void setKind(String name) {
        kind = name;
    }

    // Unless this is a quiz, the text is prefixed with the shifted and reversed digits of the page number.
    public String buildPageLabel(int page, boolean useQuiz) {
        String pageText = pickDisplayText(useQuiz);
        // Empty display text yields "" with no number prefix.
        if (StringUtils.isNotEmpty(pageText)) {
            if (!isQuiz()) {
                String numStr = StringUtils.padNumber(page, 3);
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < numStr.length(); i++) {
                    int val = (int) numStr.charAt(i);
                    // Even positions of the padded number are shifted by 20 and odd positions by
                    // 50. Reversing afterward puts the shifted last digit first.
                    val += i % 2 == 0 ? 20 : 50;
                    char c = (char) val;
                    builder.append(c);
                }
                builder.reverse();
                builder.append(pageText);
                pageText = builder.toString();
            }
        } else {
            pageText = "";
        }
        return pageText;
    }

    public boolean hasAudioInfo() {
        return audioInfo != null;
    }

    public void setFontFamily(String name) {
        fontFamily = name;
    }

    public Chapter getFirstChapter() {
        List<Chapter> list = getChapters();
        // Null when there are no chapters; getChapters creates the list if needed.
        return !list.isEmpty() ? (Chapter) list.get(0) : null;
    }

    public boolean hasKeyword() {
        return StringUtils.isNotEmpty(keyword);
    }

    public void sortPages() {
        if (pages != null) {
            Collections.sort(pages, new PageComparator());
        }
    }

    public Page getFirstPage() {
        Page result = null;
        if (pages == null) {
            return null;
        }
        if (!pages.isEmpty()) {
            result = (Page) pages.get(0);
        }
        return result;
    }

    public boolean hasIntroPage() {
        return introPage != null && !introPage.getItems().isEmpty();
    }

    public int getFirstPageNumber() {
        Page page = getFirstPage();
        return page != null ? page.getNumber() : 0;
    }

    public boolean hasPageNumber(int number) {
        // Checks only the visible pages, so a hidden page's number reports false unless visibility
        // rules include it.
        List pages = getVisiblePages();
        if (pages != null) {
            for (Page page : (List<Page>) pages) {
                if (page.getNumber() == number) {
                    return true;
                }
            }
        }
        return false;
    }

    public EventResult runChapterActions(EventSource ctx, EventArgs input) {
        EventResult result = EventResult.CONTINUE;
        if (chapters != null) {
            // Each active audio file of a chapter runs its rules. With several files, later
            // results overwrite earlier ones, and only the chapter's final result is tested.
            for (Chapter c : (List<Chapter>) chapters) {
                if (c.hasMultipleFiles()) {
                    for (MediaFile f : (List<MediaFile>) c.getAudioFiles()) {
                        if (f.isActive()) {
                            result = f.runRules(ctx, input);
                        }
                    }
                } else if (c.hasAudioFile()) {
                    MediaFile single = c.getAudioFile();
                    if (single.isActive()) {
                        result = single.runRules(ctx, input);
                    }
                }
                // The first chapter whose result is not CONTINUE ends the loop; a chapter with no
                // active file leaves the previous result unchanged.
                if (result != EventResult.CONTINUE) {
                    break;
                }
            }
        }
        return result;
    }

    public Page getStartPage() {
        // Prefers the intro page only when it has items; otherwise the first page, or null when
        // there are no pages.
        return hasIntroPage() ? getIntroPage() : getFirstPage();
    }

    public Page getFirstVisiblePage() {
        List pages = getVisiblePages();
        Page result = null;
        if (pages == null) {
            return null;
        }
        if (!pages.isEmpty()) {
            result = (Page) pages.get(0);
        }
        return result;
    }

    public boolean hasAnyPageFlag() {
        boolean found = false;
        if (pages == null) {
            return false;
        }
        for (Page p : (List<Page>) pages) {
            if (p.isFlagged()) {
                found = true;
                break;
            }
        }
        return found;
    }

    public FontConfig getFontSettings() {
        return fontSettings;
    }

    public boolean hasPronunciation() {
        return pronunciation != null;
    }

    public Chapter getChapter(int version) {
        // A missing chapter is created with an empty audio filename, which also registers it in
        // chapterIndex and links the matching page.
        return findChapter(version) != null ? findChapter(version) : getOrCreateChapter(version, "");
    }

    public AudioInfo getAudioInfo() {
        if (audioInfo == null) {
            createAudioInfo();
        }
        return audioInfo;
    }

    /**
     * The audio of the page; the book's own audio when no page is given.
     */
    public AudioInfo getAudioInfo(EditSession page) {
        return (page != null) ? page.getChapter() : getAudioInfo();
    }

    public boolean isAudioOnly() {
        return bookType == BookType.AUDIO_ONLY;
    }

    public Chapter getOrCreateChapter(int version, String chapterId) {
        Chapter match = null;
        List<Chapter> chapters = getChapters();
        boolean found = false;
        int index = 0;
        // Inserts before the first chapter with a higher number, so an ascending list stays
        // ascending. Example: chapters 1 and 3 with version 2 insert at index 1; a number above
        // all existing ones is appended.
        for (Chapter chapter : chapters) {
            if (chapter.getNumber() == version) {
                found = true;
                match = chapter;
                break;
            } else if (chapter.getNumber() > version) {
                match = new Chapter();
                chapters.add(index, match);
                found = true;
                break;
            }
            index++;
        }
        if (!found) {
            match = new Chapter();
            chapters.add(match);
        }
        // Number and filename are set even on an existing chapter, so calling this again replaces
        // its filename; getChapter passes "" only for a chapter it creates.
        match.setNumber(version);
        match.getAudioFile().setFilename(chapterId);
        // Links an already created page of the same number to the chapter. Pages created later get
        // it through createPage and findChapter.
        Page p = findPage(version);
        if (p != null) {
            p.setChapter(match);
        }
        chapterIndex.put(version, match);
        return match;
    }

    public String getKeyword() {
        return keyword;
    }

    public boolean usesSpecialScript() {
        return ScriptUtil.isSpecialScript(getLabel());
    }

    public void loadPageFilter() {
        if (StringUtils.isNotEmpty(pageFilter)) {
            // The filter is space-separated. Items containing "-" are expanded inclusively between
            // the start and end that StringUtils extracts; other items create a single page.
            for (String item : (List<String>) StringUtils.split(pageFilter, ' ')) {
                if (item.contains("-")) {
                    int start = StringUtils.getRangeStart(item);
                    int end = StringUtils.getRangeEnd(item);
                    for (int val = start; val <= end; ++val) {
                        getOrCreatePage(val);
                    }
                } else {
                    getOrCreatePage(StringUtils.getRangeStart(item));
                }
            }
        }
    }

    public RefBuilder getBookHeaders() {
        if (bookHeaders == null) {
            bookHeaders = new RefBuilder();
        }
        return bookHeaders;
    }

    public Ref addTextElement(Page page, String elementName, EnumSet<ItemKind> style,
                                   String content) {
        Ref textItem = null;
        // Nothing is made only when both name and content are empty. Otherwise a Ref is returned
        // even for id and comment items and for styles that match no branch, though those are not
        // attached anywhere.
        if (!(elementName.equals("") && content.equals(""))) {
            textItem = new Ref(elementName, "", content);
            if (elementName.equals("id")) {
                // An id element only sets the label from its content; setLabelFromText ignores it
                // once a label exists.
                setLabelFromText(content);
            } else if (!style.contains(ItemKind.COMMENT)) {
                if (style.contains(ItemKind.INTRODUCTION)) {
                    // Introduction items go to the given page once pages exist; before that, they
                    // go to the intro page, which is created on first use.
                    if (hasPages() && page != null) {
                        page.addTextItem(textItem);
                    } else {
                        getIntroPage().addTextItem(textItem);
                    }
                } else if (style.contains(ItemKind.BOOK_HEADER)) {
                    // Book headers are searched by getHeaderText for markers such as toc2, toc3
                    // and cl.
                    getBookHeaders().add(textItem);
                } else if (style.contains(ItemKind.MAJOR_TITLE)) {
                    // Major titles go to a page first, then to an intro page that already has
                    // items, and otherwise to the book-level major titles.
                    if (hasPages() && page != null) {
                        page.addTextItem(textItem);
                    } else if (hasIntroPage()) {
                        getIntroPage().addTextItem(textItem);
                    } else {
                        getMajorTitles().add(textItem);
                    }
                }
            }
        }
        return textItem;
    }

    public ImageEntries getIllustrations() {
        if (illustrations == null) {
            illustrations = new ImageEntries("illustration");
        }
        return illustrations;
    }

    public boolean isRendered() {
        return rendered;
    }

    public void createAudioInfo() {
        audioInfo = new AudioInfo();
    }

    public int getLastPageIndex() {
        return lastPageIndex;
    }

    public void renderContent() {
        processPageContent(null);
    }

    public IntroPage getIntroPage() {
        if (introPage == null) {
            introPage = new IntroPage();
            // Linked to chapter 0 at creation; the link is not refreshed if that chapter is added
            // later.
            introPage.setChapter(findChapter(0));
        }
        return introPage;
    }

    public boolean isEditable() {
        return editable;
    }

    public void processPageContent(ContentSource source) {
        String params;
        for (MediaLink param : (Iterable<MediaLink>) getMediaLinks()) {
            // Only active links with non-null content are used.
            if (param.isActive()) {
                params = param.getContent();
                if (params != null) {
                    // HTML books whose content the processor accepts are handed to HtmlProcessor
                    // with this model, which marks the book rendered.
                    if (format == PageFormat.HTML && HtmlProcessor.canProcess(params)) {
                        HtmlProcessor processor = new HtmlProcessor(this);
                        processor.process(params, source);
                        rendered = true;
                    } else {
                        // Other content goes to the page named by the link's page id;
                        // getPageByString maps an id that parses to 0 to page 1 and creates the
                        // page if it is missing.
                        Page page = getPageByString(param.getPageId());
                        page.setContent(params);
                    }
                }
            }
        }
        // Every page that has a saved style is made to exist, even without content; sorting then
        // puts the appended pages in number order.
        for (PageStyle pageStyle : (Collection<PageStyle>) styleIndex.values()) {
            getOrCreatePage(pageStyle.getPageNumber());
        }
        sortPages();
    }

    public Page getLastPage() {
        if (hasPages()) {
            return (Page) pages.get(pages.size() - 1);
        }
        return null;
    }

    public boolean isGlossaryBook() {
        return bookType == BookType.GLOSSARY;
    }

    public MetadataMap getQuestions() {
        if (questions == null) {
            questions = new MetadataMap();
        }
        return questions;
    }

    public boolean hasAnyContent() {
        // Counts an intro page even with no items, unlike hasIntroPage; calling getIntroPage alone
        // makes this true.
        boolean hasContent = pages != null && !pages.isEmpty();
        if (introPage != null) {
            hasContent = true;
        }
        return hasContent;
    }

    public String getPrefix() {
        return prefix;
    }

    public boolean isQuiz() {
        return bookType == BookType.QUIZ;
    }

    public void reset() {
        if (bookHeaders != null) {
            bookHeaders.clear();
        }
        if (majorTitles != null) {
            majorTitles.clear();
        }
        if (introPage != null) {
            introPage.clear();
            introPage = null;
        }
        if (pages != null) {
            // Page settings are written into the style map before the pages are dropped, so
            // createPage can restore them when the pages are rebuilt. Chapters and styles are
            // kept.
            applyStylesToPages();
            pages.clear();
        }
        if (mediaLinks != null) {
            mediaLinks.reset();
        }
        pageIndex.clear();
        // Clearing the cache forces page start times and total duration to be recomputed from the
        // new pages.
        cache.clear();
        clearVisiblePages();
        clearSearchHits();
        if (noteStore != null) {
            noteStore.reset();
        }
    }

    public Page getNextPage(Page current) {
        if (current != null && pages != null) {
            int pos = pages.indexOf(current);
            if (pos < pages.size() - 1) {
                return (Page) pages.get(pos + 1);
            }
        }
        return null;
    }

    public void clearVisiblePages() {
        visiblePageCache = null;
        displayedPages = null;
    }

    public int getVisiblePageCount() {
        List pages = getVisiblePages();
        return pages != null ? pages.size() : 0;
    }

    public boolean isSingleFilePictureStory() {
        return isPictureStory() && getPageLayout() == PageLayout.SINGLE_FILE;
    }

    public void clearSearchHits() {
        if (indexEntries != null) {
            indexEntries.clear();
        }
        if (glossaryEntries != null) {
            glossaryEntries.clear();
        }
    }

    public List getVisiblePages() {
        if (visiblePageCache == null && pages != null) {
            // With a page filter, the pages list itself is returned rather than a copy, so later
            // changes to pages show through it.
            if (StringUtils.isNotEmpty(pageFilter)) {
                visiblePageCache = pages;
            } else {
                visiblePageCache = new ArrayList();
                for (Page p : (List<Page>) pages) {
                    boolean visible;
                    // Audio-only books show only pages with audio. Other books show pages that are
                    // not hidden, and Bloom player and quiz books show every page.
                    if (!isAudioOnly()) {
                        visible = !p.isHidden() || isBloomPlayer() || isQuiz();
                    } else {
                        visible = p.hasAudio();
                    }
                    if (visible) {
                        visiblePageCache.add(p);
                    }
                }
            }
        }
        return visiblePageCache;
    }

    public Page getOrCreatePage(int number) {
        Page page = findPage(number);
        // A new page is appended at the end, so the list may be out of number order until
        // sortPages.
        return page == null ? createPage(number, getPages().size()) : page;
    }

    public boolean isSongBook() {
        return bookType == BookType.SONG_BOOK;
    }

    public void resetPageDurations() {
        if (pages != null) {
            for (Page page : (List<Page>) pages) {
                page.resetDuration();
            }
        }
        if (introPage != null) {
            introPage.resetDuration();
        }
    }

    public Page getPageByString(String value) {
        int number = StringUtils.toInt(value);
        // A page id that converts to 0 falls back to page 1.
        return getOrCreatePage(number == 0 ? 1 : number);
    }

    public String getGroupId() {
        return groupId;
    }

    public PageStyle getOrCreatePageStyle(int number) {
        PageStyle ref = getPageStyle(number);
        if (ref == null) {
            ref = new PageStyle(number);
            styleIndex.put(number, ref);
        }
        return ref;
    }

    public boolean isPictureStory() {
        return bookType == BookType.PICTURE_STORY;
    }

    public List getBookmarks() {
        if (bookmarks == null) {
            bookmarks = new ArrayList();
        }
        return bookmarks;
    }

    public int getPageCount() {
        int total = pages != null ? pages.size() : 0;
        // The intro page counts only when it has items.
        if (hasIntroPage()) {
            ++total;
        }
        return total;
    }

    public MediaLinkSet getMediaLinks() {
        if (mediaLinks == null) {
            mediaLinks = new MediaLinkSet();
        }
        return mediaLinks;
    }

    public int getPageAtTime(long time) {
        int size = getPages().size();
        int page = 0;
        // Assumes pages are numbered 1 to size and returns the last number whose start is at or
        // before the time. Example: starts 0, 5000 and 12000 with time 6000 give 2. A time before
        // every start gives 0.
        for (int number = 1; number <= size; number++) {
            if (time >= getPageStartMs(number)) {
                page = number;
            }
        }
        return page;
    }

    public boolean isBloomPlayer() {
        return getBookType() == BookType.BLOOM_PLAYER;
    }

    public AudioFileSet getAudioFiles() {
        if (audioFiles == null) {
            audioFiles = new AudioFileSet();
        }
        return audioFiles;
    }

    public Page getPreviousPage(EditSession current) {
        Page prev = null;
        // The list position decides the previous page; the first page and pages not in the list
        // give null.
        int pos = pages != null ? pages.indexOf(current) : -1;
        if (pos > 0) {
            prev = (Page) pages.get(pos - 1);
        }
        return prev;
    }

    public void reloadPages() {
        // Pages outside the parsed range are removed, then the index and visible cache are dropped
        // before missing numbers are created.
        List range = parsePageNumbers();
        if (pages != null) {
            List remove = new ArrayList();
            for (Page page : (List<Page>) pages) {
                if (!range.contains(page.getNumber())) {
                    remove.add(page);
                }
            }
            pages.removeAll(remove);
        }
        clearVisiblePages();
        pageIndex.clear();
        // New pages are appended in range order after the kept ones. Example: range "1-3" with
        // pages 2 and 5 removes 5 and then adds 1 and 3, giving the order 2, 1, 3.
        for (Integer number : (List<Integer>) range) {
            getOrCreatePage(number);
        }
    }

    public int countChapterFlags() {
        int count = 0;
        if (chapters != null) {
            for (Chapter c : (List<Chapter>) chapters) {
                if (c.isMarked()) {
                    ++count;
                }
            }
        }
        return count;
    }

    public NoteStore getNotes() {
        if (noteStore == null) {
            noteStore = new NoteStore();
        }
        return noteStore;
    }

    public void setGroupId(String name) {
        groupId = name;
    }

    public int countChaptersWithMedia() {
        int count = 0;
        for (Chapter c : (List<Chapter>) getChapters()) {
            // Counts only each chapter's main audio file, even for chapters with several files.
            if (c.getAudioFile().isDownloaded()) {
                ++count;
            }
        }
        return count;
    }

    public PageCache getCache() {
        return cache;
    }

    public void setPageRange(String value) {
        pageRange = value;
        // Example: "1-3 7" parses to four numbers, so currentIndex becomes 4; an empty range gives
        // 0.
        setCurrentIndex(parsePageNumbers().size());
    }

    public Chapter findChapter(int number) {
        Chapter result = (Chapter) chapterIndex.get(number);
        // Matches found by scanning are not stored in chapterIndex, so each lookup scans again.
        if (result == null && chapters != null) {
            for (Chapter c : (List<Chapter>) chapters) {
                if (c.getNumber() == number) {
                    result = c;
                    break;
                }
            }
        }
        return result;
    }

    public String getAuthorSort() {
        return authorSort;
    }

    public void setLanguage(String value) {
        language = value;
    }

    public Chapter getPageChapter(EditSession page) {
        Chapter chapter;
        // A page's chapter counts only when the page has audio.
        if (page != null && page.hasAudio()) {
            chapter = page.getChapter();
        } else {
            chapter = null;
        }
        // A single-file picture story falls back to its first chapter when the page gives none.
        return chapter == null && isSingleFilePictureStory() ? getFirstChapter() : chapter;
    }

    public String getSortTitle() {
        return sortTitle;
    }

    public void setRendered(boolean rendered) {
        this.rendered = rendered;
    }

    public Chapter getCurrentChapter(EditSession page) {
        // Single-file picture stories always use the first chapter, whatever page is given.
        return isSingleFilePictureStory() ? getFirstChapter() : getPageChapter(page);
    }

    // Collects the section headings of the pages; only the first heading of each page unless allHeadings is set.
    public SearchHitList buildSearchHits(boolean allHeadings) {
        SearchHitList hits = new SearchHitList();
        if (pages != null) {
            for (Page page : (List<Page>) pages) {
                for (Ref item : (Iterable<Ref>) page.getItems()) {
                    // Only items with markers s, s1 and zs are taken as headings.
                    if (!item.getMarker().equals("s") && !item.getMarker().equals("s1") && !item.getMarker().equals("zs")) {
                        continue;
                    }
                    String text = item.getText();
                    if (StringUtils.isNotEmpty(text)) {
                        SearchHit hit = new SearchHit();
                        hit.setPageNumber(page.getNumber());
                        hit.setPageTitle(page.getTitle());
                        // " \zbr" is replaced before "\zbr", so a break already preceded by a
                        // space does not leave a double space.
                        hit.setText(text.replace(" \\zbr", " ").replace("\\zbr", " "));
                        hits.add(hit);
                    }
                    // Without allHeadings, the loop stops after the first heading item even when
                    // its text is empty, so such a page adds no hit.
                    if (!allHeadings) {
                        break;
                    }
                }
            }
        }
        return hits;
    }

    public void setTitle(String value) {
        title = value;
    }

    public List getChapters() {
        if (chapters == null) {
            chapters = new ArrayList();
        }
        return chapters;
    }

    public SearchHitList getIndexEntries() {
        // Rebuilt when null or empty, so a book without headings rebuilds the list on every call.
        if (!hasIndexEntries()) {
            indexEntries = buildSearchHits(false);
        }
        return indexEntries;
    }

    public void setAuthor(String value) {
        author = value;
    }

    public SearchHitList getGlossaryEntries() {
        return glossaryEntries;
    }

    public void setLabel(String value) {
        label = value;
    }

    public String getLanguage() {
        return language;
    }

    public PageLayout getPageLayout() {
        return pageLayout;
    }

    private List parsePageNumbers() {
        List list = new ArrayList();
        if (StringUtils.isNotEmpty(pageRange)) {
            // Finds each number or number-number pair and ignores other characters. Example: "1-3,
            // 7" gives [1, 2, 3, 7]. A reversed range such as "5-3" adds nothing, and repeated
            // numbers are kept.
            Matcher matcher = Pattern.compile("(\\d+)(?:-(\\d+))?")
                    .matcher(pageRange);
            while (matcher.find()) {
                String from = matcher.group(1);
                String to = matcher.group(2);
                boolean isRange = StringUtils.isNotEmpty(to);
                int val = StringUtils.toInt(from);
                if (isRange) {
                    int end = StringUtils.toInt(to);
                    while (val <= end) {
                        list.add(val);
                        ++val;
                    }
                } else {
                    list.add(val);
                }
            }
        }
        return list;
    }

    /**
     * The settings of features of other types given inside the book.
     */
    public AppConfig getPreferences() {
        if (preferences == null) {
            preferences = new AppConfig();
        }
        return preferences;
    }

    public QuizSettings getQuizSettings() {
        if (quizSettings == null) {
            quizSettings = new QuizSettings();
        }
        return quizSettings;
    }

    /**
     * The footer text of the book by language, as HTML.
     */
    public LabelSource getFooter() {
        if (footer == null) {
            footer = new LabelSource();
        }
        return footer;
    }

    public void setProvider(String value) {
        provider = value;
    }

    public void setMeter(String value) {
        meter = value;
    }

    public void setRhymeScheme(String value) {
        rhymeScheme = value;
    }

    /**
     * The type of the tab this model is for (book-tab type); null for a book's own model.
     */
    public String getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(String value) {
        collectionId = value;
    }

    /**
     * The pages the reader shows for this book (all of them or the visible ones), chosen and set by
     * BibleNavigator; null until set, and again whenever the pages change.
     */
    public List getDisplayedPages() {
        return displayedPages;
    }

    public void setDisplayedPages(List list) {
        displayedPages = list;
    }

    public void clearDisplayedPages() {
        displayedPages = null;
    }

    /**
     * True for the model of a tab of a book (book-tab), as opposed to the book's own model.
     */
    public boolean isLinked() {
        return collectionId != null;
    }

    public boolean isPeripheral() {
        return ScriptUtil.isPeripheral(getLabel());
    }

    public boolean isSupplementary() {
        return ScriptUtil.isSupplementary(getLabel());
    }

    /**
     * When the tag of this book is shown (BibleNavigator.shouldShowTag).
     */
    public app.notes.NoteStore getTagNotes() {
        if (tagNotes == null) {
            tagNotes = new app.notes.NoteStore();
        }
        return tagNotes;
    }

    public static class PageComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            return compareByPage((Page) o1, (Page) o2);
        }

        public int compareByPage(Page obj1, Page obj2) {
            int result = 0;
            // Orders pages by ascending number; equal numbers compare as 0, so Collections.sort
            // keeps their existing order.
            if (obj1.getNumber() > obj2.getNumber()) {
                result = 1;
            } else if (obj1.getNumber() < obj2.getNumber()) {
                result = -1;
            }
            return result;
        }
    }

    /**
     * The chapter label of the book (\cl before the first chapter), "" when it has none.
     */
    public String getChapterLabel() {
        return getHeaderText("cl");
    }

    public boolean hasChapterLabel() {
        return !getChapterLabel().isEmpty();
    }

    /**
     * The abbreviation of the book (\toc3), "" when it has none.
     */
    public String getAbbreviation() {
        return getHeaderText("toc3");
    }

    public boolean hasAbbreviation() {
        return !getAbbreviation().isEmpty();
    }

    public boolean hasFooter() {
        // getFooter creates the footer when it is missing, so only its emptiness decides the
        // result.
        return getFooter() != null && !getFooter().isEmpty();
    }

    /**
     * True when the book's audio is one file for all its chapters.
     */
    public boolean isSingleAudioFile() {
        // Creates an empty audio file set when none exists; that set gives false here.
        return getAudioFiles().size() == 1;
    }

    public boolean hasAudio() {
        return hasAudioInfo() || hasAudioFiles();
    }

    /**
     * Audio files for the whole book, beside any of its chapters.
     */
    public boolean hasBookAudio() {
        return hasAudioFiles();
    }

    public static boolean isAudioBook(BookModel book) {
        return book != null && book.isAudioOnly();
    }

    public static boolean isPicture(BookModel book) {
        return book != null && book.isPictureStory();
    }

    /**
     * A book with no pages and no introduction.
     */
    public static boolean isBlank(BookModel book) {
        return book != null && !book.hasAnyContent();
    }

    /**
     * The name of the book (its name element in the book details).
     */
    public String getName() {
        return getPrefix();
    }

    /**
     * The short name of the book (\toc2), "" when it has none.
     */
    public String getShortName() {
        return getHeaderText("toc2");
    }

    /**
     * The text of the book's header with the marker, "" when it has none.
     */
    private String getHeaderText(String marker) {
        for (Ref item : (Iterable<Ref>) getBookHeaders()) {
            // The first header with the marker wins; later duplicates are ignored.
            if (item.getMarker().equals(marker)) {
                return item.getText();
            }
        }
        return "";
    }

    /**
     * The other names of the book (the names under additional-names in the book details).
     */
    public List getOtherNames() {
        return getBookmarks();
    }

    /**
     * A book that has an introduction and no pages.
     */
    public boolean isIntroOnly() {
        return hasIntroPage() && !hasPages();
    }

    /**
     * The page with the number; the intro page for 0 and below.
     */
    public Page getPage(int pageNum) {
        return findPage(pageNum);
    }

    /**
     * True once the book's text is read in.
     */
    public boolean isLoaded() {
        return hasAnyContent();
    }

    /**
     * True when the book names audio files to set up.
     */
    public boolean hasAudioSetup() {
        return hasAudioFiles();
    }

    /**
     * The audio of the book's chapters.
     */
    public List<AudioInfo> getAudioInfos() {
        // A new list holding the chapters, so changes to it do not change the chapters list.
        return new ArrayList<AudioInfo>((List<Chapter>) getChapters());
    }

    /**
     * The pages of the model, each as the content of its verses.
     */
    public List<EditSession> getVerses() {
        return getPages();
    }

    /**
     * True when the model shows a chapter verse by verse: it has pages and each holds one verse.
     */
    public boolean isChapterView() {
        for (EditSession page : getVerses()) {
            String range = page.getVerseRange();
            // A page with an empty verse range or a range containing "-" rules out chapter view.
            if (range.isEmpty() || range.contains("-")) {
                return false;
            }
        }
        // With no pages the loop does nothing, and hasPages then returns false.
        return hasPages();
    }
}
