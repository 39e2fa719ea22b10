/*
 * Holds the definition of one app as an abstract base: build and output values that a reader sets
 * through plain setters, collections created with the object or on first use, and helpers that
 * derive APK file names, a users path and placeholder-expanded display text. Subclasses supply the
 * settings context through getContext, the notification reasons, and populateSettings, which the
 * settings screen calls once when it is first built. Each protected add...Setting helper appends
 * one item to that screen, but only when the matching user option and the context allow it. Event
 * dispatch hands one event to each registered handler in list order. The constructor sets
 * defaults, and later setter calls replace them.
 */
package app.settings2;

import media.AccessMethod;
import config.AnalyticsSettings;
import config.AppInfo;
import config.AppMetadata;
import config.AppOptions;
import model.DownloadMode;
import config.EventArgs;
import config.EventHandler;
import config.EventResult;
import config.EventSource;
import config.FileStore;
import config.FirebaseSupport;
import config.HandlerList;
import config.InstallMode;
import config.LayoutDirection;
import core.LabelSource;
import media.ContentSource;
import app.common.AudioFileSet;
import app.common.ChapterFilter;
import config.MediaType;
import config.PropertyStore;
import config.StorageLocation;
import core.AppConfig;

import c8.AboutInfo;
import c8.InfoMode;
import c8.OptionSet;
import c8.PwaSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.language.Language;

import linking.DeepLinkSupport;

import app.video.VideoList;

import app.preferences.SettingItem;
import app.preferences.SettingType;
import app.preferences.SettingsSink;

import app.util.FeatureList;
import app.util.FeatureListBuilder;
import util.StringUtils;
import util.Translator;

public abstract class AppHost
{
	/**
	 * Both translation helpers delegate to the shared Translator singleton; translateFormat passes
	 * its arguments through to fill the placeholders of the format id.
	 */
	protected static String translate(String id)
	{
		return Translator.INSTANCE.translate(id);
	}

	protected static String translateFormat(String id, Object ... args)
	{
		return Translator.INSTANCE.format(id, args);
	}
	
	private String protocolVersion;
	
	/**
	 * Maps the two ARM ABI names to short suffixes, so armeabi-v7a becomes arm and arm64-v8a
	 * becomes arm64; any other ABI, such as x86, is returned unchanged. Only buildApkName uses it.
	 */
	private String toNativeAbi(String abi)
	{
		if (abi.equals("armeabi-v7a"))
			return "arm";
		if (abi.equals("arm64-v8a"))
			return "arm64";
		return abi;
	}
	
	public static String getIllustrationsDir()
	{
		return "illustrations";
	}

	public String getProgramVersion()
	{
		return this.programVersion;
	}

	public void setAutoStart(boolean value)
	{
		this.autoStart = value;
	}
	
	/**
	 * Created on the first call and kept afterwards, so every caller shares and changes the same
	 * options object.
	 */
	public AppOptions getOptions()
	{
		if (options == null)
			options = new AppOptions();
		
		return options;
	}

	/**
	 * Calls each handler in the list's order and returns the result of the last one called; with
	 * no handlers the result is CONTINUE.
	 */
	public EventResult dispatchEvent(EventSource sender, EventArgs e)
	{
		EventResult result = EventResult.CONTINUE;
		Iterator iterator = this.handlers.iterator();
		while (iterator.hasNext())
		{
			result = ((EventHandler) iterator.next()).handleEvent(sender, e);
		}
		return result;
	}

	public AppMetadata getMetadata()
	{
		return this.metadata;
	}

	/**
	 * Collects minimum SDK requirements: a baseline entry of 21 with an empty name, any features
	 * the analytics settings supply, and one named entry for each enabled optional component,
	 * together with the SDK level that component needs. The returned list is whatever
	 * FeatureListBuilder.build makes of these entries.
	 */
	public FeatureList buildFeatureList()
	{
		FeatureListBuilder featureSet = new FeatureListBuilder();
		featureSet.addFeature(21, "");
		FeatureList testFeatures = getContext().getAnalytics().getFeature();
		if (testFeatures != null)
			featureSet.add(testFeatures);

		if (getContext().getFirebase().isEnabled())
			featureSet.addFeature(FirebaseSupport.MIN_SDK, "Firebase");
		if (getContext().getWebView().getGecko().isEnabled())
			featureSet.addFeature(16, "GeckoView");

		if (isKeymanEnabled())
			featureSet.addFeature(16, "Keyman");

		if (getContext().getDeepLinking().isEnabled())
			featureSet.addFeature(DeepLinkSupport.MIN_SDK, "Branch Deep Linking");

		return featureSet.build();
	}

	public PropertyStore getPropertyStore()
	{
		return propertyStore;
	}

	public FileStore getFileStore()
	{
		return fileStore;
	}

	public String getApkName()
	{
		return buildApkName("");
	}

	/**
	 * Builds the name in up to four steps: it starts from the configured APK file name or, if that
	 * is empty, from a name made by buildFileName; it then inserts the version and then the short
	 * ABI, each before the extension; finally it makes sure the name ends in .apk. For example, a
	 * stored name of reader.apk with version 2.1 and abi arm64-v8a becomes reader-2.1.apk and then
	 * reader-2.1-arm64.apk.
	 */
	public String buildApkName(String abi)
	{
		String result = getApkFileName();
		if (StringUtils.isEmpty(result))
			result = buildFileName("apk");
		if (isVersionInFileName())
			result = StringUtils.removeExtension(result) + "-" + getVersionName() + ".apk";
		if (StringUtils.isNotEmpty(abi))
			result = StringUtils.removeExtension(result) + "-" + toNativeAbi(abi) + ".apk";
		// Covers a configured name that was given without .apk. The comparison ignores case, so a
		// name ending in .APK keeps its extension and gets no second one.
		if (!StringUtils.getExtension(result).equalsIgnoreCase("apk"))
			result = result + ".apk";
		return result;
	}

	/**
	 * Built only on first access, through the subclass's populateSettings. Later changes to the
	 * options do not rebuild it, so hasSettingsItems reflects the state at the time of that first
	 * build.
	 */
	public SettingsSink getSettingsScreen()
	{
		if (this.settingsScreen == null)
		{
			this.settingsScreen = new SettingsSink();
			populateSettings(this.settingsScreen);
		}
		return this.settingsScreen;
	}

	/**
	 * Only the TOP_LEVEL location gives /users/. Every other location nests users under the
	 * project, with dots in the project name turned into hyphens, so project a.b.c gives
	 * /apps/a-b-c/users/.
	 */
	public String getUsersPath()
	{
		String section = "/users/";
		switch (getContext().getUserAccounts().getUsersLocation())
		{
			case TOP_LEVEL:
				break;
			default:
				section = "/apps/" + getProjectName().replace('.', '-') + "/users/";
				break;
		}
		return section;
	}

	/**
	 * Supplies the value for one %name% placeholder. Unknown names give an empty string, so
	 * expandPlaceholders removes them from the text. Because the method is protected, subclasses
	 * can override it to add names.
	 */
	protected String expandPlaceholder(String name)
	{
		String result = "";
		switch (name)
		{
			case "app-name":
				result = getAppName();
				break;
			case "version-name":
				result = getVersionName();
				break;
			case "program-version":
				result = this.getProgramVersion();
				break;
			case "program-type":
				result = getContext().getAppContext().getName();
				break;
		}
		return result;
	}

	public String getVersionName()
	{
		return this.versionName;
	}

	public VideoList getItems()
	{
		return items;
	}

	protected boolean canShareUsageData()
	{
		return getContext().getAnalytics().isAvailable();
	}
	
	/**
	 * Returns false while no features list exists yet; getFeatures creates that list on first
	 * call.
	 */
	public boolean hasFeature(String featureName)
	{
		return features != null && features.contains(featureName);
	}

	public boolean hasProjectName()
	{
		return StringUtils.isNotEmpty(projectName);
	}

	public boolean hasSettingsItems()
	{
		return !this.getSettingsScreen().isEmpty();
	}

	/**
	 * items is final and created with the object, so this check never meets null.
	 */
	public boolean hasItems()
	{
		return !items.isEmpty();
	}

	public boolean isFullscreenEnabled()
	{
		return this.fullscreenEnabled;
	}

	public boolean isAudioAvailable(ContentSource mediaSource)
	{
		return usesStreamAccess(mediaSource, MediaType.AUDIO);
	}

	public boolean shouldShowBorder()
	{
		return getContext().getPreferences().getBoolean("show-border");
	}

	public boolean isEnabled()
	{
		return enabled;
	}
	
	public boolean isKeymanEnabled()
	{
		return getContext().isKeymanEnabled();
	}

	/**
	 * Adds a four-choice list only when the user options enable it. The entries are translation
	 * ids and the entry values are the matching LayoutDirection values, kept in the same order so
	 * that position i of one array pairs with position i of the other.
	 */
	protected void addLayoutDirectionSetting(SettingsSink settings, AppConfig userOptions)
	{
		if (userOptions.getBoolean("settings-app-layout-direction"))
		{
			SettingItem item = settings.addItem(SettingType.LIST);
			item.setCategory("Settings_Category_Interface");
			item.setTitle("Settings_Layout_Direction");
			item.setKey("app-layout-direction");
			item.setDefaultValue(userOptions.getString("app-layout-direction"));
			item.setEntries(new String[]{
				"Settings_Layout_Direction_LTR",
				"Settings_Layout_Direction_RTL",
				"Settings_Layout_Direction_Interface_Language",
				"Settings_Layout_Direction_Text"
			});
			item.setEntryValues(new String[]{
				LayoutDirection.LEFT_TO_RIGHT.getValue(),
				LayoutDirection.RIGHT_TO_LEFT.getValue(),
				LayoutDirection.FROM_INTERFACE_LANGUAGE.getValue(),
				LayoutDirection.FROM_TEXT.getValue()
			});
		}
	}

	/**
	 * Only download and FCBH sources can stream. When a source offers both stream and download,
	 * the user's preference for this media type decides, and an unset preference counts as
	 * download; when a source offers stream alone, the result is true; in every other case it is
	 * false. For example, an audio source with both methods and no stored audio-access-method
	 * preference gives false.
	 */
	public boolean usesStreamAccess(ContentSource mediaSource, MediaType mediaType)
	{
		boolean result = false;

		if (mediaSource != null && (mediaSource.getSourceType() == ChapterFilter.DOWNLOAD || mediaSource.getSourceType() == ChapterFilter.FCBH))
		{
			Set<AccessMethod> accessMethods = mediaSource.getAccessMethods();
			if (accessMethods.contains(AccessMethod.STREAM) && accessMethods.contains(AccessMethod.DOWNLOAD))
			{
				// Video reads the video-access-method preference, and every other media type reads
				// audio-access-method.
				AccessMethod accessMethod = AccessMethod.fromValue(getContext().getPreferences().getString(
					mediaType == MediaType.VIDEO ? "video-access-method" : "audio-access-method", AccessMethod.DOWNLOAD.getValue()));
				result = accessMethod == AccessMethod.STREAM;
			}
			else if (accessMethods.contains(AccessMethod.STREAM))
				result = true;
		}

		return result;
	}

	/**
	 * Shown only when the user options enable it and the media context offers a choice of access
	 * method. Its key is the same preference that usesStreamAccess reads for audio.
	 */
	protected void addAudioAccessSetting(SettingsSink settings, AppConfig userOptions)
	{
		if (userOptions.getBoolean("settings-audio-access-method") && getContext().getMedia().hasAccessMethodChoice())
		{
			SettingItem item = settings.addItem(SettingType.LIST);
			item.setCategory("Settings_Category_Audio");
			item.setTitle("Settings_Audio_Access_Method");
			item.setKey("audio-access-method");
			item.setDefaultValue(userOptions.getString("audio-access-method"));
			item.setEntries(new String[]{
				"Settings_Audio_Access_Method_Stream",
				"Settings_Audio_Access_Method_Download"
			});
			item.setEntryValues(new String[]{ AccessMethod.STREAM.getValue(), AccessMethod.DOWNLOAD.getValue() });
		}
	}

	public boolean isVersionInFileName()
	{
		return versionInFileName;
	}

	/**
	 * The default is always-prompt rather than a value taken from the user options; the three
	 * entry values pair with the three entry ids by position.
	 */
	protected void addAudioDownloadSetting(SettingsSink settings, AppConfig userOptions)
	{
		if (userOptions.getBoolean("settings-audio-download-mode") && getContext().getMedia().hasDownloadModeChoice())
		{
			SettingItem item = settings.addItem(SettingType.LIST);
			item.setCategory("Settings_Category_Audio");
			item.setTitle("Settings_Audio_Download_Mode");
			item.setKey("audio-auto-download");
			item.setDefaultValue(DownloadMode.ALWAYS_PROMPT.getValue());
			item.setEntries(new String[]{
				"Settings_Audio_Download_Prompt",
				"Settings_Audio_Download_Automatic",
				"Settings_Audio_Download_Automatic_Wifi"
			});
			item.setEntryValues(new String[]{
				DownloadMode.ALWAYS_PROMPT.getValue(), DownloadMode.AUTOMATIC.getValue(), DownloadMode.AUTOMATIC_IF_WIFI.getValue()
			});
		}
	}

	public abstract AppSettings getContext();

	public boolean hasNotificationReasons()
	{
		return !getNotificationReasons().isEmpty();
	}

	/**
	 * The arrays are sized for every interface language but filled only with the enabled ones,
	 * then trimmed to the number filled, so five languages of which three are enabled give an item
	 * with three entries. Whether the setting appears depends on the total count, disabled
	 * languages included, being above one.
	 */
	protected void addInterfaceLanguageSetting(SettingsSink settings, AppConfig userOptions)
	{
		int languageCount = getContext().getInterfaceLanguages().getCount();
		if (userOptions.getBoolean("settings-interface-language") && languageCount > 1)
		{
			SettingItem item = settings.addItem(SettingType.LIST);
			item.setCategory("Settings_Category_Interface");
			item.setTitle("Settings_Interface_Language");
			item.setKey("interface-language");
			item.setDefaultValue(getContext().getCurrentLanguage().getCode());

			String[] languageEntries = new String[languageCount];
			String[] languageEntryValues = new String[languageCount];
			int i = 0;
			Iterator iterator = getContext().getInterfaceLanguages().iterator();
			while (iterator.hasNext())
			{
				Language language = (Language) iterator.next();
				if (language.isEnabled())
				{
					languageEntries[i] = "Language_" + language.getCode();
					languageEntryValues[i] = language.getCode();
					i++;
				}
			}
			item.setEntries(Arrays.copyOf(languageEntries, i));
			item.setEntryValues(Arrays.copyOf(languageEntryValues, i));
		}
	}

	protected String formatTemplate(String template)
	{
		return expandPlaceholders(template);
	}

	protected void addKeepScreenOnSetting(SettingsSink settings, AppConfig userOptions)
	{
		if (userOptions.getBoolean("settings-keep-screen-on"))
		{
			SettingItem item = settings.addItem(SettingType.CHECKBOX);
			item.setCategory("Settings_Category_Interface");
			item.setTitle("Settings_Keep_Screen_On");
			item.setKey("keep-screen-on");
			item.setDefaultChecked(false);
		}
	}

	/**
	 * Replaces each %name% with expandPlaceholder(name). The reluctant match turns %app-name%
	 * %version-name% into two separate replacements rather than one long one. Each replacement is
	 * quoted, so a $ or backslash in a value is inserted literally instead of being read as a
	 * group reference. Text between matches and after the last match is copied unchanged, and a
	 * lone % without a closing % stays in the output.
	 */
	public String expandPlaceholders(String template)
	{
		Pattern regex = Pattern.compile("%(.+?)%");
		Matcher matcher = regex.matcher(template);
		StringBuffer sb = new StringBuffer(template.length());
		while (matcher.find())
		{
			String replacement = expandPlaceholder(matcher.group(1));
			matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
		}
		matcher.appendTail(sb);

		return sb.toString();
	}

	/**
	 * Here appInfo is the analytics settings, and its current share flag becomes the checkbox
	 * default.
	 */
	protected void addShareUsageSetting(SettingsSink settings, AppConfig userOptions)
	{
		AnalyticsSettings appInfo = getContext().getAnalytics();
		if (userOptions.getBoolean("settings-share-usage-data") && canShareUsageData())
		{
			SettingItem item = settings.addItem(SettingType.CHECKBOX);
			item.setCategory("Settings_Category_Interface");
			item.setTitle("Settings_Share_Usage_Data");
			item.setKey("share-usage-data");
			item.setDefaultChecked(appInfo.isShareUsageData());
		}
	}

	public void setApkFileName(String value)
	{
		this.apkFileName = value;
	}

	/**
	 * Offered only when the app has video items, in addition to the user option and a choice of
	 * access method.
	 */
	protected void addVideoAccessSetting(SettingsSink settings, AppConfig userOptions)
	{
		if (this.hasItems() && userOptions.getBoolean("settings-video-access-method") && getContext().getMedia().hasAccessMethodChoice())
		{
			SettingItem item = settings.addItem(SettingType.LIST);
			item.setCategory("Settings_Category_Video");
			item.setTitle("Settings_Video_Access_Method");
			item.setKey("video-access-method");
			item.setDefaultValue(userOptions.getString("video-access-method"));
			item.setEntries(new String[]{
				"Settings_Video_Access_Method_Stream",
				"Settings_Video_Access_Method_Download"
			});
			item.setEntryValues(new String[]{ AccessMethod.STREAM.getValue(), AccessMethod.DOWNLOAD.getValue() });
		}
	}

	public void setInstallMode(InstallMode value)
	{
		this.installMode = value;
	}

	/**
	 * Clears the handlers and the video items and leaves every other value as it is.
	 */
	public void reset()
	{
		this.getHandlers().reset();
		items.clear();
	}

	public void setBuildNumber(String value)
	{
		this.buildNumber = value;
	}

	public void setShareMessage(String value)
	{
		this.shareMessage = value;
	}

	public AppInfo getAppInfo()
	{
		return appInfo;
	}

	public void setOfflineMode(boolean value)
	{
		this.offlineMode = value;
	}

	/**
	 * The app info name may contain %name% placeholders; for example, %app-name% is replaced by
	 * the default localized name.
	 */
	public String getDisplayName()
	{
		return formatTemplate(getAppInfo().getName());
	}
	
	public void setEnabled(boolean value)
	{
		enabled = value;
	}
	
	public String getApkFileName()
	{
		return this.apkFileName;
	}
	
	public void setLogoPath(String value)
	{
		this.logoPath = value;
	}

	private List features;
	private int minSdk;
	private boolean versionInFileName;
	private boolean autoStart;
	private boolean debugMode;
	private StorageLocation storageLocation;
	private String trackingId = "";
	private String updateUrl = "";
	private String feedbackUrl = "";
	private String apkFileName = "";

	private String logoPath = "";
	private boolean exportEnabled = false;
	private boolean fullscreenEnabled = false;
	private String notificationText = "";
	private InstallMode installMode;
	private String buildNumber = "";

	private String shareMessage = "";
	private boolean offlineMode = false;

	private String versionName;
	/**
	 * Localized app names; getAppName reads the entry stored under the key default.
	 */
	private LabelSource names = new LabelSource();

	private final AppInfo appInfo = new AppInfo();
	private final FileStore fileStore = new FileStore();
	private final PropertyStore propertyStore = new PropertyStore();

	private boolean enabled = true;
	private final HandlerList handlers = new HandlerList();
	private final VideoList items = new VideoList();
	/**
	 * Created by getOptions on its first call.
	 */
	private AppOptions options = null;
	/**
	 * Filled once by getSettingsScreen.
	 */
	private SettingsSink settingsScreen;
	private final AppMetadata metadata;

	private String programVersion;
	private int targetSdk;

	/**
	 * Sets the defaults: version and protocol 1.0, target SDK 1, minimum SDK 21, version included
	 * in the file name, auto start on, debug off, external storage preferred and dedicated install
	 * mode.
	 */
	public AppHost()
	{
		this.setVersionName("1.0");
		this.setTargetSdk(1);
		this.setProtocolVersion("1.0");
		this.setVersionInFileName(true);
		this.setAutoStart(true);
		this.setDebugMode(false);
		this.setMinSdk(21);
		this.setStorageLocation(StorageLocation.PREFER_EXTERNAL);
		this.setInstallMode(InstallMode.DEDICATED);
		this.metadata = new AppMetadata();
	}

	public abstract List getNotificationReasons();

	public void setStorageLocation(StorageLocation value)
	{
		this.storageLocation = value;
	}

	public String getAppName()
	{
		// Returns an empty string when no localized names exist.
		return names.isEmpty() ? "" : names.get("default");
	}

	public void setTargetSdk(int value)
	{
		this.targetSdk = value;
	}

	public LabelSource getLocalizedNames()
	{
		return names;
	}

	public void setNotificationText(String text)
	{
		notificationText = text;
	}

	public HandlerList getHandlers()
	{
		return handlers;
	}

	public void setProtocolVersion(String value)
	{
		this.protocolVersion = value;
	}

	/**
	 * Returns null for a null handler; otherwise it looks up the source in the media context by
	 * the handler's media id.
	 */
	public ContentSource findMediaSource(EventHandler item)
	{
		ContentSource result = null;

		if (item != null)
		{
			result = getContext().getMedia().getMediaSource(item.getMediaId());
		}
			
		return result;
	}

	// The minimum SDK level never goes below 21
	public void setMinSdk(int value)
	{
		// For example, 19 becomes 21 while 24 stays 24.
		minSdk = Math.max(value, 21);
	}

	public String getLogoPath()
	{
		return logoPath;
	}
	
	public void setDebugMode(boolean value)
	{
		this.debugMode = value;
	}
	
	/**
	 * Prefers the app name, with spaces turned into underscores and then _-_ collapsed to a single
	 * underscore before toFileName runs, so My App - Lite becomes My_App_Lite at that stage. If
	 * the app name is blank, the project name is used, and if that is empty, app. The extension is
	 * added only when the name does not already end with it, ignoring case.
	 */
	public String buildFileName(String extension)
	{
		String result;

		String name = getAppName();
		if (!StringUtils.isBlank(name))
			result = StringUtils.toFileName(name.replace(" ", "_").replace("_-_", "_"));
		else if (this.hasProjectName())
			result = getProjectName();
		else
			result = "app";

		if (!StringUtils.getExtension(result).equalsIgnoreCase(extension))
			result = result + "." + extension;

		return result;
	}

	public void setProjectName(String value)
	{
		this.projectName = value;
	}

	public String getPackageName()
	{
		return this.packageName;
	}

	public void setPackageName(String value)
	{
		this.packageName = value;
	}

	/**
	 * Appends .file.provider to the bundle id, so a.b gives a.b.file.provider.
	 */
	public String buildFileProviderAuthority(String bundleId)
	{
		return bundleId + ".file.provider";
	}

	public void setProgramVersion(String value)
	{
		this.programVersion = value;
	}

	public void setUpdateUrl(String url)
	{
		this.updateUrl = url;
	}

	/**
	 * Created on first call, so hasFeature stays false until a caller adds names to the list
	 * returned here.
	 */
	public List getFeatures()
	{
		if (features == null)
			features = new ArrayList();

		return features;
	}

	public void setFeedbackUrl(String url)
	{
		feedbackUrl = url;
	}

	public int getMinSdk()
	{
		return minSdk;
	}

	public void setTrackingId(String id)
	{
		this.trackingId = id;
	}

	public void setDisplayMode(int value)
	{
		this.displayMode = value;
	}

	/**
	 * There is one format id for each count from one to three, and each reason is translated
	 * before it is inserted. With no reasons, or with more than three, the result is an empty
	 * string.
	 */
	public String describeNotificationReasons()
	{
		List<String> reasons = this.getNotificationReasons();
		switch (reasons.size())
		{
			case 1: return translateFormat("Notification_Reason_1", translate(reasons.get(0)));
			case 2: return translateFormat("Notification_Reason_2", translate(reasons.get(0)), translate(reasons.get(1)));
			case 3: return translateFormat("Notification_Reason_3", translate(reasons.get(0)), translate(reasons.get(1)), translate(reasons.get(2)));
		}
		return "";
	}
	
	private int displayMode = 1;
	private String projectName = "";
	private String packageName = "";

	public void setVersionName(String name)
	{
		this.versionName = name;
	}

	public String getProjectName()
	{
		return this.projectName;
	}

	public void setVersionInFileName(boolean value)
	{
		this.versionInFileName = value;
	}

	/**
	 * Called once, by getSettingsScreen, to fill a new settings screen.
	 */
	protected abstract void populateSettings(SettingsSink settings);

	// Builder data of the app definition, read by ProjectXmlHandler. The setter names are those
	// the reader calls; the element each value comes from is noted where the name does not tell it.

	private InfoMode infoMode;
	private String infoName;
	private boolean infoEnabled;
	private String infoTitle;
	private String infoUrl;
	/**
	 * Final and created with the object, so the reader adds keys through getKeys instead of
	 * setting a new list.
	 */
	private final List keys = new ArrayList();
	private final PwaSettings pwa = new PwaSettings();
	private final OptionSet publishing = new OptionSet();
	private final AboutInfo about = new AboutInfo();
	private final AudioFileSet audioSet = new AudioFileSet();
	private String databaseFilename;
	private String projectDescription;
	private String projectGroup;
	private boolean ipaAppendVersion;
	private boolean compressionEnabled;
	private boolean multipleApks;
	private int versionCode;
	private int ipaBuild;
	private String ipaVersionName;

	public void setInfoMode(InfoMode value)
	{
		this.infoMode = value;
	}

	public void setInfoName(String value)
	{
		this.infoName = value;
	}

	public void setInfoEnabled(boolean value)
	{
		this.infoEnabled = value;
	}

	public void setInfoTitle(String value)
	{
		this.infoTitle = value;
	}

	public void setInfoUrl(String value)
	{
		this.infoUrl = value;
	}

	/**
	 * The keys (key elements) that belong to no audio source or security element.
	 */
	public List getKeys()
	{
		return keys;
	}

	public PwaSettings getPwa()
	{
		return pwa;
	}

	public OptionSet getPublishing()
	{
		return publishing;
	}

	public AboutInfo getAbout()
	{
		return about;
	}

	/**
	 * The audio files given outside any book (audio elements of the app definition).
	 */
	public AudioFileSet getAudioSet()
	{
		return audioSet;
	}

	/**
	 * The app only reads its definition, which the builder has already completed and migrated, so
	 * the steps that fill in missing values when a project is edited are skipped.
	 */
	public boolean isReadOnly()
	{
		return true;
	}

	public String getDatabaseFilename()
	{
		return databaseFilename;
	}

	public void setDatabaseFilename(String value)
	{
		this.databaseFilename = value;
	}

	public void setProjectDescription(String value)
	{
		this.projectDescription = value;
	}

	public void setProjectGroup(String value)
	{
		this.projectGroup = value;
	}

	public void setIpaAppendVersion(boolean value)
	{
		this.ipaAppendVersion = value;
	}

	public void setCompressionEnabled(boolean value)
	{
		this.compressionEnabled = value;
	}

	public void setMultipleApks(boolean value)
	{
		this.multipleApks = value;
	}

	public void setVersionCode(int value)
	{
		this.versionCode = value;
	}

	public void setIpaBuild(int value)
	{
		this.ipaBuild = value;
	}

	public void setIpaVersionName(String value)
	{
		this.ipaVersionName = value;
	}
}
