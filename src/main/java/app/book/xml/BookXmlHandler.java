/*
 * Builds an in-memory book project from an XML configuration document as a SAX-style handler on
 * top of ProjectXmlHandler. startElement opens scopes by setting the "current" fields (collection,
 * book model, audio, layout, styles, plan, assistant task, AI provider, radio station, tab type).
 * endElement and readText then fill those scopes from element text and clear them when their
 * element closes. The overridden factory hooks route the base handler's generic output into
 * whichever scope is open, with a book model taking precedence over a collection. setBook must be
 * called before parsing, because nearly every path dereferences book. endDocument runs last to
 * migrate old settings, fill missing font families and resolve layout collection names to
 * collection ids.
 */
package app.book.xml;

import annotation.AnnotationSource;
import core.AppConfig;
import app.common.AudioFileSet;
import common.MediaLink;
import media.BorderImageSpec;
import app.common.ChapterFilter;
import media.ContentSource;
import app.common.ContentSourceList;
import core.ImageEntries;
import core.LabelSource;
import app.common.MediaFile;
import app.common.MetadataMap;
import app.common.ImageMotion;
import core.SettingEntry;
import core.TextDirection;
import app.common.TranslationKeys;

import app.bible.navigation.AudioInfo;
import app.bible.navigation.Book;
import app.bible.navigation.BookModel;
import app.bible.navigation.ScriptUtil;
import app.bible.navigation.BibleNavigator;
import app.bible.navigation.BackgroundType;
import app.bible.navigation.BookTitle;
import app.bible.navigation.BookType;
import app.bible.navigation.EpubStyles;
import app.bible.navigation.PageFormat;
import app.bible.navigation.PageLayout;

import app.keys.ProjectXmlHandler;
import app.settings2.AppContext;
import app.plan.view.Plan;
import app.render.LayoutMode;
import app.assistant.AssistantSettings;
import app.assistant.AssistantTask;
import app.assistant.TaskList;
import app.assistant.Scope;
import app.settings.DefaultSettings;
import app.settings.LayoutGroup;
import app.settings.PaneConfig;
import app.settings.PaneMode;
import app.settings.ReaderConfig;
import app.settings.SectionType;
import app.settings.TabKind;
import app.settings.Tab;
import app.settings.TextConfig;
import app.settings.TextStyle;
import app.settings.Attribute;

import app.fonts.FontSettings;
import css.CssRule;
import j8.FontStyle;
import text.TextOptions;
import app.markers.Index;
import styles.ItemKind;
import styles.Rules;
import app.index.IndexSet;
import app.resources.ResourceCollection;
import app.radio.RadioStation;
import util.Alignment;
import util.StringUtils;
import app.language.Language;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

import org.sil.app.lib.common.ai.AIProvider;
import org.sil.app.lib.common.ai.AIProviderService;
import org.xml.sax.Attributes;

/** Book configuration file
  */
public class BookXmlHandler extends ProjectXmlHandler {

    /**
     * Target project that receives everything parsed; assigned by setBook and dereferenced without
     * null checks throughout.
     */
    private BibleNavigator book;
    /**
     * Context recorded by setAppMode before parsing; setPlatform compares it with the incoming
     * platform, and when it is null no defaults are applied.
     */
    private AppContext appMode;

    /**
     * Set by startBook, swapped for a tab model by BOOK_TAB and cleared when the book element
     * ends; while it is non-null, book-level targets win over collection-level ones in every
     * routing hook.
     */
    private BookModel currentBook = null; // Current page being parsed
    /**
     * Set by startBooks and cleared when its element ends; used as the fallback scope whenever no
     * book model is open.
     */
    private Book currentCollection = null;
    /**
     * Chapter audio target, set only when startAudio resolves a chapter number of 0 or more;
     * readText and the end of the file element write file details into it.
     */
    private AudioInfo currentAudio = null;
    /**
     * File entry added to the book's or the project's audio set when startAudio is not on a
     * chapter; readText then fills its source, length and keys.
     */
    private MediaFile currentAudioClip = null;
    /**
     * Epub style list chosen at the EPUB element, from the book when one is open, otherwise from
     * the collection.
     */
    private EpubStyles currentEpubFiles = null;
    /**
     * Layout config found by mode at the LAYOUT element; startLayoutCollection and "layout"
     * features write into it, so layout collections must appear inside a layout whose mode was
     * found.
     */
    private PaneConfig currentLayout = null;
    /**
     * Style settings that the text font, size, direction and similar elements write into; switched
     * by startBooks and STYLES_INFO, and nulled when a book or collection ends, so style elements
     * outside a scope are ignored.
     */
    private TextConfig currentStyles = null;
    /**
     * -1 until a PAGE element with a numeric num is read; startAudio uses it as the default
     * chapter, and page style lookups key on it.
     */
    private int currentChapter = -1;
    /**
     * Language of the current name, abbreviation, description or footer; empty or null makes those
     * entries fall back to LabelSource.DEFAULT_KEY, except footers, which store under "" instead.
     */
    private String collectionLang = null;
    private Plan currentPlan = null;
    private RadioStation currentRadioStation = null;
    private String pendingHtml = null;
    private LabelSource pendingTarget = null;
    /**
     * The audio fields through audioKey hold the attributes captured by readFormat until the next
     * call; only audioSrc is cleared after each readText.
     */
    private String audioId = null;
    private String audioSrc = null;
    /**
     * Becomes true once startAudio meets a chapter number of 0 or more; endDocument drops a lone
     * NONE media source only while it stays false.
     */
    private boolean hasChapterAudio = false;
    /**
     * 100 is the default when the volume attribute is missing or not numeric.
     */
    private int audioVolume = 100;
    private int audioLength = 0;
    private long audioSize = 0;
    private String audioKey = null;
    /**
     * While set, getImageList returns this tab type's list instead of the base handler's.
     */
    private Tab currentTabType = null;

    /**
     * Open from the ASSISTANT element until its end; while set, HEADING and FOOTER point
     * pendingText at the assistant's texts instead of starting a footer.
     */
    private AssistantSettings assistant = null;
    private TaskList currentTasks = null;
    /**
     * Assistant task currently being read, created by TASK; NAME, TITLE, CONTEXT and BOOK_CONTEXT
     * write into it.
     */
    private AssistantTask bookContext = null;
    private AIProvider aiProvider = null;
    private ResourceCollection resourceCollectionRef = null;
    /**
     * Set when a TEXT_DIRECTION element gives an explicit value; applyBookSettings then keeps it
     * instead of deriving direction from the body style.
     */
    private boolean textDirectionSet = false;
    /**
     * The first element parsed, fixed by startElement; isBookDetails compares against it.
     */
    private Chapter rootElement = null;
    /**
     * True once any book declares bloom="true"; endDocument then switches off several app
     * settings.
     */
    private boolean hasBloom = false;

    /**
     * Attributes added by collection name in startLayoutCollection; endDocument replaces each
     * value with the id of the collection holding that code.
     */
    private final List layoutCollections = new ArrayList();

    /**
     * Rebuilds the open task's exclusion list from a list of codes. The list is cleared first, so
     * a repeated element replaces earlier entries rather than adding to them. Codes that name no
     * collection are skipped: if the codes resolve to A and B and only A is a collection, the
     * exclusions end up holding just A's collection. Callers check that bookContext is non-null.
     */
    private void addBookCollections(final String codes) {
        List list = AssistantTask.parseList(codes);
        bookContext.getExclusions().clear();
        for (String abbr : (List<String>) list) {
            Book collection = getBook().getBookByCode(abbr);
            if (collection != null) {
                bookContext.getExclusions().add(collection);
            }
        }
    }

    /** Adds any chapters missing from a book whose primary content source is FCBH.
      */
    private void fillMissingPages() {
        // Runs on currentBook when its element closes, and only in editable projects.
        ContentSource src = book.getSession().getMedia().primary();
        if (src != null && src.getSourceType() == ChapterFilter.FCBH) {
            boolean chaps = ScriptUtil.hasNumberedChapters(currentBook.getLabel());
            int max = ScriptUtil.chapterCount(currentBook.getLabel());
            // The loop only runs when the label has numbered chapters. Example: with a count of 3
            // and chapters 1 and 3 present, only chapter 2 is created, using the media default
            // path.
            if (chaps) {
                for (int i = 1; i <= max; i++) {
                    if (currentBook.findChapter(i) == null) {
                        currentBook.getOrCreateChapter(i,
                          book.getSession().getMedia().defaultPath());
                    }
                }
            }
        }
    }

    /** Apply font family to rule.
      */
    private void applyDefaultFontFamily(final String selector) {
        // Fills the font family for one selector at three levels: the project rule, each
        // collection's rule and each book model's rule.
        CssRule rule = book.getSession().getTextOptions().findRule(selector);
        // Everything below depends on the project-level rule existing and lacking a font; if the
        // project rule already names a font, collection and model rules are left untouched.
        if (rule != null && StringUtils.isEmpty(rule.getProperty("font-family"))) {
            FontSettings sets = book.getSession().getFonts().getDefault();
            // An empty family is written when there is no default font, so the project rule then
            // has the property but no value.
            rule.addProperty("font-family", sets != null ? sets.getFamily() : "");
            for (Book collection : (List<Book>) book.getBooks()) {
                TextOptions colOps = collection.getTextConfig().getOptions();
                String font = collection.getTextConfig().getLabel();
                CssRule rule2 = colOps.findRule(selector);
                if (rule2 != null && StringUtils.isEmpty(rule2.getProperty("font-family"))) {
                    // A collection rule gets the collection's own text config label, not the
                    // project default.
                    rule2.addProperty("font-family", font);
                }

                for (BookModel model : (Iterable<BookModel>) collection.getBookModels()) {
                    // This handler clears the inherited flag whenever it writes a font, style
                    // or text setting into them. Only models with their own settings get their own
                    // label as the font here; the others are skipped.
                    if (!model.getPageSettings().isInherited()) {
                        String font3 = model.getPageSettings().getLabel();
                        CssRule rule3 = model.getPageSettings().getOptions().findRule(selector);
                        if (rule3 != null && StringUtils.isEmpty(rule3.getProperty("font-family"))) {
                            rule3.addProperty("font-family", font3);
                        }
                    }
                }
            }
        }
    }

    private void startAudio(final Attributes attrs) {
        // Both targets are reset so that an earlier audio element's target cannot receive this
        // element's data.
        currentAudio = null;
        currentAudioClip = null;
        AudioFileSet をセット;
        if (currentBook != null) {
            String parentTag = parentElement();
            // Inside an audio-files list the clip goes into the book's own audio file set rather
            // than a chapter.
            if (StringUtils.isNotEmpty(parentTag) && parentTag.equals("audio-files")) {
                をセット = currentBook.getAudioFiles();
            } else {
                // A chapter attribute overrides the current page: with currentChapter 2 and
                // chapter="3", chapter 3's audio is used.
                int chap = currentChapter;
                String v = attrs.getValue("chapter");
                if (v != null) {
                    chap = StringUtils.toInt(v);
                }

                // With no chapter attribute and no PAGE read yet, chap stays -1, currentAudio
                // stays null and readText writes nothing for this element.
                if (chap >= 0) {
                    currentAudio = currentBook.getChapter(chap);
                    hasChapterAudio = true;
                }

                if (currentAudio != null) {
                    v = attrs.getValue("background");
                    if (v != null) {
                        currentAudio.setBackground(BackgroundType.parse(v));
                    }
                }

                if (currentAudio != null) {
                    v = attrs.getValue("duration");
                    if (v != null) {
                        currentAudio.setDuration(StringUtils.toLong(v));
                    }
                }
                // The chapter path returns here, so no extra file entry is added for it.
                return;
            }
        } else {
            // Audio outside any book goes to the project-wide audio set.
            をセット = book.getAudioSet();
        }
        // Adds an entry with an empty name; readText later fills in its source, length and keys.
        currentAudioClip = をセット.addFile("");
    }

    /**
     * Creates a book model in the open collection; without an id nothing changes and currentBook
     * keeps its previous value. Requires a BOOKS element to have set currentCollection.
     */
    private void startBook(final Attributes attrs) {
        String id = attrs.getValue("id");
        if (id != null) {
            currentBook = currentCollection.addModel(id);
            String v = attrs.getValue("type");
            if (v != null) {
                currentBook.setBookType(BookType.parse(v));
            } else {
                currentBook.setBookType(BookType.DEFAULT);
            }

            v = attrs.getValue("bloom");
            if (v != null) {
                // The bloom-id only becomes the title when bloom parses as true.
                boolean useBloom = StringUtils.toBoolean(v, false);
                currentBook.setRendered(useBloom);
                if (useBloom) {
                    hasBloom = true;
                    v = attrs.getValue("bloom-id");
                    if (v != null) {
                        currentBook.setTitle(v);
                    }
                }
            }

            v = attrs.getValue("group");
            if (v != null) {
                currentBook.setKeyword(v);
            }

            v = attrs.getValue("subgroup");
            if (v != null) {
                currentBook.setKind(v);
            }

            v = attrs.getValue("format");
            if (v != null) {
                // Only "html" in any letter case selects HTML; any other given format means SFM,
                // and a missing one leaves the model's format as it was.
                currentBook.setFormat(v.equalsIgnoreCase("html") ? PageFormat.HTML :
                  PageFormat.SFM);
            }
        }
    }

    private void startBooks(final Attributes attrs) {
        String id = attrs.getValue("id");
        // A collection is added even when the id attribute is missing.
        currentCollection = book.addBook(id);
        String v = attrs.getValue("lang");
        if (StringUtils.isNotEmpty(v)) {
            currentCollection.setLang(v);
        }

        // Style elements that come before any book therefore apply to the whole collection.
        currentStyles = currentCollection.getTextConfig();
    }

    private void startLayoutCollection(final Attributes attrs) {
        String cap = attrs.getValue("id");
        String t = attrs.getValue("type");
        // An id form is only kept when the project has that book code; a name form is always added
        // and resolved in endDocument.
        if (cap != null) {
            // A missing type defaults to MAIN.
            SectionType type = (t != null) ? SectionType.parse(t) : SectionType.MAIN;
            if (book.hasBookCode(cap)) {
                currentLayout.getAttributes().add(type, cap);
            }
        } else {
            cap = attrs.getValue("name");
            if (cap != null) {
                SectionType type = (t != null) ? SectionType.parse(t) : SectionType.MAIN;
                Attribute attr = currentLayout.getAttributes().add(type, cap);
                layoutCollections.add(attr);
            }
        }
    }

    private void startStyleMarker(final Attributes attrs) {
        String abbr = attrs.getValue("name");
        String styleKind = attrs.getValue("type");
        if (abbr != null && styleKind != null) {
            FontStyle kind = FontStyle.parse(styleKind);
            // The rule lookup runs before the switch, so for a kind other than character or
            // paragraph style ruleFor is still called but the item kinds are not set.
            Rules rules = getBook().getSession().getIndex().ruleFor(abbr, kind);
            EnumSet itemKinds;
            switch (kind) {
                // Character styles are marked both as character styling and inline; paragraph
                // styles only as paragraphs.
                case CHARACTER_STYLE:
                    itemKinds = EnumSet.of(ItemKind.CHARACTER_STYLING, ItemKind.INLINE);
                    break;
                case PARAGRAPH_STYLE:
                    itemKinds = EnumSet.of(ItemKind.PARAGRAPH);
                    break;
                default:
                    return;
            }

            rules.setItemKinds(itemKinds);
        }
    }

    /** Tests if the root element of this document is book-details.
      */
    private boolean isBookDetails() {
        // Relies on rootElement, which startElement sets from the first element of the document.
        return rootElement == Chapter.BOOK_DETAILS;
    }

    /**
     * Appends the text under id2 to the text under id1, separated by a blank line. Example: "A"
     * and "B" give "A\n\nB"; if id1 has no entry it simply becomes "B". The id2 entry is removed
     * in every case, even when it was empty and nothing was merged.
     */
    private void mergeCopyrightText(final MetadataMap meta, final String id1,
      final String id2) {
        String temp = meta.getText(id2);
        if (StringUtils.isNotEmpty(temp)) {
            String text = temp;
            LabelSource tv1 = meta.getEntry(id1);
            if (tv1 != null) {
                text = tv1.getText();
                if (temp != null) {
                    text += "\n\n" + temp;
                }
            }
 
            meta.putText(id1, text);
        }

        meta.removeText(id2);
    }

    /** Remove app setting that no longer exists.
      */
    private void removeSetting(final String key) {
        // Copies a project-level setting into every collection's config and then drops it from the
        // app config; an absent key changes nothing.
        AppConfig appConfig = book.getSession().getAppConfig();
        SettingEntry setting = appConfig.findEntry(key);
        if (setting != null) {
            for (Book collection : (List<Book>) book.getBooks()) {
                collection.getConfig().setValue(setting.getKey(), setting.getValue());
            }
            appConfig.remove(setting);
        }
    }

    /** Merges the license texts into the copyright texts.
      */
    private void applyCopyrightLicenses() {
        for (Book collection : (List<Book>) getBook().getBooks()) {
            MetadataMap meta = collection.getMetadata();
            mergeCopyrightText(meta, "copyright-text", "license-text");
            mergeCopyrightText(meta, "copyright-audio", "license-audio");
            mergeCopyrightText(meta, "copyright-images", "license-images");
        }
    }

    /**
     * Adds an index entry for each single-selector class rule whose name is not yet indexed, using
     * the rule's style kind.
     */
    private void registerCharacterStyles() {
        Index ndxSet = getBook().getSession().getIndex();
        for (CssRule rule : (Iterable<CssRule>) getApp().getTextOptions()) {
            if (rule.isClassRule()) {
                String name = rule.getSelector();
                // Selectors containing spaces are skipped. For the rest the div. and span.
                // prefixes go first, then any other dots: "span.wj" becomes "wj" and ".x.y"
                // becomes "xy".
                if (!name.contains(" ")) {
                    name = name.replace("div.", "");
                    name = name.replace("span.", "");
                    name = name.replace(".", "");
                    if (!ndxSet.contains(name)) {
                        FontStyle kind;
                        EnumSet itemKinds;
                        switch (rule.getStyleKind()) {
                            case CHARACTER_STYLE:
                                kind = FontStyle.CHARACTER_STYLE;
                                itemKinds = EnumSet.of(ItemKind.CHARACTER_STYLING,
                                  ItemKind.INLINE);
                                break;
                            case PARAGRAPH_STYLE:
                                kind = FontStyle.PARAGRAPH_STYLE;
                                itemKinds = EnumSet.of(ItemKind.PARAGRAPH);
                                break;
                            // Rules that are neither character nor paragraph styles add no index
                            // entry.
                            default:
                                continue;
                        }
                        ndxSet.add(name, kind, itemKinds);
                    }
                }
            }
        }
    }

    /** Adjust book settings based on file type.
      */
    private void applyBookSettings() {
        // Only documents whose root is not book-details are migrated; book-details files keep
        // their settings.
        if (!isBookDetails()) {
            // Each removed setting is first copied into every collection config, so collections
            // keep the values the project had.
            removeSetting("show-scripture-refs");
            removeSetting("ref-chapter-verse-separator");
            removeSetting("ref-verse-range-separator");
            removeSetting("ref-verse-list-separator");
            removeSetting("ref-chapter-range-separator");
            removeSetting("ref-chapter-list-separator");
            removeSetting("numerals-type");
            removeSetting("show-footnotes");
            removeSetting("footnote-caller-type");
            removeSetting("footnote-caller-symbol");
            removeSetting("show-cross-refs");
            removeSetting("crossref-caller-type");
            removeSetting("crossref-caller-symbol");

            // An explicit TEXT_DIRECTION wins; otherwise a non-empty body direction is applied to
            // every collection, with "rtl" in any case meaning right-to-left and any other value
            // meaning left-to-right.
            if (!textDirectionSet) {
                String dir = book.getSession().getStyleValue("body", "direction");
                if (StringUtils.isNotEmpty(dir)) {
                    TextDirection direction = dir.equalsIgnoreCase("RTL") ?
                      TextDirection.RIGHT_TO_LEFT : TextDirection.LEFT_TO_RIGHT;
                    for (Book collection : (List<Book>) book.getBooks()) {
                        collection.getTextConfig().setDirection(direction);
                    }
                }
            }

            for (Book collection : (List<Book>) getBook().getBooks()) {
                AppConfig ops = collection.getConfig();
                // The combined copy/share flag is split into three separate flags with the same
                // value and then removed.
                if (ops.hasSetting("bc-allow-copy-share")) {
                    boolean allow = ops.getBoolean("bc-allow-copy-share");
                    ops.setBoolean("bc-allow-copy-text", allow);
                    ops.setBoolean("bc-allow-share-text", allow);
                    ops.setBoolean("bc-allow-long-press-select", allow);
                    ops.removeSetting("bc-allow-copy-share");
                }
                if (ops.hasSetting("bc-allow-single-pane")) {
                    // The flag is inverted: bc-allow-single-pane true becomes bc-layout-restricted
                    // false.
                    ops.setBoolean("bc-layout-restricted", !ops.getBoolean("bc-allow-single-pane"));
                    ops.removeSetting("bc-allow-single-pane");
                }
            }
        }
    }

    /** Register additional translation keys.
      */
    private void registerTranslationKeys() {
        // Makes sure these keys exist in the app's translation keys after loading.
        TranslationKeys keys = getApp().getTranslationKeys();
        final String[] list = {
            "Settings_App_Layout_Direction",
            "Settings_App_Layout_Direction_LTR",
            "Settings_App_Layout_Direction_RTL",
            "Settings_App_Layout_Direction_Interface_Language",
            "Settings_App_Layout_Direction_Text",
            "Settings_Text_Display",
            "Settings_Interface",
            "Plans_Setup_Question_Dates",
            "Plans_Setup_Question_Dates_Yes",
            "Plans_Setup_Question_Dates_No"
        };
        for (int i = 0; i < list.length; i++) {
            keys.addKey(list[i]);
        }
    }

    /** Removes RTL and LTR values from the left and right properties of the footer.
      */
    private void fixFooterDirection() {
        // Only read-only projects are changed.
        if (getBook().isReadOnly()) {
            for (Book collection : (List<Book>) getBook().getBooks()) {
                CssRule rule = collection.getTextConfig().getOptions().findRule("div.footer");
                if (rule != null) {
                    String attr = rule.getProperty("left");
                    // Only the values RTL and LTR, in any case, are removed; other left or right
                    // values stay.
                    if (attr != null && (attr.equalsIgnoreCase("RTL") ||
                      attr.equalsIgnoreCase("LTR"))) {
                        rule.removeProperty("left");
                    }
                    attr = rule.getProperty("right");
                    if (attr != null && (attr.equalsIgnoreCase("RTL") ||
                      attr.equalsIgnoreCase("LTR"))) {
                        rule.removeProperty("right");
                    }
                }
            }
        }
    }

    /** Apply selectors that are potentially missing font.
      */
    private void applyFontOverrides() {
        // Editable projects only; each selector is handled on its own by applyDefaultFontFamily,
        // so the order of the calls does not matter.
        if (!book.isReadOnly()) {
            applyDefaultFontFamily("ui.selector.book");
            applyDefaultFontFamily("ui.selector.chapter");
            applyDefaultFontFamily("ui.button.book-list");
            applyDefaultFontFamily("ui.button.book-grid");
            applyDefaultFontFamily("ui.text.book-group-title");
            applyDefaultFontFamily("ui.button.chapter-number");
            applyDefaultFontFamily("ui.button.chapter-intro");
            applyDefaultFontFamily("ui.button.verse-number");
            applyDefaultFontFamily("ui.song.number");
            applyDefaultFontFamily("ui.song.title");
            applyDefaultFontFamily("ui.search.entry-text");
        }
    }

    @Override
    protected void applyDefaults() {
        // The base defaults are applied before these keys are added.
        super.applyDefaults();

        ReaderConfig session = book.getSession();
        TranslationKeys keys = session.getTranslationKeys();
        keys.addKey("Notification_Daily_Reminder_Text");
        keys.addKey("Settings_Glossary_Links");
        // The three button keys are only added in study mode.
        if (session.isStudyMode()) {
            keys.addKey("Button_Read");
            keys.addKey("Button_Listen");
            keys.addKey("Button_Create_Image");
        }
    }

    /** Set platform and possibly fill settings from a default setting group.
      * @param pform platform
      */
    @Override
    protected void setPlatform(final AppContext pform) {
        // The base platform is set before the defaults are applied; appMode must have been set
        // with setAppMode for the switch to be detected.
        super.setPlatform(pform);

        // Going from SAB to RAB applies the RAB defaults.
        if (appMode != null && appMode == AppContext.SAB && pform == AppContext.RAB) {
            DefaultSettings.applyDefaultsFor(book.getSession(), AppContext.RAB);
        }
    }

    /** 
      * @param name of the field
      * @param value of the field
      */
    @Override
    protected void addFeature(final String name, final String value) {
        // Sends a feature to the settings store chosen by the current feature type, after the base
        // handler has seen it. "main" features go directly to the session, with input-buttons set
        // through its own setter.
        super.addFeature(name, value);

        String ft = getFeatureType();
        AppConfig ops;
        if (ft.equals("main")) {
            if (name.equals("input-buttons")) {
                book.getSession().setInputButtons(value);
            } else {
                book.getSession().setFeature(name, value);
            }
            return;
        } else if (ft.equals("bc") && currentCollection != null) {
            ops = currentCollection.getConfig();
        } else if (ft.equals("epub")) {
            ops = book.getSession().getEpubConfig();
        } else if (ft.equals("layout") && currentLayout != null) {
            ops = currentLayout.getPreferences();
        } else if (ft.equals("plans")) {
            ops = book.getHighlights().getSettings();
        } else if (ft.equals("assistant")) {
            ops = book.getAssistant().getTabSettings();
        } else if (ft.equals("ai-provider") && aiProvider != null) {
            ops = aiProvider.getFeatures();
        } else if (currentBook == null) {
            return;
        } else {
            // Quiz features only go to the quiz settings of a book that is a quiz; otherwise they
            // land in the book preferences.
            if (currentBook.isQuiz() && ft.equals("quiz")) {
                ops = currentBook.getQuizSettings().getConfig();
            } else {
                ops = currentBook.getPreferences();
            }
        }
        ops.setValue(name, value);
    }

    /** Reads the attributes of an audio file.
      * @param attrs
      */
    @Override
    protected void readFormat(final Attributes attrs) {
        // Stores the audio file attributes for the next readText or file element end. Non-numeric
        // values fall back to defaults: len="abc" gives 0 and a missing volume gives 100.
        super.readFormat(attrs);
        audioId = attrs.getValue("id");
        audioSrc = attrs.getValue("src");
        String v = attrs.getValue("len");
        audioLength = (StringUtils.isNumeric(v)) ? StringUtils.toInt(v) : 0;
        v = attrs.getValue("size");
        audioSize = (StringUtils.isNumeric(v)) ? StringUtils.toLong(v) : 0;
        v = attrs.getValue("volume");
        audioVolume = (StringUtils.isNumeric(v)) ? StringUtils.toInt(v) : 100;
        audioKey = attrs.getValue("obf");
    }

    public BibleNavigator getBook() {
        return book;
    }

    @Override
    protected void endElement(final String name, final String text) {
        // Base handling runs first; then the closing element is dispatched by the ordinal of its
        // Chapter value, and names it does not match fall to the default branch and are ignored.
        super.endElement(name, text);

        String parentTag;
        List list;

        Chapter chap = Chapter.parse(name);
        // The cases are ordinals of Chapter.
        switch (chap.ordinal()) {
            case 1:
                // This and the next three branches close inline markup: they append the element
                // text and the matching closing tag to pendingHtml, which the FOOTER start reset
                // to "", and then call flushHtml.
                pendingHtml += text + "</a>";
                flushHtml();
                return;
            case 2:
                pendingHtml += text + "</b>";
                flushHtml();
                return;
            case 3:
                pendingHtml += text + "</i>";
                flushHtml();
                return;
            case 4:
                pendingHtml += text + "</u>";
                flushHtml();
                return;

            case 5:
                if (currentBook != null) {
                    currentBook.setAuthor(text);
                }
                return;

            case 6:
                if (aiProvider != null) {
                    aiProvider.setApiKey(text);
                }
                return;

            case 7:
                // Ends the assistant scope, so later HEADING and FOOTER elements go back to normal
                // handling.
                assistant = null;
                return;

            case 8:
                currentAudio = null;
                return;

            case 10:
                if (currentBook != null) {
                    currentBook.setAuthorSort(text);
                }
                return;

            case 12:
                // Writes the stored attributes and the element text into the chapter's main audio
                // file; the key is only set when one was given.
                if (currentAudio != null) {
                    MediaFile fileEntry = currentAudio.getAudioFile();
                    fileEntry.setLength(audioLength);
                    fileEntry.setSize(audioSize);
                    fileEntry.setVolume(audioVolume);
                    fileEntry.setFilename(text);
                    if (StringUtils.isNotEmpty(audioKey)) {
                        fileEntry.setKey(audioKey, true);
                    }

                    // A missing src falls back to the media default path.
                    if (StringUtils.isEmpty(audioSrc)) {
                        audioSrc = book.getSession().getMedia().defaultPath();
                    }
                    fileEntry.setSource(audioSrc);
                }
                return;

            case 14:
                if (currentBook != null) {
                    if (!book.isReadOnly()) {
                        // Missing chapters are only filled in editable projects.
                        fillMissingPages();
                    }

                    // A picture story with exactly one chapter flag and no page layout is switched
                    // to a single-file layout.
                    if (currentBook.isPictureStory() &&
                      currentBook.countChapterFlags() == 1 && 
                      currentBook.getPageLayout() == PageLayout.NONE) {
                        currentBook.setPageLayout(PageLayout.SINGLE_FILE);
                    }

                    // Clearing currentStyles means style elements after the book are ignored until
                    // STYLES_INFO or a new collection sets it again.
                    currentBook = null;
                    currentStyles = null;
                }
                return;

            case 15:
                currentCollection = null;
                currentStyles = null;
                return;

            case 16:
                if (currentCollection != null) {
                    // An empty or missing lang stores the entry under LabelSource.DEFAULT_KEY.
                    String cap = StringUtils.isNotEmpty(collectionLang) ? collectionLang :
                      LabelSource.DEFAULT_KEY;
                    currentCollection.getTitles().put(cap, text);
                }
                return;

            case 17:
                if (currentCollection != null) {
                    String cap = StringUtils.isNotEmpty(collectionLang) ? collectionLang :
                      LabelSource.DEFAULT_KEY;
                    currentCollection.getAbbreviations().put(cap, text);
                }
                return;

            case 18:
                if (currentCollection != null) {
                    String cap = StringUtils.isNotEmpty(collectionLang) ? collectionLang :
                      LabelSource.DEFAULT_KEY;
                    currentCollection.getDescriptions().put(cap, text);
                }
                return;

            case 21:
                if (currentBook != null) {
                    currentBook.setLanguage(text);
                }
                return;

            case 25:
                if (currentCollection != null) {
                    BookTitle title = new BookTitle();
                    title.setText(text);
                    currentCollection.addTitle(title);
                }
                return;

            case 29:
                if (currentEpubFiles != null) {
                    currentEpubFiles.addStyle(text);
                }
                return;

            case 30:
                book.getAbout().setText(text);
                return;

            case 34:
                if (StringUtils.isNotEmpty(text)) {
                    // Without an open book the item goes into the collection's font choices, so
                    // one of the two must be open; FONT_CHOICE cleared the list when it opened.
                    list = (currentBook != null ? currentBook.getFontSettings() :
                      currentCollection.getFontChoices()).getItems();
                    list.add(text);
                }
                return;

            case 35:
                if (assistant != null) {
                    // Inside the assistant the footer text went to the disclaimers through
                    // pendingText, so only that pointer is cleared.
                    pendingText = null;
                    return;
                }
                if (collectionLang != null) {
                    pendingHtml += text;
                    // Literal backslash-n pairs become line breaks: "a\nb" written with a
                    // backslash in the file becomes two lines.
                    String html = pendingHtml.replace("\\n", "\n");
                    LabelSource source;
                    // The book's footer is preferred; with neither a book nor a collection open
                    // the HTML is discarded.
                    if (currentBook != null) {
                        source = currentBook.getFooter();
                    } else if (currentCollection != null) {
                        source = currentCollection.getFooter();
                    } else {
                        return;
                    }
                    // Stored under collectionLang, which is "" when the FOOTER element had no lang
                    // attribute.
                    source.put(collectionLang, html);
                }
                return;

            case 36:
                if (currentBook != null) {
                    currentBook.setKeyword(text);
                }
                return;

            case 37:
                pendingTarget = null;
                pendingText = null;
                return;

            case 38:
                // Checked in order: a picture story's page image for currentChapter, then the
                // plan's border image, then the radio station URL.
                if (currentBook != null && currentBook.isPictureStory()) {
                    currentBook.getOrCreatePageStyle(currentChapter).setImage(text);
                    return;
                }
                if (currentPlan != null) {
                    currentPlan.getBorderImage().setPath(text);
                    return;
                }
                if (currentRadioStation != null) {
                    currentRadioStation.setUrl(text);
                }
                return;

            case 42:
                currentLayout = null;
                return;

            case 48:
                // The parent element decides where the text goes, and the checks run in this
                // order.
                parentTag = parentElement();
                if (parentTag.equals("book")) {
                    if (currentBook != null) {
                        currentBook.setPrefix(text);
                    }
                    return;
                }
                if (parentTag.equals("additional-names")) {
                    // Inside additional-names the text is added to the book's bookmarks list,
                    // which needs an open book.
                    list = currentBook.getBookmarks();
                    list.add(text);
                    return;
                }
                if (bookContext != null) {
                    // Inside an assistant task the text already went to the description through
                    // pendingText, so only that pointer is cleared.
                    pendingText = null;
                    return;
                }
                if (parentTag.equals("radio-station") && currentRadioStation != null) {
                    currentRadioStation.setName(text);
                }
                return;

            case 51:
                currentPlan = null;
                return;

            case 53:
                if (bookContext != null) {
                    bookContext.setLabel(text);
                }
                return;

            case 54:
                aiProvider = null;
                return;

            case 55:
                currentRadioStation = null;
                return;

            case 56:
                resourceCollectionRef = null;
                return;

            case 57:
                if (assistant != null && !assistant.isEnabled()) {
                    assistant.setDefaultPrompt(text);
                }
                // falls through
            case 58:
                if (currentBook != null) {
                    currentBook.setProvider(text);
                }
                return;

            case 59:
                if (currentBook != null) {
                    currentBook.setMeter(text);
                }
                return;

            case 60:
                parentTag = parentElement();
                // Only a book or book-tab parent sets the rhyme scheme; the same element elsewhere
                // is ignored.
                if (!parentTag.equals("book") && !parentTag.equals("book-tab")) {
                    return;
                }
                if (currentBook != null) {
                    currentBook.setRhymeScheme(text);
                }
                return;

            case 61:
                if (currentRadioStation != null) {
                    currentRadioStation.setDescription(text);
                }
                return;

            case 63:
                if (currentBook != null) {
                    currentBook.setKind(text);
                }
                return;

            case 64:
                currentTabType = null;
                return;

            case 65:
                bookContext = null;
                return;

            case 66:
                currentTasks = null;
                return;

            case 70:
                if (currentAudio != null) {
                    currentAudio.setText(text);
                }
                return;

            case 71:
                // Clears the text pointers before the resource text is set.
                pendingTarget = null;
                pendingText = null;
                if (resourceCollectionRef != null) {
                    resourceCollectionRef.setText(text);
                }
                return;

            default:
                return;
        }
    }

    /**
     * Lets a caller open a book scope before parsing, so elements then apply to that model.
     */
    public void setCurrentBook(BookModel model) {
        currentBook = model;
    }

    @Override
    protected void startElement(final String name, final Attributes attrs) {
        // Base handling runs first; the first element seen is kept as the root.
        super.startElement(name, attrs);

        String v;
        Chapter chap = Chapter.parse(name);

        if (rootElement == null) {
            rootElement = chap;
        }

        switch (chap) {
            case BOOK_TABS:
                v = attrs.getValue("main-type");
                if (StringUtils.isNotEmpty(v)) {
                    // Requires an open book; the main-type attribute is passed to setFontFamily.
                    currentBook.setFontFamily(v);
                }
                return;
            case BOOK_TAB:
                // Replaces currentBook with the tab model found by the book's label and the tab
                // type, so later elements write into the tab until the book element ends.
                String label = currentBook.getLabel();
                v = attrs.getValue("type");
                currentBook = currentCollection.getModelGroup(label).findTab(v);

                v = attrs.getValue("format");
                if (v != null) {
                    currentBook.setFormat(v.equalsIgnoreCase("html") ?
                      PageFormat.HTML : PageFormat.SFM);
                }
                return;
            case MODEL:
                if (aiProvider != null) {
                    v = attrs.getValue("value");
                    // The value is passed on even when the attribute is missing.
                    aiProvider.setModel(v);
                }
                return;
            case BASE_URL:
                if (aiProvider != null) {
                    v = attrs.getValue("value");
                    if (StringUtils.isNotEmpty(v)) {
                        aiProvider.setCustomBaseUrl(v);
                    }
                }
                return;
            case FILE:
                v = attrs.getValue("name");
                if (StringUtils.isNotEmpty(v)) {
                    if (currentBook != null) {
                        // Media links are only recorded inside a book; the obf and index
                        // attributes are optional.
                        MediaLink entry = currentBook.getMediaLinks().addFile(v);
                        v = attrs.getValue("obf");
                        if (StringUtils.isNotEmpty(v)) {
                            entry.setObf(v);
                        }
                        v = attrs.getValue("index");
                        if (StringUtils.isNotEmpty(v)) {
                            entry.setPageId(v);
                        }
                    }
                }
                return;
            case BOOK_COLLECTION_NAME:
            case BOOK_COLLECTION_ABBREV:
            case BOOK_COLLECTION_DESCRIPTION:
                // Remembers the lang for endElement, which stores the text under it.
                collectionLang = attrs.getValue("lang");
                return;
            case BOOKSHELF:
                if (currentCollection != null) {
                    v = attrs.getValue("id");
                    if (v != null) {
                        currentCollection.setShelfId(v);
                    }
                }
                return;

            case NAME:
                if (bookContext != null) {
                    // Points pendingText at the task description so the element text lands there.
                    pendingText = bookContext.getDescription();
                }
                return;

            case CHAPTER_NUMBERS:
                v = attrs.getValue("value");
                if (StringUtils.isNotEmpty(v)) {
                    // Requires an open book.
                    currentBook.setPageFilter(v);
                }
                return;

            case TITLE:
                // A plan's name takes precedence over an assistant task's title.
                if (currentPlan != null) {
                    pendingText = currentPlan.getName();
                    return;
                }
                if (bookContext != null) {
                    pendingText = bookContext.getTitle();
                }
                return;

            case CONTEXT:
                if (bookContext != null) {
                    v = attrs.getValue("value");
                    if (StringUtils.isNotEmpty(v)) {
                        // Values separated by '|' become separate scopes appended to the task:
                        // "a|b" adds two. Earlier scopes are not cleared.
                        List parts = StringUtils.split(v, '|');
                        for (String part : (List<String>) parts) {
                            Scope scope = Scope.parse(part);
                            bookContext.getScopes().add(scope);
                        }
                    }
                }
                return;

            case BOOK_CONTEXT:
                v = attrs.getValue("type");
                String v2 = attrs.getValue("value");
                if (v != null && bookContext != null) {
                    // The type attribute picks which task setter receives the value; unknown types
                    // are ignored.
                    if (v.equals("include-groups")) {
                        bookContext.setTestaments(v2);
                    } else if (v.equals("include-books")) {
                        bookContext.setBooks(v2);
                    } else if (v.equals("exclude-books")) {
                        bookContext.setChapters(v2);
                    } else if (v.equals("include-book-collections")) {
                        addBookCollections(v2);
                    }
                }
                return;

            case TASK:
                if (currentTasks != null) {
                    // Each TASK adds a new task and makes it the one later elements write into.
                    bookContext = currentTasks.addTask();
                    v = attrs.getValue("enabled");
                    if (StringUtils.isNotEmpty(v)) {
                        // Parsed with true as the fallback value.
                        bookContext.setEnabled(StringUtils.toBoolean(v, true));
                    }
                }
                return;

            case TASKS:
                if (assistant != null) {
                    currentTasks = assistant.getTasks();
                }
                return;

            case ASSISTANT:
                assistant = getBook().getAssistant();
                v = attrs.getValue("enabled");
                if (StringUtils.isNotEmpty(v)) {
                    // The enabled attribute is passed to setVerbose.
                    assistant.setVerbose(StringUtils.toBoolean(v, true));
                }
                return;

            case ROLE:
                v = attrs.getValue("default");
                // Requires an open assistant; the default attribute is parsed with true as the
                // fallback.
                assistant.setEnabled(StringUtils.toBoolean(v, true));
                return;

            case PLAN:
                v = attrs.getValue("id");
                String days = attrs.getValue("days");
                if (StringUtils.isNotEmpty(v)) {
                    // Plans without an id are skipped and currentPlan keeps its previous value.
                    currentPlan = getBook().getHighlights().getOrCreate(v);
                    currentPlan.setDays(StringUtils.toInt(days));
                }
                return;

            case TEXT_FONT:
                if (currentStyles != null) {
                    v = attrs.getValue("family");
                    if (StringUtils.isNotEmpty(v)) {
                        currentStyles.setLabel(v);
                        // Each style element below marks these settings as not inherited.
                        // applyDefaultFontFamily then treats them as customized.
                        currentStyles.setInherited(false);
                    }
                }
                return;

            case NUMERAL_SYSTEM:
                if (currentStyles != null) {
                    v = attrs.getValue("value");
                    if (StringUtils.isNotEmpty(v)) {
                        currentStyles.setAlignment(Alignment.parse(v));
                        currentStyles.setInherited(false);
                    }
                }
                return;
            case VERSE_NUMBER_STYLE:
                if (currentStyles != null) {
                    v = attrs.getValue("value");
                    if (StringUtils.isNotEmpty(v)) {
                        currentStyles.setStyle(TextStyle.parse(v));
                        currentStyles.setInherited(false);
                    }
                }
                return;

            case KEYBOARD_ID:
                if (currentStyles != null) {
                    v = attrs.getValue("value");
                    if (StringUtils.isNotEmpty(v)) {
                        currentStyles.setSuffix(v);
                        currentStyles.setInherited(false);
                    }
                }
                return;
            case LANGUAGE_CODE:
                if (currentStyles != null) {
                    v = attrs.getValue("value");
                    if (StringUtils.isNotEmpty(v)) {
                        currentStyles.setPrefix(v);
                        currentStyles.setInherited(false);
                    }
                }
                return;

            case TEXT_SIZE:
                if (currentStyles != null) {
                    v = attrs.getValue("value");
                    if (StringUtils.isNotEmpty(v)) {
                        currentStyles.setMinTextSize(StringUtils.toInt(v));
                        currentStyles.setInherited(false);
                    }
                }
                return;

            case TEXT_DIRECTION:
                if (currentStyles != null) {
                    v = attrs.getValue("value");
                    if (StringUtils.isNotEmpty(v)) {
                        currentStyles.setDirection(TextDirection.fromValue(v));
                        currentStyles.setInherited(false);
                        // Stops applyBookSettings from deriving direction from the body style.
                        textDirectionSet = true;
                    }
                }
                return;

            case LINE_HEIGHT:
                if (currentStyles != null) {
                    v = attrs.getValue("value");
                    if (StringUtils.isNotEmpty(v)) {
                        currentStyles.setMaxTextSize(StringUtils.toInt(v));
                        currentStyles.setInherited(false);
                    }
                }
                return;

            case COUNT:
                v = attrs.getValue("c");
                if (v != null) {
                    // Integer.parseInt throws NumberFormatException for a non-numeric value; a
                    // missing attribute resets the index to 0.
                    int page = Integer.parseInt(v);
                    currentBook.setCurrentIndex(page);
                    if (!currentBook.isEditable()) {
                        // For non-editable models both c and i set the collection count, so i,
                        // handled second, wins: c=5 and i=9 leave a count of 9.
                        currentCollection.setCount(page);
                    }
                } else {
                    currentBook.setCurrentIndex(0);
                }
                v = attrs.getValue("i");
                if (v != null) {
                    int page = Integer.parseInt(v);
                    currentBook.setLastPageIndex(page);
                    if (!currentBook.isEditable()) {
                        currentCollection.setCount(page);
                    }
                } else {
                    currentBook.setLastPageIndex(0);
                }
                return;

            case AUDIO_STORY_BOOK:
                if (currentBook != null) {
                    v = attrs.getValue("mode");
                    if (v != null) {
                        currentBook.setPageLayout(PageLayout.parse(v));
                    }
                }
                return;

            case FONT_CHOICE:
                v = attrs.getValue("type");
                if (v != null) {
                    LayoutGroup settings;
                    if (currentBook != null) {
                        settings = currentBook.getFontSettings();
                    } else {
                        settings = currentCollection.getFontChoices();
                    }
                    settings.setLayout(PaneMode.parse(v));
                    // Clearing the items makes later font-choice entries replace, not extend, the
                    // previous list.
                    settings.getItems().clear();
                }
                return;

            case PAGE:
                v = attrs.getValue("num");
                // A non-numeric num leaves currentChapter unchanged, and then char is not read.
                if (StringUtils.isNumeric(v)) {
                    currentChapter = StringUtils.toInt(v);
                    v = attrs.getValue("char");
                    if (StringUtils.isNotEmpty(v)) {
                        currentBook.getOrCreatePageStyle(currentChapter).setChar(v);
                    }
                }
                return;
            case HEADING:
                if (assistant != null) {
                    // Points pendingText at the assistant's headings.
                    pendingText = assistant.getHeadings();
                }
                return;
            case FOOTER:
                if (assistant != null) {
                    pendingText = assistant.getDisclaimers();
                } else {
                    // Outside the assistant a footer starts a fresh HTML buffer, with a missing
                    // lang stored as "".
                    collectionLang = attrs.getValue("lang");
                    if (collectionLang == null) {
                        collectionLang = "";
                    }
                    pendingHtml = "";
                }
                return;
            case IMAGE_MOTION:
                String begin = attrs.getValue("start");
                String end = attrs.getValue("end");
                // Both start and end are needed; the motion goes on the page style of
                // currentChapter.
                if (begin != null && end != null) {
                    ImageMotion bg = new ImageMotion(begin, end);
                    currentBook.getOrCreatePageStyle(currentChapter).setBackground(bg);
                }
                return;
            case VERSE_MAPPING:
                v = attrs.getValue("from");
                String to = attrs.getValue("to");
                // Mappings need an open book and both from and to.
                if (currentBook != null && StringUtils.isNotEmpty(v) &&
                    StringUtils.isNotEmpty(to)) {
                    currentBook.getPronunciation().addMapping(v, to);
                }
                return;

            case BOOK:
                startBook(attrs);
                return;

            case BOOKS:
                startBooks(attrs);
                return;

            case LAYOUT_COLLECTION:
                startLayoutCollection(attrs);
                return;

            case LAYOUTS:
                v = attrs.getValue("default");
                if (v != null) {
                    book.getSession().getPaneConfigs().setLayout(LayoutMode.parse(v));
                }
                return;

            case LAYOUT:
                v = attrs.getValue("mode");
                if (v != null) {
                    // An unknown mode leaves currentLayout null, so layout features and layout
                    // collections have nowhere to go.
                    currentLayout = book.getSession().getPaneConfigs().findConfig(LayoutMode.parse(v));
                    if (currentLayout != null) {
                        v = attrs.getValue("enabled");
                        if (v != null) {
                            // Boolean.parseBoolean treats anything other than "true", in any case,
                            // as false.
                            currentLayout.setActive(Boolean.parseBoolean(v));
                        }
                    }
                }
                return;

            case MARKER:
                startStyleMarker(attrs);
                return;

            case AUDIO_CHAPTERS:
                v = attrs.getValue("value");
                if (v != null) {
                    currentBook.setPageRange(v);
                }
                return;

            case AUDIO:
                startAudio(attrs);
                return;

            case PORTIONS:
                if (currentBook != null) {
                    v = attrs.getValue("value");
                    if (StringUtils.isNotEmpty(v)) {
                        currentBook.setCredit(v);
                    }
                }
                return;

            case BACKGROUND_FILENAME:
                // Routed through the readFormat override, so its attributes become the pending
                // audio values.
                readFormat(attrs);
                return;

            case RESOURCE_COLLECTION:
                v = attrs.getValue("id");
                if (StringUtils.isNotEmpty(v)) {
                    // Resources without an id are skipped; lang and code are optional.
                    resourceCollectionRef = book.getGlossary().getOrCreate(v);
                    v = attrs.getValue("lang");
                    if (StringUtils.isNotEmpty(v)) {
                        resourceCollectionRef.setLanguage(v);
                    }
                    v = attrs.getValue("code");
                    if (StringUtils.isNotEmpty(v)) {
                        resourceCollectionRef.setCode(v);
                    }
                }
                return;

            case PROVIDER:
                v = attrs.getValue("service");
                if (StringUtils.isNotEmpty(v)) {
                    AIProviderService service = AIProviderService.fromString(v);
                    // A provider is only added when a service is given; later features, model,
                    // base URL and API key write into it until its element ends.
                    aiProvider = book.getAssistant().getProviders().add(service);
                    v = attrs.getValue("enabled");
                    if (StringUtils.isNotEmpty(v)) {
                        aiProvider.setEnabled(StringUtils.toBoolean(v, true));
                    }
                }
                return;

            case RADIO_STATION:
                v = attrs.getValue("id");
                if (StringUtils.isNotEmpty(v)) {
                    currentRadioStation = book.getFavorites().getOrCreate(v);
                }
                return;

            case TAB_TYPE:
                v = attrs.getValue("id");
                if (StringUtils.isNotEmpty(v)) {
                    currentTabType = book.getSession().getTabs().getOrCreate(v);
                    // Points pendingText at the tab's label source, and getImageList switches to
                    // this tab's list while it is open.
                    pendingText = currentTabType.getLabelSource();
                    v = attrs.getValue("style");
                    if (StringUtils.isNotEmpty(v)) {
                        currentTabType.setKind(TabKind.parse(v));
                    }
                }
                return;

            case EPUB:
                if (currentBook != null) {
                    // The book's style list is preferred; with neither scope open currentEpubFiles
                    // keeps its previous value.
                    currentEpubFiles = currentBook.getTextStyle();
                } else if (currentCollection != null) {
                    currentEpubFiles = currentCollection.getEpubStyles();
                }
                return;

            case STYLES_INFO:
                if (currentBook != null) {
                    // The book's page settings are preferred over the collection's text config.
                    currentStyles = currentBook.getPageSettings();
                } else if (currentCollection != null) {
                    currentStyles = currentCollection.getTextConfig();
                }
                return;

            // Handle these as if they were inline tags, since the markers have attributes.
            case B:
                pendingHtml += tagPrefix() + "<b>";
                return;
            case U:
                pendingHtml += tagPrefix() + "<u>";
                return;
            case I:
                pendingHtml += tagPrefix() + "<i>";
                return;
            case A:
                String ref = attrs.getValue("href");
                // The href is inserted as given: href="x" appends <a href="x">.
                pendingHtml += tagPrefix() + "<a href=\"" + ref + "\">";
                return;
            default:
                return;
        }
    }

    /**
     * Lets a caller open a collection scope before parsing.
     */
    public void setCurrentCollection(Book book) {
        currentCollection = book;
    }

    /** Finishes the document by migrating old settings and applying defaults.
      */
    @Override
    public void endDocument() {
        // Base handling runs first; the later steps rely on the whole project having been read.
        super.endDocument();

        // A single media source of type NONE is dropped when no audio element referenced a
        // chapter.
        if (!hasChapterAudio) {
            ContentSourceList srcs = book.getSession().getMedia();
            if (srcs.size() == 1 && ((ContentSource) srcs.get(0)).getSourceType() == ChapterFilter.NONE) {
                srcs.clear();
            }
        }

        // Book codes are assigned before the layout collection names below are resolved.
        book.assignBookCodes();

        if (!book.isReadOnly()) {
            // In editable Bloom projects swiping between books is turned off, and search and the
            // chapter number bar also go off once all chapters are downloaded.
            if (hasBloom) {
                AppConfig config = book.getSession().getAppConfig();
                config.setBoolean("book-swipe-between-books", false);
                if (book.allChaptersDownloaded()) {
                    config.setBoolean("search", false);
                    config.setBoolean("show-chapter-number-on-app-bar", false);
                }
            }
        }

        applyFontOverrides();
        registerCharacterStyles();
        fixFooterDirection();

        if (!layoutCollections.isEmpty()) {
            Iterator iter = layoutCollections.iterator();
            while (iter.hasNext()) {
                // Each attribute's name is a book code; its value becomes the id of the collection
                // containing that code, and unresolved names keep their value.
                Attribute attr = (Attribute) iter.next();
                String code = attr.getName();
                Book collection = book.findBookContaining(code);
                if (collection != null) {
                    attr.setValue(collection.getId());
                }
            }
        }

        // Settings migration, license merging and key registration run last, after the fonts,
        // styles and layouts are settled.
        applyBookSettings();
        applyCopyrightLicenses();
        registerTranslationKeys();
    }

    public void setAppMode(AppContext pform) {
        appMode = pform;
    }

    /** Writing system where the name is the locale.
      * @param name
      * @param kinds
      */
    @Override
    protected Language createWritingSystem(final String name, final EnumSet kinds) {
        // Inside a collection the collection's own language object is renamed and returned, and
        // kinds is not used; elsewhere the base handler creates one.
        Language ws;
        if (currentCollection != null) {
            ws = currentCollection.getLanguage();
            ws.setName(name);
        } else {
            ws = super.createWritingSystem(name, kinds);
        }
        return ws;
    }

    public void setBook(BibleNavigator book) {
        // Also hands the project to the base handler, so both write to the same target; call
        // before parsing.
        this.book = book;
        setProject(book);
    }

    /** 
      * @param text
      */
    @Override
    protected void readText(final String text) {
        // Base handling runs first; the parent element then decides which scope receives the text.
        super.readText(text);
        String tag = parentElement();
        if (Chapter.BOOK.matchesName(tag) || Chapter.BOOK_DETAILS.matchesName(tag) ||
          Chapter.BOOK_TAB.matchesName(tag)) {
            // Text directly inside a book, book-details or book-tab element becomes the book's
            // display text.
            if (currentBook != null) {
                currentBook.setDisplayText(text);
            }
        } else if (Chapter.AUDIO.matchesName(tag)) {
            // A missing src falls back to the media default path.
            if (StringUtils.isEmpty(audioSrc)) {
                audioSrc = book.getSession().getMedia().defaultPath();
            }
            if (currentAudio != null) {
                MediaFile fileEntry = null;
                // An id means a per-phrase file: a new file entry is added and the book switches
                // to a file-per-phrase layout; without one the chapter's main audio file is used.
                if (StringUtils.isNotEmpty(audioId)) {
                    fileEntry = currentAudio.addFile();
                    fileEntry.setId(audioId);
                    if (currentBook != null &&
                        currentBook.getPageLayout() != PageLayout.FILE_PER_PHRASE) {
                        currentBook.setPageLayout(PageLayout.FILE_PER_PHRASE);
                    }
                } else {
                    fileEntry = currentAudio.getAudioFile();
                }
                fileEntry.setLength(audioLength);
                fileEntry.setSize(audioSize);
                fileEntry.setVolume(audioVolume);
                fileEntry.setSource(audioSrc);
                fileEntry.setFilename(text);
                if (StringUtils.isNotEmpty(audioKey)) {
                    fileEntry.setKey(audioKey, true);
                }
            } else if (currentAudioClip != null) {
                currentAudioClip.setSource(audioSrc);
                currentAudioClip.setLength(audioLength);
                // The text is set as the key with false, then audioKey with true.
                currentAudioClip.setKey(text, false);
                currentAudioClip.setKey(audioKey, true);
            }
        } else if (Chapter.PLAN.matchesName(tag) && currentPlan != null) {
            currentPlan.setFileName(text);
        } else if (Chapter.RESOURCE_COLLECTION.matchesName(tag)) {
            if (resourceCollectionRef != null) {
                resourceCollectionRef.addEntry(text);
            }
        }

        // Cleared after every text so one element's src never carries over to the next; the other
        // audio fields remain until readFormat runs again.
        audioSrc = null;
    }

    /** 
      * @param type
      */
    @Override
    protected AnnotationSource createChanges(final String type) {
        // The base result is only kept when no book or collection is open and the type is not
        // "sync".
        AnnotationSource changes = super.createChanges(type);
        if (currentBook != null) {
            changes = currentBook.getAssets();
        } else if (currentCollection != null) {
            changes = currentCollection.getAnnotations();
        } else if (StringUtils.isNotEmpty(type) && type.equals("sync")) {
            changes = book.getSession().getSyncSource();
        }

        return changes;
    }

    /** Create a set of entries.
      */
    @Override
    protected IndexSet createColorScheme(final String type) {
        // Only "main" and "books" map to a set; other types return null, and type must not be
        // null.
        IndexSet ndxSet = null;
        if (type.equals("main")) {
            ndxSet = book.getSession().getColorSet();
        } else if (type.equals("books")) {
            ndxSet = book.getSession().getBooksSettings();
        }
        return ndxSet;
    }

    /** Current fill property.
      */
    @Override
    protected BorderImageSpec currentFill() {
        // The base handler's fill wins; otherwise a collection's border image is used before a
        // plan's.
        BorderImageSpec spec = super.currentFill();
        if (spec == null) {
            if (currentCollection != null) {
                spec = currentCollection.getBorderImage();
            } else if (currentPlan != null) {
                spec = currentPlan.getBorderImage();
            }
        }

        return spec;
    }

    /** Returns list of entries for a keyword.
      */
    @Override
    protected ImageEntries getImageList(final String keyword) {
        ImageEntries list = super.getImageList(keyword);
        // An open tab type overrides the list for every keyword.
        if (currentTabType != null) {
            list = currentTabType.getTabs();
        }
        return list;
    }

    @Override
    protected MetadataMap createMetaStore() {
        // Metadata goes to the book's questions or the collection's metadata; outside both this
        // returns null.
        MetadataMap meta = null;
        if (currentBook != null) {
            meta = currentBook.getQuestions();
        } else if (currentCollection != null) {
            meta = currentCollection.getMetadata();
        }
        return meta;
    }

    @Override
    protected ImageEntries getFontSet(final String keyword) {
        // Any keyword inside a book returns the book's illustrations.
        if (currentBook != null) {
            return currentBook.getIllustrations();
        }
        return super.getFontSet(keyword);
    }

    @Override
    protected CssRule findOrCreateStyle(final String selector, final TextOptions options) {
        CssRule rule;
        // Inside a book or collection, the passed options are ignored and the rule goes into that
        // scope's options. The scope is then marked not inherited.
        if (currentBook != null) {
            rule = super.findOrCreateStyle(selector, currentBook.getPageSettings().getOptions());
            currentBook.getPageSettings().setInherited(false);
        } else if (currentCollection != null) {
            rule = super.findOrCreateStyle(selector,
              currentCollection.getTextConfig().getOptions());
            currentCollection.getTextConfig().setInherited(false);
        } else {
            // Outside any book or collection the caller's options are used and no inherited flag
            // changes.
            return super.findOrCreateStyle(selector, options);
        }
        return rule;
    }

} // End of class
