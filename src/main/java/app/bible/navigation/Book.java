/*
 * Holds one book collection: its books in order, with lookup by id or name and previous/next
 * navigation, plus its settings, labels, fonts, glossary and section data. The books list is the
 * shared state behind nearly every query. Each book's tab models live in a map keyed by book
 * label: getModelGroup creates them on demand, while getParallelModels, findMatchingBookModel and
 * findMatchingPage only read them. Settings come from an AppConfig seeded from defaults at
 * construction. Text and numerals are formatted with the collection's TextConfig unless a book has
 * page settings of its own.
 */
package app.bible.navigation;

import annotation.AnnotationSource;
import app.common.MetadataMap;
import app.language.Language;
import app.render.LayoutMode;
import app.settings.NoteStyle;
import app.settings.TextConfig;
import config.EventArgs;
import config.EventResult;
import config.EventSource;
import core.AppConfig;
import core.LabelSource;
import media.BorderImageSpec;
import settings.FontConfig;
import signin.SignInConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import util.StringUtils;

/**
 * A book collection: its books (BookModel) in the order given, and its settings.
 */
public class Book {

    /**
     * Not final: setId can replace the id after construction, and hasId treats null or empty as no
     * id.
     */
    private String id;
    private final AppConfig config;
    private final List<BookModel> models = new ArrayList<>();
    private final TextConfig textConfig = new TextConfig();
    private final MetadataMap metadata = new MetadataMap();
    private final LabelSource titles = new LabelSource();
    private final LabelSource abbreviations = new LabelSource();
    private final LabelSource descriptions = new LabelSource();
    private final LabelSource footer = new LabelSource();
    private final List<BookTitle> captions = new ArrayList<>();
    private final FontConfig fontChoices = new FontConfig();
    private final EpubStyles epubStyles = new EpubStyles();
    private final AnnotationSource annotations = new AnnotationSource();
    private final BorderImageSpec borderImage = new BorderImageSpec();
    /**
     * Tab models per book, keyed by the book's label exactly as given, so lookups here are
     * case-sensitive, unlike findBookModel. An entry exists once getModelGroup has been called for
     * that label.
     */
    private final Map<String, ChapterList> modelGroups = new HashMap<>();
    private Language language;
    private String shelfId;
    private int count;
    private final List<String> indexKeys = new ArrayList<>();

    /**
     * Builds its own AppConfig and adds the defaults' settings into it, so settings made later
     * through getConfig go to this object rather than to the defaults object. Null defaults leave
     * the settings empty.
     */
    public Book(String id, AppConfig defaults) {
        this.id = id;
        config = new AppConfig();
        if (defaults != null) {
            config.addAll(defaults);
        }
    }

    public String getId() {
        return id;
    }

    public AppConfig getConfig() {
        return config;
    }

    /**
     * Whether the collection requires sign-in, from its settings.
     */
    public SignInConfig getSignInConfig() {
        // A new SignInConfig is built from the current settings on every call, so it reflects
        // settings added after construction.
        return new SignInConfig(config);
    }

    public List<BookModel> getBookModels() {
        return models;
    }

    /**
     * Adds a book with the given id (the book's code, such as "JHN") and returns it.
     */
    public BookModel addModel(String bookId) {
        // Duplicates are not checked: adding "JHN" twice keeps both books, but findBookModel and
        // getBookIndex only ever return the first.
        BookModel model = new BookModel();
        model.setLabel(bookId);
        models.add(model);
        return model;
    }

    /**
     * The book with the given id, ignoring case, or null.
     */
    public BookModel findBookModel(String bookId) {
        if (bookId != null) {
            for (BookModel model : models) {
                if (bookId.equalsIgnoreCase(model.getLabel())) {
                    return model;
                }
            }
        }
        return null;
    }

    public boolean containsBookModel(BookModel model) {
        return models.contains(model);
    }

    /**
     * The first book, or null when there is none.
     */
    public BookModel getDefaultBookModel() {
        return models.isEmpty() ? null : models.get(0);
    }

    public BookModel getPreviousBookModel(BookModel model) {
        // indexOf uses equals; the first book and a book not in the list both give null.
        int index = models.indexOf(model);
        return index > 0 ? models.get(index - 1) : null;
    }

    public BookModel getNextBookModel(BookModel model) {
        int index = models.indexOf(model);
        // The last book and a book not in the list (index -1) both give null; with three books,
        // the one at index 1 gives the third.
        return index >= 0 && index < models.size() - 1 ? models.get(index + 1) : null;
    }

    public BookModel getNextBook(BookModel model) {
        return getNextBookModel(model);
    }

    /**
     * Walks the media files of every book; stops at the first result other than CONTINUE.
     */
    public EventResult runStages(EventSource source, EventArgs args) {
        // With no books the loop never runs and CONTINUE is returned. Otherwise the result is
        // either the last book's result or the first one that is not CONTINUE.
        EventResult result = EventResult.CONTINUE;
        for (BookModel model : models) {
            result = model.runChapterActions(source, args);
            if (result != EventResult.CONTINUE) {
                break;
            }
        }
        return result;
    }

    /**
     * The text settings of the collection (styles-info), and its style rules.
     */
    public TextConfig getTextConfig() {
        return textConfig;
    }

    /**
     * The writing system of the collection, created with an empty code on first use.
     */
    public Language getLanguage() {
        // Created lazily so that setLang works before any language exists; the same object is
        // returned on every later call.
        if (language == null) {
            language = new Language("");
        }
        return language;
    }

    /**
     * Sets the language code of the collection (books lang), which is the code of its writing system.
     */
    public void setLang(String lang) {
        getLanguage().setName(lang);
    }

    public MetadataMap getMetadata() {
        return metadata;
    }

    /**
     * The names of the collection by language (book-collection-name).
     */
    public LabelSource getTitles() {
        return titles;
    }

    /**
     * The abbreviations of the collection by language (book-collection-abbrev).
     */
    public LabelSource getAbbreviations() {
        return abbreviations;
    }

    /**
     * The descriptions of the collection by language (book-collection-description).
     */
    public LabelSource getDescriptions() {
        return descriptions;
    }

    /**
     * The footer text of the collection by language, as HTML.
     */
    public LabelSource getFooter() {
        return footer;
    }

    /**
     * Same object as getTitles, and getDescription below is the same object as getDescriptions, so
     * changes made through either name are seen by both.
     */
    public LabelSource getName() {
        return titles;
    }

    public LabelSource getDescription() {
        return descriptions;
    }

    public boolean hasDescription() {
        return !descriptions.isEmpty();
    }

    /**
     * The picture of the collection (an image element in its books element), shown where the
     * collections are listed.
     */
    public BorderImageSpec getCover() {
        // Same object as getBorderImage; hasImage decides from its path.
        return borderImage;
    }

    public boolean hasImage() {
        // An image counts only when its path is non-empty.
        return StringUtils.isNotEmpty(borderImage.getPath());
    }

    public void addTitle(BookTitle title) {
        captions.add(title);
    }

    /**
     * The fonts the user can choose from for this collection (font-choice).
     */
    public FontConfig getFontChoices() {
        return fontChoices;
    }

    public EpubStyles getEpubStyles() {
        return epubStyles;
    }

    /**
     * The find/replace changes of this collection.
     */
    public AnnotationSource getAnnotations() {
        return annotations;
    }

    public BorderImageSpec getBorderImage() {
        return borderImage;
    }

    /**
     * The tab models of the book with this label (book-tab), created empty on first use.
     */
    public ChapterList getModelGroup(String label) {
        // The empty group is stored straight away, so a later getParallelModels call for this
        // label finds it, and hasSections becomes true even if nothing is ever added to it.
        ChapterList group = modelGroups.get(label);
        if (group == null) {
            group = new ChapterList(label);
            modelGroups.put(label, group);
        }
        return group;
    }

    /**
     * Sets the bookshelf of the collection (bookshelf id).
     */
    public void setShelfId(String shelfId) {
        this.shelfId = shelfId;
    }

    /**
     * Sets the count of the collection (count c or i, for books that are not editable).
     */
    public void setCount(int count) {
        this.count = count;
    }

    public boolean hasId() {
        return StringUtils.isNotEmpty(id);
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean hasBookModel(String bookId) {
        return findBookModel(bookId) != null;
    }

    public boolean isRightToLeft() {
        return textConfig.isRightToLeft();
    }

    /**
     * The digits of the text in the numeral system of the book, when the book has text settings of
     * its own (its page settings are then not inherited), or else of the collection.
     */
    public String formatNumber(BookModel model, String text) {
        // Example: a book whose page settings are not inherited formats "12" with those settings.
        // A null book, or one inheriting its settings, uses the collection's textConfig instead.
        TextConfig settings = model != null && !model.getPageSettings().isInherited()
                ? model.getPageSettings() : textConfig;
        return settings.formatText(text);
    }

    /**
     * True when the collection may be shown in the layout (bc-layout-allow-* settings).
     */
    public boolean supportsLayout(LayoutMode layout) {
        // Each layout reads its own boolean setting; any other layout value is reported as not
        // supported.
        switch (layout) {
            case SINGLE_PANE:
                return config.getBoolean("bc-layout-allow-single-pane");
            case TWO_PANE:
                return config.getBoolean("bc-layout-allow-two-pane");
            case VERSE_BY_VERSE:
                return config.getBoolean("bc-layout-allow-verse-by-verse");
            default:
                return false;
        }
    }

    /**
     * The tab models of the book (book-tab), shown beside it; null when it has none.
     */
    public ChapterList getParallelModels(BookModel model) {
        // Unlike getModelGroup, this never creates a group, so a book without tab models gives
        // null.
        return model != null ? modelGroups.get(model.getLabel()) : null;
    }

    /**
     * The book of this collection that the model is, or is a tab model of; null when there is none.
     */
    public BookModel findMatchingBookModel(BookModel model) {
        // Books are checked in order. A book matches itself by identity, or matches through its
        // group by the group's contains (which uses equals); the first match wins.
        for (BookModel own : models) {
            ChapterList group = modelGroups.get(own.getLabel());
            if (own == model || (group != null && group.contains(model))) {
                return own;
            }
        }
        return null;
    }

    /**
     * For a page of a tab model of this collection, the page of the same number of the book itself
     * (0 is the introduction); null when the page is not from a tab model here.
     */
    public Page findMatchingPage(Page page) {
        for (BookModel own : models) {
            ChapterList group = modelGroups.get(own.getLabel());
            if (group != null) {
                for (BookModel tab : (Iterable<BookModel>) group) {
                    // A page matches when it is in a tab's page list, or is the very object the
                    // tab returns for page 0, the introduction.
                    if (tab.getPages().contains(page) || (page != null && page == tab.findPage(0))) {
                        // Returns the own book's page with the same number, which is itself null
                        // when findPage finds no such page.
                        return own.findPage(page.getNumber());
                    }
                }
            }
        }
        return null;
    }

    public boolean hasGlossary() {
        for (BookModel model : models) {
            if (model.isGlossaryBook()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when a chapter of a book has audio.
     */
    public boolean hasAudio() {
        for (BookModel model : models) {
            // Chapters are read through an unchecked cast from getChapters; the first chapter with
            // audio ends the whole search.
            for (Chapter chapter : (List<Chapter>) model.getChapters()) {
                if (chapter.hasAudio()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The chapters of the books that have audio.
     */
    public int getTotalCount() {
        // Sums each book's countChapterFlags; with no books the result is 0.
        int count = 0;
        for (BookModel model : models) {
            count += model.countChapterFlags();
        }
        return count;
    }

    /**
     * The chapters of the books whose audio is on the device.
     */
    public int getDownloadedCount() {
        int count = 0;
        for (BookModel model : models) {
            // Sums each book's countChaptersWithMedia; with no books the result is 0.
            count += model.countChaptersWithMedia();
        }
        return count;
    }

    /**
     * True when a book has audio or video files.
     */
    public boolean hasMedia() {
        // Audio is checked first, walking every chapter; failing that, any book with a non-empty
        // video list counts.
        if (hasAudio()) {
            return true;
        }
        for (BookModel model : models) {
            if (!model.getVideoFiles().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A collection is listed when it has books.
     */
    public boolean isVisible() {
        return !models.isEmpty();
    }

    /**
     * The names of the colours the collection needs in the app colours (BibleNavigator.buildIndexes);
     * nothing in the first commit adds to it yet.
     */
    public List<String> getIndexKeys() {
        return indexKeys;
    }

    /**
     * The position of the book among the collection's books, -1 when it has no such book.
     */
    public int getBookIndex(String bookId) {
        // The local list shadows the field but is the same list. Example: with books GEN and EXO,
        // "exo" gives 1 and "LEV" gives -1.
        List<BookModel> models = getBookModels();
        for (int i = 0; i < models.size(); i++) {
            if (models.get(i).getLabel().equalsIgnoreCase(bookId)) {
                return i;
            }
        }
        return -1;
    }

    public String getFontFamily(BookModel model) {
        return model != null ? model.getFontFamily() : null;
    }

    /**
     * The id of the book whose code, name, short name or one of whose other names is the name;
     * null when none is.
     */
    public String findBookId(String name) {
        // Each book is tried fully, in the order code, name, short name, then other names, before
        // moving to the next book, so the first matching book in order wins. The name must not be
        // null, since it is dereferenced directly.
        for (BookModel model : getBookModels()) {
            if (model.getLabel().equalsIgnoreCase(name) || name.equalsIgnoreCase(model.getName())
                    || name.equalsIgnoreCase(model.getShortName())) {
                return model.getLabel();
            }
            for (String other : (List<String>) model.getOtherNames()) {
                if (name.equalsIgnoreCase(other)) {
                    return model.getLabel();
                }
            }
        }
        return null;
    }

    /**
     * How many books have a name that starts with the name.
     */
    public int countMatches(String name) {
        int count = 0;
        for (BookModel model : getBookModels()) {
            String title = model.getName();
            // Both sides are lower-cased, so the match ignores case. Books without a name are
            // skipped, and an empty name counts every named book. Example: names "John" and
            // "Jonah" with "jo" give 2.
            if (title != null && title.toLowerCase().startsWith(name.toLowerCase())) {
                count++;
            }
        }
        return count;
    }

    /**
     * How footnote callers are labelled (footnote-caller-type).
     */
    public NoteStyle getFootnoteStyle() {
        // The raw setting goes through NoteStyle.fromValue on each call, so a setting changed
        // later is picked up.
        return NoteStyle.fromValue(config.getString("footnote-caller-type"));
    }

    /**
     * How cross reference callers are labelled (crossref-caller-type).
     */
    public NoteStyle getCrossRefStyle() {
        return NoteStyle.fromValue(config.getString("crossref-caller-type"));
    }

    /**
     * These are created along with the collection and only handed out by getters, except glossary,
     * which lookupKeys also searches.
     */
    private final GlossaryIndex glossary = new GlossaryIndex();
    private final SectionList sections = new SectionList();
    private final SectionList keywordSections = new SectionList();
    private final List<String> verseMap = new ArrayList<>();
    private final GlossaryState glossaryState = new GlossaryState();

    public GlossaryIndex getGlossary() {
        return glossary;
    }

    public SectionList getSections() {
        return sections;
    }

    public SectionList getKeywordSections() {
        return keywordSections;
    }

    /**
     * The glossary keys that the word is, ignoring case.
     */
    public List<String> lookupKeys(String word) {
        List<String> keys = new ArrayList<>();
        // At most one key is returned: the one at the index findIndex gives, or none when that
        // index is negative.
        int index = glossary.findIndex(word);
        if (index >= 0) {
            keys.add(glossary.get(index));
        }
        return keys;
    }

    /**
     * The verses of the book in their order, when they are not in number order.
     */
    public List<String> getVerseMap() {
        return verseMap;
    }

    public boolean hasVerseMap() {
        return !verseMap.isEmpty();
    }

    /**
     * The place of the verse counted from 0 when the verses are in number order.
     */
    public int indexOfVerse(String verse) {
        // Example: "16" gives 15 and "1" gives 0.
        return StringUtils.toInt(verse) - 1;
    }

    /**
     * Quotation marks open on the right and close on the left in right-to-left text.
     */
    public boolean hasReversedQuotes() {
        // Depends on text direction alone: true exactly when isRightToLeft is.
        return isRightToLeft();
    }

    public GlossaryState getGlossaryState() {
        return glossaryState;
    }

    /**
     * The title of the chapter of the book: its number in the book's numerals.
     */
    public String getChapterTitle(BookModel model, String chapter) {
        return formatNumber(model, chapter);
    }

    public BookModel findBook(String bookId) {
        return findBookModel(bookId);
    }

    /**
     * The pages of the books before the model, for counting pages across the collection.
     */
    public int getPageOffset(BookModel model) {
        // Example: books of 3 and 5 pages before the model give 8, and the first book gives 0. A
        // model not in the list gives the pages of all books, the same as getTotalPages.
        int offset = 0;
        for (BookModel m : models) {
            if (m == model) {
                break;
            }
            offset += m.getPages().size();
        }
        return offset;
    }

    /**
     * The pages of all the collection's books.
     */
    public int getTotalPages() {
        int total = 0;
        for (BookModel m : models) {
            total += m.getPages().size();
        }
        return total;
    }

    /**
     * True when the books are grouped in sections.
     */
    public boolean hasSections() {
        // True once any entry exists in modelGroups, including an empty one made by getModelGroup.
        return !modelGroups.isEmpty();
    }

    /**
     * True when there is no collection or it lists no books.
     */
    public static boolean isUnavailable(Book book) {
        // Null-safe: a null collection counts as unavailable rather than throwing.
        return book == null || !book.isVisible();
    }
}
