/*
 * Holds the mutable state of one view, and of the page being written for it, as plain fields with
 * getters and setters. Logic is limited to has and is checks: strings count as present when
 * non-empty, and objects when non-null and, for collections, non-empty. The config-based flags
 * read false when there is no config. Both constructors create the three plain lists, and the list
 * getters hand out the live lists, so a caller's additions change this state.
 */
package app.render;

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
     * Null after the no-argument constructor; hasConfig, isConfigEnabled and isIntroduction all
     * allow for that.
     */
    private EditSession config;
    private Locator locator;
    /**
     * Starts null, unlike the string fields that start empty, and clearTitle returns it to null.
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
     * Defaults: disabled, hidden and unlocked, while active starts true and the column count
     * starts at one.
     */
    private boolean enabled = false;
    private boolean visible = false;
    private boolean locked = false;
    private String displayText = "";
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
    /**
     * Also written by setVerseByVerse, so that setter and setCompact overwrite each other, and
     * isCompact reports whichever ran last.
     */
    private boolean compact = false;
    private int counter = 0;
    private ItemList referenceList;
    private String content = "";
    private String footer = "";
    /**
     * Starts as TextLevel.NONE rather than null.
     */
    private TextLevel textDirection = TextLevel.NONE;
    private List notes;

    /**
     * Fresh empty lists, so getItems, getImages and getNotes never return null; both constructors
     * call this.
     */
    private void initLists()
    {
        items = new ArrayList<>();
        images = new ArrayList<>();
        notes = new ArrayList<>();
    }

    public boolean hasContent()
    {
        // True only for non-empty content, so the empty default and clearContent both make it
        // false.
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

    public boolean hasSearchResults()
    {
        // False both when no results are set and when the set is empty; hasPageLayout and
        // hasReferenceList follow the same rule.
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

    /**
     * No bound is checked: past Integer.MAX_VALUE the count wraps to Integer.MIN_VALUE, and
     * incrementCounter behaves the same.
     */
    public void incrementItemCount() { itemCount++; }

    public void incrementCounter() { counter++; }

    public boolean isShowDetail() { return showDetail; }

    public boolean isLinked() { return linked; }

    public boolean isEnabled() { return enabled; }

    public boolean isVisible() { return visible; }

    public boolean isLocked() { return locked; }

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
     * Appends by string concatenation: after clearContent, appendContent("ab") gives "ab", but
     * after setContent(null) it gives "nullab".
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
        // Leaves entry, parent and config null.
        initLists();
    }

    public ViewState(Book entry, BookModel parent, EditSession config)
    {
        // Stores the references as given, with no null checks; a null config makes the
        // config-based checks read false.
        this.entry = entry;
        this.parent = parent;
        this.config = config;
        initLists();
    }

    // The state of the page being written: the audio phrase, what is pending, the section and
    // the open lists.
    private boolean phraseStarted;
    private String linkKind = "";
    private String audioTag = "";
    private String phraseId = "";
    private boolean textPending;
    private boolean chapterPending;
    private String chapterLabel = "";
    private String sectionId = "";
    private String currentSectionId = "";
    private boolean oneVersePerLine;
    private boolean insertionsEnabled;
    /**
     * Final and created with the object; no constructor or setter replaces them, so changes go
     * through the lists the getters return.
     */
    private final List<ItemList> insertionGroups = new ArrayList<>();
    private final List<String> openLists = new ArrayList<>();
    private final List<Integer> listCounters = new ArrayList<>();
    private boolean paragraphPending;
    private boolean blockOpen;
    private String listStyle = "";
    private boolean pendingBreak;

    public void setPhraseStarted(boolean started) { phraseStarted = started; }

    public void setLinkKind(String kind) { linkKind = kind; }

    public String getAudioTag() { return audioTag; }

    public void setPhraseId(String id) { phraseId = id; }

    public void setTextPending(boolean pending) { textPending = pending; }

    public void setChapterPending(boolean pending) { chapterPending = pending; }

    public void setChapterLabel(String label) { chapterLabel = label; }

    public String getSectionId() { return sectionId; }

    public void setSectionId(String id) { sectionId = id; }

    public String getCurrentSectionId() { return currentSectionId; }

    public void setCurrentSectionId(String id) { currentSectionId = id; }

    public void setVerseByVerse(boolean value) { compact = value; }

    public void setOneVersePerLine(boolean value) { oneVersePerLine = value; }

    public boolean isInsertionsEnabled() { return insertionsEnabled; }

    /**
     * The groups of media to place among the verses.
     */
    public List<ItemList> getInsertionGroups() { return insertionGroups; }

    /**
     * Returns the live list; adding or removing through it changes this state directly.
     */
    public List<String> getOpenLists() { return openLists; }

    public List<Integer> getListCounters() { return listCounters; }

    public void setParagraphPending(boolean pending) { paragraphPending = pending; }

    public boolean isBlockOpen() { return blockOpen; }

    public void setBlockOpen(boolean open) { blockOpen = open; }

    public String getListStyle() { return listStyle; }

    /**
     * Resets to the empty string the field starts with.
     */
    public void clearListStyle() { listStyle = ""; }

    public boolean hasPendingBreak() { return pendingBreak; }

    public void setPendingBreak(boolean pending) { pendingBreak = pending; }

    /**
     * False when the view has no config.
     */
    public boolean isIntroduction() { return config != null && config.isIntroduction(); }
}
