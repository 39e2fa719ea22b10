package app.render;

import app.bible.navigation.Phrase;

import core.ImageEntries;

import app.bible.navigation.Book;
import app.bible.navigation.BookModel;
import app.bible.navigation.EditSession;
import app.bible.navigation.PageTimer;
import app.bible.navigation.TextLevel;

import java.util.ArrayList;
import java.util.List;

import app.settings.Locator;

import util.StringUtils;

import app.model.ItemList;

/**
 * Holds the state of a view.
 */
public class ViewState
{
    /**
     * Mutable holder with no synchronisation. Setters store what they are given with no checks.
     */
    private EditSession config;
    private Locator locator;
    /**
     * Unlike the other strings, title starts as null and clearTitle sets it back to null. hasTitle
     * treats null and empty the same.
     */
    private String title;
    private BookModel parent;
    private String subtitle = "";
    private String languageCode = "";
    private String heading = "";
    private ImageEntries searchResults;
    private boolean selected;
    private boolean linked;
    /**
     * enabled, visible and locked start false, while active starts true.
     */
    private boolean enabled = false;
    private boolean visible = false;
    private boolean locked = false;
    private String displayText = "";
    /**
     * The three raw lists are created by initLists in both constructors, so their getters never
     * return null until something else replaces them.
     */
    private List images;
    private int columnCount = 1;
    private boolean expanded = false;
    private boolean reversed;
    private PageTimer pageLayout;
    private boolean showDetail = false;
    private boolean active = true;
    private int itemCount = 0;
    private int index = 0;
    private Book entry;
    private List items;
    private boolean compact = false;
    private int counter = 0;
    private ItemList referenceList;
    private String content = "";
    private String footer = "";
    private TextLevel textDirection = TextLevel.NONE;
    private List notes;

    /**
     * Every constructor must call this method. Without it, getItems, getImages and getNotes would
     * return null.
     */
    private void initLists()
    {
        items = new ArrayList<>();
        images = new ArrayList<>();
        notes = new ArrayList<>();
    }

    public boolean hasContent()
    {
        return StringUtils.isNotEmpty(content);
    }

    public boolean hasConfig()
    {
        return config != null;
    }

    public boolean hasEntry()
    {
        return entry != null;
    }

    public boolean hasLanguage()
    {
        return StringUtils.isNotEmpty(languageCode);
    }

    public boolean hasTitle()
    {
        return StringUtils.isNotEmpty(title);
    }

    public boolean hasSubtitle()
    {
        return StringUtils.isNotEmpty(subtitle);
    }

    /**
     * A null value and an empty value both count as having no results. The two checks below follow
     * the same rule.
     */
    public boolean hasSearchResults()
    {
        return searchResults != null && ! searchResults.isEmpty();
    }

    public boolean hasPageLayout()
    {
        return pageLayout != null && ! pageLayout.isEmpty();
    }

    public boolean hasReferenceList()
    {
        return referenceList != null && ! referenceList.isEmpty();
    }

    public boolean isSelected() { return selected; }

    public void incrementItemCount() { itemCount++; }

    public void incrementCounter() { counter++; }

    public boolean isShowDetail() { return showDetail; }

    public boolean isLinked() { return linked; }

    public boolean isEnabled() { return enabled; }

    public boolean isVisible() { return visible; }

    public boolean isLocked() { return locked; }

    /**
     * This reflects the page config's own flag, not the enabled field, and it is false when there
     * is no config.
     */
    public boolean isConfigEnabled() { return config != null && config.isEnabled(); }

    public boolean isExpanded() { return expanded; }

    public boolean isReversed() { return reversed; }

    public boolean isCompact() { return compact; }

    public boolean isActive() { return active; }

    public void setColumnCount(int columnCount) { this.columnCount = columnCount; }

    public void setHeading(String heading) { this.heading = heading; }

    public void setContent(String content) { this.content = content; }

    public void setLocator(Locator locator) { this.locator = locator; }

    /**
     * Plain string concatenation: after setContent(null), appending "x" leaves the content as
     * "nullx".
     */
    public void appendContent(String text) { this.content += text; }

    public void setLanguageCode(String code) { this.languageCode = code; }

    public void clearContent() { content = ""; }

    public void setTitle(String title) { this.title = title; }

    public void clearTitle() { title = null; }

    public void setShowDetail(boolean showDetail) { this.showDetail = showDetail; }

    public int getColumnCount() { return columnCount; }

    public void setTextDirection(TextLevel textDirection) { this.textDirection = textDirection; }

    public String getHeading() { return heading; }

    public void setSubtitle(String subtitle) { this.subtitle = subtitle; }

    public BookModel getParent() { return parent; }

    public void setDisplayText(String displayText) { this.displayText = displayText; }

    public Book getEntry() { return entry; }

    public void setSelected(boolean selected) { this.selected = selected; }

    public String getContent() { return content; }

    public void setSearchResults(ImageEntries searchResults) { this.searchResults = searchResults; }

    public EditSession getConfig() { return config; }

    public void setLinked(boolean linked) { this.linked = linked; }

    public Locator getLocator() { return locator; }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public String getLanguageCode() { return languageCode; }

    public void setVisible(boolean visible) { this.visible = visible; }

    public String getTitle() { return title; }

    public void setLocked(boolean locked) { this.locked = locked; }

    public TextLevel getTextDirection() { return textDirection; }

    public void setActive(boolean active) { this.active = active; }

    public String getSubtitle() { return subtitle; }

    public void setItemCount(int itemCount) { this.itemCount = itemCount; }

    public String getDisplayText() { return displayText; }

    public void setExpanded(boolean expanded) { this.expanded = expanded; }

    public ImageEntries getSearchResults() { return searchResults; }

    public void setFooter(String footer) { this.footer = footer; }

    /**
     * Returns the live list, so callers that change it change this state directly.
     */
    public List getItems() { return items; }

    public void setCounter(int counter) { this.counter = counter; }

    public List getImages() { return images; }

    public void setReversed(boolean isReversed) { reversed = isReversed; }

    public int getItemCount() { return itemCount; }

    public void setIndex(int index) { this.index = index; }

    public String getFooter() { return footer; }

    public void setPageLayout(PageTimer pageLayout) { this.pageLayout = pageLayout; }

    public int getCounter() { return counter; }

    public void setCompact(boolean compact) { this.compact = compact; }

    public List getNotes() { return notes; }

    public void setReferenceList(ItemList referenceList) { this.referenceList = referenceList; }

    public int getIndex() { return index; }

    public PageTimer getPageLayout() { return pageLayout; }

    public ItemList getReferenceList() { return referenceList; }

    public ViewState()
    {
        initLists();
    }

    /**
     * The arguments are stored as given, and null is allowed. hasEntry and hasConfig report
     * whether they were supplied.
     */
    public ViewState(Book entry, BookModel parent, EditSession config)
    {
        this.entry = entry;
        this.parent = parent;
        this.config = config;
        initLists();
    }

    private boolean phraseStarted;

    public void setPhraseStarted(boolean a0) {
        this.phraseStarted = a0;
    }
    private boolean audio;

    public boolean hasAudio() {
        return audio;
    }
    private String linkKind;

    public void setLinkKind(String a0) {
        this.linkKind = a0;
    }
    private String audioTag;

    public String getAudioTag() {
        return audioTag;
    }
    private String phraseId;

    public void setPhraseId(String a0) {
        this.phraseId = a0;
    }
    private boolean textPending;

    public void setTextPending(boolean a0) {
        this.textPending = a0;
    }
    private String closingText;

    public String getClosingText() {
        return closingText;
    }
    private boolean chapterPending;

    public void setChapterPending(boolean a0) {
        this.chapterPending = a0;
    }

    public void clear() {
    }
    private String chapterLabel;

    public void setChapterLabel(String a0) {
        this.chapterLabel = a0;
    }
    private String plainText = "";

    public String getPlainText() {
        return plainText;
    }
    private int pageNumber;

    public int getPage() {
        return pageNumber;
    }

    public void setPage(int a0) {
        this.pageNumber = a0;
    }
    private String sectionId = "";

    public String getSectionId() {
        return sectionId;
    }
    private String currentSectionId = "";

    public String getCurrentSectionId() {
        return currentSectionId;
    }

    public void setCurrentSectionId(String a0) {
        this.currentSectionId = a0;
    }
    private boolean verseByVerse;

    public void setVerseByVerse(boolean a0) {
        this.verseByVerse = a0;
    }
    private boolean oneVersePerLine;

    public void setOneVersePerLine(boolean a0) {
        this.oneVersePerLine = a0;
    }
    private Locator chapterNumberFormat;

    public void setChapterNumberFormat(Locator a0) {
        this.chapterNumberFormat = a0;
    }
    private boolean insertionsEnabled;

    public boolean isInsertionsEnabled() {
        return insertionsEnabled;
    }
    private String verse = "";

    public String getVerse() {
        return verse;
    }
    private final List<ItemList> insertionGroups = new ArrayList<>();

    /**
     * The groups of media to place among the verses.
     */
    public List<ItemList> getInsertionGroups() {
        return insertionGroups;
    }
    private List<String> openLists;

    public List<String> getOpenLists() {
        return openLists;
    }
    private List<Integer> listCounters;

    public List<Integer> getListCounters() {
        return listCounters;
    }
    private boolean paragraphPending;

    public void setParagraphPending(boolean a0) {
        this.paragraphPending = a0;
    }
    private boolean blockOpen;

    public boolean isBlockOpen() {
        return blockOpen;
    }

    public void setBlockOpen(boolean a0) {
        this.blockOpen = a0;
    }
    private String listStyle = "";

    public String getListStyle() {
        return listStyle;
    }

    public void clearListStyle() {
    }
    private boolean pendingBreak;

    public boolean hasPendingBreak() {
        return pendingBreak;
    }

    public void setPendingBreak(boolean a0) {
        this.pendingBreak = a0;
    }
    private boolean introduction;

    public boolean isIntroduction() {
        return introduction;
    }
}
