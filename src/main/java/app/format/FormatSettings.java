/*
 * Holds mutable text-formatting options that phrase building reads: a title, a text level, a
 * verse-numbers flag, a provider kind and an optional navigator document that supplies
 * annotations. The constructor sets every default, and the setters replace single values in place.
 * Callers holding the same instance therefore see each change immediately.
 */
package app.format;

import annotation.AnnotationSource;

import app.bible.navigation.BibleNavigator;
import app.bible.navigation.Book;
import app.bible.navigation.BookModel;
import app.bible.navigation.TextLevel;

import java.util.List;

public class FormatSettings {
    private List items;
    private final SpacingSettings headingSpacing;
    private final SpacingSettings phraseSpacing;
    private final SpacingSettings verseSpacing;
    private final SpacingSettings paragraphSpacing;
    private boolean verseNumbers;
    private BibleNavigator document;
    private Book style;
    private BookModel passage;
    private ProviderKind provider;
    private TaskMode taskMode;
    private StorageMode storageMode;
    private String languageCode;
    private String searchQuery;
    private String subtitle;
    private boolean enabledOverride;
    private TextLevel textLevel;
    private String title;

    private FontScale fontScale;
    private double fontPercent;

    public boolean isAeneasProvider() {
        return (this.provider == ProviderKind.AENEAS);
    }

    public boolean isEnabled() {
        // Enabled when the override is set or the provider is TAB or AENEAS. With the default NONE
        // provider and no override, this returns false.
        return (enabledOverride || this.provider == ProviderKind.TAB || this.provider == ProviderKind.AENEAS);
    }


    public FormatSettings() {
        this.verseNumbers = false;
        this.enabledOverride = false;
        this.document = null;
        this.style = null;
        this.passage = null;
        this.items = null;
        this.provider = ProviderKind.NONE;
        // The default text level is phrase level, so a verse that splits into several words is
        // emitted item by item rather than joined into one verse string.
        this.textLevel = TextLevel.PHRASE_LEVEL;
        this.title = "";
        this.languageCode = "eo";
        this.searchQuery = "";
        this.subtitle = "";
        this.taskMode = TaskMode.MULTIPLE_TASKS;
        this.storageMode = StorageMode.APP_DATA;
        this.headingSpacing = new SpacingSettings();
        this.verseSpacing = new SpacingSettings();
        this.phraseSpacing = new SpacingSettings();
        this.paragraphSpacing = new SpacingSettings();
        // Heading and verse spacing start in auto-detect mode, with ranges of 6 to 12 and 3 to 6.
        // Each defaults to its minimum. Phrase and paragraph spacing are switched off.
        headingSpacing.setMode(SpacingMode.AUTO_DETECT);
        headingSpacing.setMinimum(6.0);
        headingSpacing.setMaximum(12.0);
        headingSpacing.setDefault(6.0);
        verseSpacing.setMode(SpacingMode.AUTO_DETECT);
        verseSpacing.setMinimum(3.0);
        verseSpacing.setMaximum(6);
        verseSpacing.setDefault(3.0);
        phraseSpacing.setMode(SpacingMode.NONE);
        paragraphSpacing.setMode(SpacingMode.NONE);
        // The scale enum and the percentage are both set to 50 percent here. Nothing in this class
        // updates one when the other changes.
        this.fontScale = FontScale.PERCENT_50;
        this.fontPercent = 50;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Stays null until setDocument has been given a non-null navigator. After that, the
     * annotations come from that document's current session.
     */
    public AnnotationSource getAnnotationSource() {
        // This will get the annotations associated with the current document, or null if there is none.
        if (document != null) {
            return document.getSession().getChanges();
        }
        return null;
    }

    public TextLevel getTextLevel() {
        return textLevel;
    }

    public boolean isVerseNumbers() {
        return verseNumbers;
    }

    public void setPassage(BookModel passage) {
        this.passage = passage;
    }

    public void setEnabledOverride(boolean value) {
        this.enabledOverride = value;
    }

    public void setVerseNumbers(boolean value) {
        this.verseNumbers = value;
    }

    /**
     * Passing null detaches the document, after which getAnnotationSource returns null.
     */
    public void setDocument(BibleNavigator doc) {
        this.document = doc;
    }

    public void setTitle(String s) {
        this.title = s;
    }
}
