/*
 * Holds everything read from an app definition, plus the user's preferences. Most parts are final
 * objects created up front, which callers fill in place through the getters. Derived answers
 * combine these parts: the interface language comes from the declared languages, filtered by use
 * and the user's choice; the theme comes from the colour themes; style values come from stylesheet
 * rules; and the layout direction comes from preferences ahead of configuration values. The colour
 * set is the only part that can be replaced, and share wraps the same deep-link object that
 * getDeepLinking returns.
 */
package app.settings2;

import app.common.TranslationKeys;
import app.common.ContentSourceList;

import config.AnalyticsSettings;
import config.LayoutDirection;
import config.FirebaseSupport;
import config.UserAccounts;
import config.UserPreferences;
import config.WebViewSettings;

import core.AppConfig;

import language.InterfaceLanguageList;

import linking.DeepLinkSupport;

import annotation.AnnotationSource;

import app.common.PageBackground;
import app.fonts.FontList;
import app.index.IndexFieldList;
import app.index.IndexSet;
import app.language.Language;
import t8.LanguageUse;
import app.share.ShareConfig;

import c8.BorderImageList;
import c8.ExpiryConfig;
import c8.ImageSetList;
import c8.LanguageList;
import c8.SecurityScope;
import c8.TranslationStore;

import g8.KeyboardList;
import g8.LexicalModelList;

import h8.Menu;

import t8.TextSettings;

import text.TextOptions;

import css.CssRule;

import app.index.IndexField;
import app.model.PageCache;

import model.AudioPathSetting;
import model.FolderOptions;

/**
 * The settings of an app definition: what the project XML declares (program type, configuration
 * values, media sources, languages, services) plus the user's chosen preferences.
 */
public class AppSettings
{
	/**
	 * Stays SAB until setAppContext is called, which the ReaderConfig constructor does.
	 */
	private AppContext appContext = AppContext.SAB;
	private final AppConfig appConfig = new AppConfig();
	/**
	 * The user's choices, which are read ahead of the definition's configuration values where both
	 * exist, as in getDirectionSource.
	 */
	private final UserPreferences preferences = new UserPreferences();
	private final AnalyticsSettings analytics = new AnalyticsSettings();
	private final FirebaseSupport firebase = new FirebaseSupport();
	private final WebViewSettings webView = new WebViewSettings();
	private final DeepLinkSupport deepLinking = new DeepLinkSupport();
	private final UserAccounts userAccounts = new UserAccounts();
	private final ContentSourceList media = new ContentSourceList();
	/**
	 * A reused list that getInterfaceLanguages rebuilds on every call, so an iteration over it
	 * must not span such a call.
	 */
	private final InterfaceLanguageList interfaceLanguages = new InterfaceLanguageList();
	private final FolderOptions folderOptions = new FolderOptions();
	private final AudioPathSetting audioPathSetting = new AudioPathSetting();
	/**
	 * Video paths use the same setting type as audio paths, but a separate instance.
	 */
	private final AudioPathSetting videoPathSetting = new AudioPathSetting();
	private final PageCache pageCache = new PageCache();

	public AppContext getAppContext()
	{
		return appContext;
	}

	public void setAppContext(AppContext value)
	{
		this.appContext = value;
	}

	public AppConfig getAppConfig()
	{
		return appConfig;
	}

	public UserPreferences getPreferences()
	{
		return preferences;
	}

	public AnalyticsSettings getAnalytics()
	{
		return analytics;
	}

	public FirebaseSupport getFirebase()
	{
		return firebase;
	}

	public WebViewSettings getWebView()
	{
		return webView;
	}

	public DeepLinkSupport getDeepLinking()
	{
		return deepLinking;
	}

	public UserAccounts getUserAccounts()
	{
		return userAccounts;
	}

	/**
	 * The app's media (audio) sources.
	 */
	public ContentSourceList getMedia()
	{
		return media;
	}

	public InterfaceLanguageList getInterfaceLanguages()
	{
		// Cleared and refilled from languages on every call, so the same list object always
		// reflects the languages as they are now.
		interfaceLanguages.clear();
		for (Language language : languages)
		{
			// Keeps only languages whose uses include INTERFACE, in their declared order.
			if (language.getUses().contains(LanguageUse.INTERFACE))
				interfaceLanguages.add(language);
		}
		return interfaceLanguages;
	}

	/**
	 * The interface language in use: the one chosen in the settings (interface-language), else the
	 * first interface language (null when there are none).
	 */
	public Language getCurrentLanguage()
	{
		Language chosen = languages.findByCode(preferences.getString("interface-language", null));
		// The chosen language must also be an interface language, so a stored code for a language
		// without the INTERFACE use is ignored.
		if (chosen != null && getInterfaceLanguages().contains(chosen))
			return chosen;
		// getInterfaceLanguages rebuilds the list before index 0 is read, so the result is the
		// first declared interface language.
		return getInterfaceLanguages().isEmpty() ? null : interfaceLanguages.get(0);
	}

	/**
	 * The Keyman keyboard is used when the definition names keyboards.
	 */
	public boolean isKeymanEnabled()
	{
		// Any declared keyboard turns this on.
		return !keyboards.isEmpty();
	}

	public FolderOptions getFolderOptions()
	{
		return folderOptions;
	}

	public AudioPathSetting getAudioPathSetting()
	{
		return audioPathSetting;
	}

	public AudioPathSetting getVideoPathSetting()
	{
		return videoPathSetting;
	}

	// The parts of the app definition read by ProjectXmlHandler

	private IndexSet colorSet = new IndexSet();
	private final IndexFieldList colorThemes = new IndexFieldList();
	private String colorSchemeName;
	private final TextOptions textOptions = new TextOptions();
	private final TranslationStore translations = new TranslationStore();
	private final TranslationKeys translationKeys = new TranslationKeys();
	private final SecurityScope security = new SecurityScope();
	private final LanguageList languages = new LanguageList();
	private final BorderImageList borderImages = new BorderImageList();
	/**
	 * Built with the same deepLinking object that getDeepLinking returns, so switching deep links
	 * through share shows there too. Field initialisers run in the order they appear in the class,
	 * so deepLinking must be declared above this line.
	 */
	private final ShareConfig share = new ShareConfig(deepLinking);
	private final PageBackground background = new PageBackground();
	private final ExpiryConfig expiry = new ExpiryConfig();
	private final FontList fonts = new FontList();
	private final ImageSetList imageSets = new ImageSetList();
	private final KeyboardList keyboards = new KeyboardList();
	private final LexicalModelList lexicalModels = new LexicalModelList();
	private final Menu topMenu = new Menu();
	private final Menu bottomMenu = new Menu();
	private final AppConfig rawOptions = new AppConfig();
	private final AnnotationSource changes = new AnnotationSource();

	/**
	 * Sets a main feature (features type="main") in the app config.
	 */
	public void setFeature(String key, String value)
	{
		// Writes into appConfig, the same object that getAppConfig returns and that isEnabled
		// reads.
		appConfig.setValue(key, value);
	}

	public IndexSet getColorSet()
	{
		return colorSet;
	}

	public void setColorSet(IndexSet value)
	{
		// Replaces the whole set, so callers still holding the old reference keep the old set.
		this.colorSet = value;
	}

	public IndexFieldList getColorThemes()
	{
		return colorThemes;
	}

	public void setColorSchemeName(String value)
	{
		this.colorSchemeName = value;
	}

	public TextOptions getTextOptions()
	{
		return textOptions;
	}

	public TranslationStore getTranslations()
	{
		return translations;
	}

	/**
	 * The interface translation keys the app registers as used.
	 */
	public TranslationKeys getTranslationKeys()
	{
		return translationKeys;
	}

	public SecurityScope getSecurity()
	{
		return security;
	}

	public LanguageList getLanguages()
	{
		return languages;
	}

	/**
	 * Adds a language of the given code at the end of the languages.
	 */
	public void addLanguage(String code)
	{
		// Always appends, even when a language with that code is already present.
		languages.add(new Language(code));
	}

	public BorderImageList getBorderImages()
	{
		return borderImages;
	}

	public ShareConfig getShare()
	{
		return share;
	}

	public PageBackground getBackground()
	{
		return background;
	}

	public ExpiryConfig getExpiry()
	{
		return expiry;
	}

	public FontList getFonts()
	{
		return fonts;
	}

	public ImageSetList getImageSets()
	{
		return imageSets;
	}

	public KeyboardList getKeyboards()
	{
		return keyboards;
	}

	public LexicalModelList getLexicalModels()
	{
		return lexicalModels;
	}

	public Menu getTopMenu()
	{
		return topMenu;
	}

	public Menu getBottomMenu()
	{
		return bottomMenu;
	}

	/**
	 * App-level traits that no other setting takes, by name.
	 */
	public AppConfig getRawOptions()
	{
		return rawOptions;
	}

	public AnnotationSource getChanges()
	{
		return changes;
	}

	/**
	 * Values the screens keep for the session, such as the id of the latest file search
	 * ("file-to-find") and whether audio needs downloading ("audio-download-needed").
	 */
	public PageCache getPageCache()
	{
		return pageCache;
	}

	/**
	 * A session flag kept in memory, not in preferences, so it starts false for each new settings
	 * object.
	 */
	private boolean expiryMessageShown = false;

	/**
	 * The text settings of the interface: the interface language in use, as declared among the
	 * app's languages (a left-to-right language of that code when it is not declared there).
	 */
	public TextSettings getTextSettings()
	{
		Language current = getCurrentLanguage();
		// With no interface language, a new Language with an empty code is used, so the settings
		// are never built from null.
		return new TextSettings(current != null ? current : new Language(""));
	}

	/**
	 * Where the layout direction comes from: the user's choice (app-layout-direction), else the
	 * app's; null when neither is a known value.
	 */
	public LayoutDirection getDirectionSource()
	{
		// The configuration value is passed as the fallback of the preference lookup, and
		// fromValue gives null for anything unknown.
		return LayoutDirection.fromValue(preferences.getString("app-layout-direction",
				appConfig.getString("app-layout-direction")));
	}

	/**
	 * False: the app definition has no ads setting and ads are an outside service.
	 */
	public boolean isAdsEnabled()
	{
		return false;
	}

	/**
	 * True once the expiry message has been shown in this session.
	 */
	public boolean isExpiryMessageShown()
	{
		return expiryMessageShown;
	}

	public void setExpiryMessageShown(boolean value)
	{
		this.expiryMessageShown = value;
	}

	/**
	 * The value of a property of an app stylesheet rule, such as "direction" of "body"; null when
	 * the rule or the property is missing.
	 */
	public String getStyleValue(String name, String property)
	{
		// Looks up the rule by selector name in the app stylesheet on every call.
		CssRule rule = getTextOptions().findRule(name);
		return rule != null ? rule.getProperty(property) : null;
	}

	/**
	 * The name of the colour theme in use: the default colour theme of the app, else the base one
	 * ("Normal").
	 */
	public String getTheme()
	{
		for (IndexField theme : colorThemes)
		{
			// The first theme flagged as default wins, so the order of colorThemes decides between
			// several.
			if (theme.isDefault())
				return theme.getCode();
		}
		return IndexField.NAME.getCode();
	}

	/**
	 * True when the configuration value of the key is "true".
	 */
	public boolean isEnabled(String key) {
		return getAppConfig().getBoolean(key);
	}
}
