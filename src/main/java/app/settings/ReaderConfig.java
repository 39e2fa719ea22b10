/*
 * Adds reader-specific state to the shared app settings: pane configurations and tabs, marker
 * rules, epub and sync settings, search input buttons and a cached base text size. Most getters
 * delegate to AppSettings for preferences, configuration values, the stylesheet and the colour
 * set, and several alias getters return the same object. User preferences are read ahead of
 * built-in defaults. Stylesheet colour names are turned into colours through the colour set in a
 * given theme. Call clear before the definition is read again, because it empties the
 * configuration values, panes and tabs.
 */
package app.settings;

import java.util.ArrayList;

import model.DownloadMode;
import model.SearchGroup;
import model.SearchTerm;
import signin.SignInProviderList;

import annotation.AnnotationSource;
import app.index.IndexSet;
import app.fonts.FontSettings;
import app.markers.Index;
import app.verses.VerseIndex;
import app.playback.RepeatMode;
import app.render.LayoutMode;
import app.settings2.AppContext;
import app.settings2.AppSettings;
import core.AppConfig;
import core.ImageEntries;
import css.CssRule;
import text.TextOptions;
import config.AnalyticsSettings;
import util.StringUtils;

/**
 * The reader app's settings: the app definition's settings, with its configuration values
 * (getAppConfig) and program type (getAppContext), as used by the reader and its default tables.
 */
public class ReaderConfig extends AppSettings {

	/**
	 * Final and handed out by reference, so clear refills this same list and existing holders see
	 * the reset.
	 */
	private final PaneConfigList paneConfigs = new PaneConfigList();
	private final TabList tabs = new TabList();
	private final Index index = new Index();
	private final AppConfig epubConfig = new AppConfig();
	private final AnnotationSource syncSource = new AnnotationSource();
	private final IndexSet booksSettings = new IndexSet();
	/**
	 * Raw text of the input-buttons feature, parsed again on every call to getSearchButtonGroups.
	 */
	private String inputButtons;
	private final SignInProviderList signInProviders = new SignInProviderList();
	private final VerseIndex verseIndex = new VerseIndex();

	/**
	 * The context chooses the defaults that getBookDefaults builds and decides whether isStudyMode
	 * is true.
	 */
	public ReaderConfig(AppContext appContext) {
		setAppContext(appContext);
	}

	/**
	 * Empties the configuration values and the tabs and puts back the default pane configurations,
	 * ready for the app definition to be read again.
	 */
	public void clear() {
		getAppConfig().clear();
		paneConfigs.clear();
		// Copies in whatever a new PaneConfigList starts with, keeping the same list object. Other
		// fields, such as index, epubConfig and baseSize, are not reset here.
		paneConfigs.addAll(new PaneConfigList());
		tabs.clear();
	}

	public PaneConfigList getPaneConfigs() {
		return paneConfigs;
	}

	public LayoutMode getLayout() {
		return paneConfigs.getLayout();
	}

	public void setLayout(LayoutMode layout) {
		paneConfigs.setLayout(layout);
	}

	public TabList getTabs() {
		return tabs;
	}

	/**
	 * Stores the mode under "repeat-mode" in the user's preferences.
	 */
	public void setRepeatMode(RepeatMode repeatMode) {
		// Stores the mode's id, so the stored value must be read back as an id and not as a
		// constant name.
		getPreferences().putString("repeat-mode", repeatMode.getId());
	}

	/**
	 * The rules of the SFM markers by marker name.
	 */
	public Index getIndex() {
		return index;
	}

	/**
	 * True for a Reading App Builder app, whose books offer Read and Listen buttons (inferred: the
	 * first commit only shows that those button texts are then needed).
	 */
	public boolean isStudyMode() {
		return getAppContext() == AppContext.RAB;
	}

	/**
	 * The characters offered as buttons for search input (main feature input-buttons).
	 */
	public void setInputButtons(String inputButtons) {
		this.inputButtons = inputButtons;
	}

	/**
	 * The search input buttons: one row per line of the input-buttons value, one button per
	 * space-separated item, showing and entering the item; null when the app has none.
	 */
	public ArrayList<SearchGroup> getSearchButtonGroups() {
		// Blank or whitespace-only text gives null, not an empty list, so callers must check for
		// null.
		if (inputButtons == null || inputButtons.trim().isEmpty()) {
			return null;
		}
		ArrayList<SearchGroup> groups = new ArrayList<>();
		// \R matches any line break, including CRLF, so each line of the value becomes one row.
		for (String line : inputButtons.split("\\R")) {
			SearchGroup group = new SearchGroup();
			// Trimming first prevents an empty leading item. An empty line still splits into one
			// empty string, which the check below drops.
			for (String item : line.trim().split("\\s+")) {
				if (!item.isEmpty()) {
					group.getSearchTerms().add(new SearchTerm(item, item));
				}
			}
			// Rows with no items are skipped, so "a b\n\nc" gives two groups: [a, b] and [c].
			if (!group.getSearchTerms().isEmpty()) {
				groups.add(group);
			}
		}
		return groups;
	}

	public SignInProviderList getSignInProviders() {
		return signInProviders;
	}

	/**
	 * The settings of features of type "epub".
	 */
	public AppConfig getEpubConfig() {
		return epubConfig;
	}

	/**
	 * The find/replace changes of type "sync".
	 */
	public AnnotationSource getSyncSource() {
		return syncSource;
	}

	/**
	 * True when the app has text (main feature has-text), as opposed to audio or pictures only.
	 */
	public boolean hasText() {
		return isEnabled("has-text");
	}

	public boolean hasBorderImage() {
		return !getBorderImages().isEmpty();
	}

	/**
	 * True when the app has illustrations for the text (images type="illustration").
	 */
	public boolean hasImages() {
		for (ImageEntries images : getImageSets()) {
			// Only a non-empty illustration set counts, so an empty set that is declared still
			// gives false.
			if (images.getType().equals("illustration") && !images.isEmpty()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The starting settings of a new book collection: the book collection defaults of the program
	 * type (DefaultSettings reference table), as new entries.
	 */
	public AppConfig getBookDefaults() {
		AppConfig defaults = new AppConfig();
		// Built fresh on each call, so callers can change the result without affecting later
		// calls.
		DefaultSettings.applyReferenceDefaults(getAppContext(), defaults);
		return defaults;
	}

	/**
	 * The colours of type "books" (colors type="books").
	 */
	public IndexSet getBooksSettings() {
		return booksSettings;
	}

	/**
	 * A value of -1 means not yet computed. Once getBaseSize fills it, later changes to the
	 * text-size preference are not seen until setBaseSize stores a negative value.
	 */
	private int baseSize = -1;
	private final ExportConfig export = new ExportConfig();

	/**
	 * The size at which a page's body gets no line height of its own: the base size, so only a
	 * book whose text is scaled gets one.
	 */
	public int getIndent() {
		// Returns the same number as getBaseSize, so the first call here also fixes the cached
		// size.
		return getBaseSize();
	}

	/**
	 * The folder of the pictures, relative to the page.
	 */
	public String getImageDirectory() {
		return "images";
	}

	/**
	 * Books without a font of their own are not given the app's default font.
	 */
	public boolean useDefaultFontFallback() {
		return false;
	}

	/**
	 * The illustrations (image set of type "illustration").
	 */
	public ImageEntries getImages() {
		for (ImageEntries images : getImageSets()) {
			if (images.getType().equals("illustration")) {
				return images;
			}
		}
		// With no illustration set, a new empty set is returned on each call and is not added to
		// the image sets.
		return new ImageEntries("illustration");
	}

	public boolean isDarkTheme() {
		return "Dark".equalsIgnoreCase(getTheme());
	}

	public ExportConfig getExport() {
		return export;
	}

	/**
	 * Where chapter numbers go (chapter-number-format).
	 */
	public Locator getChapterNumberFormat() {
		return Locator.fromString(getAppConfig().getString("chapter-number-format"));
	}

	/**
	 * The text size of the pages, in pixels, until set: the size the user chose, else 16 (the
	 * web view's own, which the definition's body size of 100% stands for).
	 */
	public int getBaseSize() {
		if (baseSize < 0) {
			// Example: with text-size 20 the cache becomes 20. With no choice, getFontSize gives 0
			// and the cache becomes 16, and a negative preference also gives 16.
			baseSize = getFontSize() > 0 ? getFontSize() : 16;
		}
		return baseSize;
	}

	public void setBaseSize(int size) {
		// Any negative size makes the next getBaseSize recompute it from the preference.
		baseSize = size;
	}

	/**
	 * The family of the app's default font; null when the definition names no fonts.
	 */
	public String getFontFamily() {
		FontSettings font = getFonts().getDefault();
		// No default font gives null, which getDefaultStyle takes to mean no font-family.
		return font != null ? font.getFamily() : null;
	}

	/**
	 * The text size the user chose, in pixels (preference text-size); 0 when none is chosen.
	 */
	public int getFontSize() {
		return getPreferences().getInt("text-size", 0);
	}

	/**
	 * The defaults of a page, written before the style sheet's rules: the body in the app's font.
	 */
	public CssRule getDefaultStyle() {
		CssRule rule = new CssRule("body");
		String family = getFontFamily();
		if (family != null) {
			// The property is added only when a family is known, so the rule may carry no
			// properties at all.
			rule.addProperty("font-family", family);
		}
		return rule;
	}

	public boolean isNightMode() {
		// Unlike isDarkTheme, this test is case-sensitive, so a theme named "dark" passes
		// isDarkTheme but not this test.
		return "Dark".equals(getTheme());
	}

	/**
	 * The user's audio download mode (setting audio-auto-download); ALWAYS_PROMPT until the user
	 * picks another.
	 */
	public DownloadMode getDownloadMode() {
		// The stored value is matched exactly against each mode's value, and an unknown stored
		// value also falls back to ALWAYS_PROMPT.
		String value = getPreferences().getString("audio-auto-download", DownloadMode.ALWAYS_PROMPT.getValue());
		for (DownloadMode mode : DownloadMode.values()) {
			if (mode.getValue().equals(value)) {
				return mode;
			}
		}
		return DownloadMode.ALWAYS_PROMPT;
	}

	public void setDownloadMode(DownloadMode mode) {
		getPreferences().putString("audio-auto-download", mode.getValue());
	}

	/**
	 * The page background colour of the app (the "ui.background" rule), a colour name of the
	 * colour set given in the current theme; white when the style sheet sets none.
	 */
	public String getBackgroundColor() {
		String value = getStyleValue("ui.background", "background-color");
		String color = value != null ? getColorSet().lookup(value, getTheme()) : null;
		// Order of preference: the colour that the value names in the current theme, then the raw
		// value itself when lookup gives null, then white when the stylesheet sets nothing.
		return color != null ? color : value != null ? value : "#FFFFFF";
	}

	public int getBodyFontSize() {
		return getFontSize();
	}

	/**
	 * The app style sheet.
	 */
	public TextOptions getStyles() {
		return getTextOptions();
	}

	public IndexSet getIndexSet() {
		return getColorSet();
	}

	/**
	 * The colour theme that the style sheet's colour names are read in.
	 */
	public String getDefaultText() {
		return getTheme();
	}

	public int getInt(String key, int defaultValue) {
		return getPreferences().getInt(key, defaultValue);
	}

	public String getColorProperty(String selector, String property) {
		return getStyleValue(selector, property);
	}

	public String getSizeProperty(String selector, String property) {
		return getStyleValue(selector, property);
	}

	/**
	 * The whole number at the start of a style value, "2px" gives 2; 0 when it has none.
	 */
	public int getIntProperty(String selector, String property) {
		return StringUtils.toInt(getStyleValue(selector, property));
	}

	public AnalyticsSettings getAnalyticsSettings() {
		return getAnalytics();
	}

	/**
	 * The rules of the app stylesheet.
	 */
	public TextOptions getCssRules() {
		return getTextOptions();
	}

	/**
	 * A style value as a colour of the theme when it names one of the colour set.
	 */
	public String getThemedStyleValue(String selector, String property, String theme) {
		String value = getStyleValue(selector, property);
		// Resolves colours the same way as getBackgroundColor, but in the caller's theme and with
		// no white fallback, so an unset property returns null.
		String color = value != null ? getColorSet().lookup(value, theme) : null;
		return color != null ? color : value;
	}

	/**
	 * The settings of each pane layout.
	 */
	public PaneConfigList getLayoutSettings() {
		return getPaneConfigs();
	}

	public PaneConfigList getLayouts() {
		return getPaneConfigs();
	}

	/**
	 * The index of the books' verses that page verse look-ups go by.
	 */
	public VerseIndex getVerseIndex() {
		return verseIndex;
	}

	/**
	 * The direction the pages are laid out in (preference layout-direction): 0 left to right,
	 * 1 right to left.
	 */
	public int getPageLayout() {
		// Read fresh from preferences on every call, unlike the cached base size.
		return getPreferences().getInt("layout-direction", 0);
	}
}
