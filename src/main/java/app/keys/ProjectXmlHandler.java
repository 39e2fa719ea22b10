/*
 * Reads a project definition from XML element callbacks and loads it into an AppHost and its
 * AppSettings context. startElement reads attributes and opens the object being filled, such as an
 * audio source, style, font, image fill, menu item, video or writing system, by storing it in a
 * field. endElement and readText then put element text into whichever of those fields is set and
 * clear them again, so nesting is tracked by these nullable fields rather than by a stack.
 * setProject must be called before parsing, and setVersion decides which style declarations apply.
 * startDocument starts a fresh feature list, and endDocument raises the minimum SDK to what the
 * feature list needs and then runs message, access and color fix-ups on the loaded project.
 */
package app.keys;

import app.settings2.AppContext;
import app.settings2.AppHost;
import app.settings2.AppSettings;

import media.AccessMethod;
import c8.AnalyticsProvider;
import annotation.AnnotationSource;
import core.AppConfig;
import c8.BorderImage;
import media.BorderImageSpec;
import c8.BorderSide;
import c8.Change;
import app.common.ChapterFilter;
import media.ContentSource;
import c8.Device;
import c8.ExpiryType;
import config.FileStore;
import core.ImageEntries;
import c8.InfoMode;
import core.LabelSource;
import c8.LanguageList;
import app.common.MetadataMap;
import app.common.NamedItem;
import c8.OptionSet;
import c8.Orientation;
import config.PropertyStore;
import c8.ProviderKind;
import c8.PublishingMode;
import c8.ResizeMode;
import c8.SecurityMode;
import c8.SecurityScope;
import config.StorageLocation;
import c8.SyncMode;
import core.TextDirection;
import c8.TranslationMapping;
import c8.TranslationStore;
import c8.UserScope;
import c8.Zoom;

import app.index.IndexEntry;
import app.index.IndexField;
import app.index.IndexSet;
import d8.IndexValue;

import app.share.ShareConfig;
import app.share.ShareDomain;

import app.fonts.FontSettings;

import g8.KeyboardInfo;
import g8.LexicalModel;
import g8.SpaceBarMode;

import h8.Menu;
import h8.MenuItem;
import h8.MenuItemType;

import j8.CssProperty;
import css.CssRule;
import j8.FontStyle;
import text.TextOptions;

import p8.UserDetail;

import util.Clock;
import app.util.FeatureList;
import util.StringUtils;

import insertions.Insertion;
import r8.InsertionList;
import insertions.InsertPosition;
import app.video.VideoItem;

import app.language.Language;
import t8.LanguageUse;

import app.xml.XmlHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;

/**
 * Abstract because subclasses must supply createMetaStore and createColorScheme; the other
 * protected methods are hooks whose defaults route to the project's AppSettings context.
 */
abstract public class ProjectXmlHandler extends XmlHandler
{
	/**
	 * Every non-blank feature key passed to addFeature, in document order; the list is created in
	 * startDocument, so startDocument must run before any feature element is handled.
	 */
	private List features;
	/**
	 * Set through setVersion before parsing and read only by readStyleDecl, which compares it with
	 * each declaration's fromVersion and toVersion attributes.
	 */
	private String version = "";
	/**
	 * Audio source opened by readAudioSource and cleared at its end element; while it is set, key
	 * and name text go to it instead of to security or the project.
	 */
	private ContentSource audioSource = null;
	/**
	 * Last border image created by a border-image element; readText sets its path when text
	 * arrives under border-image. No end element clears it.
	 */
	private BorderImage borderImage = null;
	/**
	 * Change entry opened by a change element; find, replace and name text under it go here until
	 * its end element clears it.
	 */
	private Change findReplace = null;
	/**
	 * Collection returned by createChanges for a changes element; change elements create nothing
	 * until this has been set.
	 */
	private AnnotationSource changes = null;
	/**
	 * Color set created by a colors element; color children find or create entries in it until its
	 * end element clears it.
	 */
	private IndexSet colorScheme = null;
	/**
	 * Entry opened by a color element; color-mapping children set one theme value on it each.
	 */
	private IndexEntry color = null;
  /**
   * Device created for a device element in the security scope; text children under device fill its
   * name, ids and serial.
   */
  private Device device = null;
	/**
	 * Target of all loading; almost every handler reaches the project or its context through this
	 * field, so it must be set first.
	 */
	private AppHost project;
	/**
	 * Font opened by a font element; while set, filename format, default text and style
	 * declarations with no open style go to it.
	 */
	private FontSettings font = null;
	/**
	 * Image spec being filled, set by readImage and cleared at the end of an image or images
	 * element; while set it receives placements and takes text in readText ahead of lexical-model
	 * and video.
	 */
	private BorderImageSpec fill = null;
  /**
   * Image list chosen by an images element through getImageList; currentFill takes its current
   * entry in preference to foreground or background images.
   */
  private ImageEntries images = null;
  /**
   * Keyboard opened by a keyboard element; while set, traits and space-bar settings go to it
   * before any lexical model or writing system.
   */
  private KeyboardInfo keyboard = null;
  /**
   * Lexical model opened by its element; traits go to it only when no keyboard is open.
   */
  private LexicalModel lexicalModel = null;
  /**
   * Menu item created for a menu-item element; its title, link, link id and image list become
   * targets for following elements.
   */
  private MenuItem menuItem = null;
  /**
   * Top or bottom menu chosen by a menu-items element; menu-item elements are only created while
   * it is set.
   */
  private Menu menu = null;
	/**
	 * Style rule opened by readStyle; readStyleDecl adds properties to it and a selector element
	 * sets its selector until its end element clears it.
	 */
	private CssRule style = null;
  /**
   * Style set chosen by the last styles element through getStyleSet; readStyle uses it outside
   * security.
   */
  private TextOptions styles = null;
  /**
   * Video item created by readVideo; thumbnail, title, placements, online URL and file name go to
   * it until its end element clears it.
   */
  private VideoItem video = null;
  /**
   * Mapping opened by a translation-mapping element; while set, translation elements add to it
   * rather than to pendingText.
   */
  private TranslationMapping translationMapping = null;
  /**
   * User detail created by a user-detail element; title, description, list items and default text
   * attach to it.
   */
  private UserDetail userDetail = null;
  /**
   * Position where createTranslation inserts the next interface language; reset to 0 when
   * interface-languages starts, so languages end up in document order.
   */
  private int nextIndex;

  /**
   * File format taken from a filename element while a font is open; readText applies it together
   * with the font's file name.
   */
  private String format = null;
	/**
	 * Target that receives app-name text; translation elements also point it at the entry they
	 * just added, so text of the translation lands in that entry.
	 */
	protected NamedItem appName = null;
	/**
	 * Label set that the next translation element adds an entry to; opened by title, description,
	 * link, link-id and list-item elements.
	 */
	protected LabelSource pendingText = null;
	/**
	 * Writing system returned by createWritingSystem; traits, font family and display-name or
	 * abbreviation forms go to it until its end element clears it.
	 */
	protected Language writingSystem = null;
	/**
	 * Provider created by readAnalyticsProvider; analytics-parameter elements put their name and
	 * value pairs into it.
	 */
	protected AnalyticsProvider analytics = null;
	/**
	 * Language attribute of the last form or name element, used when their text arrives; it is
	 * null when the attribute is absent.
	 */
	protected String lang = "";
	/**
	 * Type of the enclosing features element, never null; addFeature uses it to decide which
	 * configuration receives each value.
	 */
	private String featureType = "";
	/**
	 * True from the start of the security element until its end; while true, styles, features and
	 * translation mappings go to the security scope.
	 */
	private boolean securityMode = false;
  /**
   * True inside interface-languages; only then does the default createWritingSystem return a
   * language.
   */
  protected boolean interfaceLanguages = false;

	/**
	 * Matches up to three numeric parts separated by optional dots, each possibly empty; for
	 * example "2.5" gives the groups 2, 5 and an empty third. Passed to compareVersions.
	 */
	private final Pattern versionPattern = Pattern.compile("([0-9]*)[.]?([0-9]*)[.]?([0-9]*)", 0);

  /**
   * Migrates older color names after loading. ActionBarTopColor's values go to PrimaryColor,
   * StatusBarColor's go to PrimaryDarkColor and AudioBarTopColor's go to AudioBarColor, and the
   * old top and bottom entries are removed.
   */
  @SuppressWarnings("unchecked")
  private void normalizeColors()
  {
    final IndexSet colors = project.getContext().getColorSet();
    final TextOptions styles = project.getContext().getTextOptions();
    final IndexEntry actionBarTop = colors.find("ActionBarTopColor");

    if (actionBarTop != null) {
      final IndexEntry primaryColor = colors.find("PrimaryColor");
      if (primaryColor != null)
        primaryColor.copyFrom(actionBarTop);

      final IndexEntry actionBar = colors.find("ActionBarColor");
      if (actionBar != null) {
        // Every value of ActionBarColor gets the key name PrimaryColor, whatever key it named
        // before.
        for (IndexValue value : (List<IndexValue>) actionBar.getValues()) {
          value.setKeyName("PrimaryColor");
        }
      }

      // Style properties that named the old color are renamed, so they still resolve after the
      // entry is removed below.
      for (Object item : styles) {
        for (CssProperty property : (Iterable<CssProperty>) ((CssRule) item).getProperties()) {
          if (property.getName().equals("ActionBarTopColor"))
            property.setName("PrimaryColor");
        }
      }

      // Removed only after its values were copied and the references to it rewritten.
      colors.remove(actionBarTop);
    }

    // Bottom entries are simply dropped, with no values copied anywhere.
    final IndexEntry actionBarBottom = colors.find("ActionBarBottomColor");
    if (actionBarBottom != null)
      colors.remove(actionBarBottom);

    final IndexEntry statusBar = colors.find("StatusBarColor");
    if (statusBar != null) {
      final IndexEntry primaryDark = colors.find("PrimaryDarkColor");
      if (primaryDark != null) {
        // Values are copied only when the status bar entry's name field begins with "#"; otherwise
        // PrimaryDarkColor keeps its own values.
        final String name = statusBar.getFieldValue(IndexField.NAME);
        if (name.startsWith("#"))
          primaryDark.copyFrom(statusBar);
      }

      // Unlike ActionBarTopColor, StatusBarColor is kept; only its values are re-keyed to
      // PrimaryDarkColor.
      for (IndexValue value : (List<IndexValue>) statusBar.getValues()) {
        value.setKeyName("PrimaryDarkColor");
      }
    }

    // Same pattern for the audio bar: the top entry's values go to AudioBarColor when that entry
    // exists, and then the top entry is removed.
    final IndexEntry audioBarTop = colors.find("AudioBarTopColor");
    if (audioBarTop != null) {
      final IndexEntry audioBar = colors.find("AudioBarColor");
      if (audioBar != null)
        audioBar.copyFrom(audioBarTop);

      colors.remove(audioBarTop);
    }

    final IndexEntry audioBarBottom = colors.find("AudioBarBottomColor");
    if (audioBarBottom != null)
      colors.remove(audioBarBottom);
  }

  /**
   * Overwrites a message with fixed text only when its current text contains the given fragment; a
   * missing message stays missing. For example, an English sign-in error that mentions "internet"
   * becomes the plain apology text.
   */
  private void replaceMessageIfContains(TranslationStore translations, String key, String code,
                                        String prev, String next)
  {
    final String msg1 = translations.getText(key, code);
    if ((msg1 != null) && msg1.contains(prev))
      translations.setText(code, key, next);
  }

  /**
   * Renames two security translation mapping ids to their newer ids. For the REGISTER and
   * CODE_REQUIRED modes it also supplies a users-database-path with the top-level user scope
   * value, but only when no such setting exists, so an existing path is never overwritten.
   */
  private void fixAccessDefaults()
  {
    final SecurityScope security = getApp().getSecurity();
    final TranslationStore translations = security.getTranslations();
    final TranslationMapping mapping1 = translations.findMapping("Access_Generate_Title");
    if (mapping1 != null)
      mapping1.setId("Access_Add_User_Title");

    final TranslationMapping mapping2 = translations.findMapping("Access_Generate_Info");
    if (mapping2 != null)
      mapping2.setId("Access_Add_User_Message_Top");

    final SecurityMode securityMode = security.getMode();
    if (((securityMode == SecurityMode.REGISTER) ||
         (securityMode == SecurityMode.CODE_REQUIRED)) &&
        (! security.getConfig().hasSetting("users-database-path"))) {
      security.getConfig().setValue("users-database-path",
              UserScope.TOP_LEVEL.getValue());
    }
  }

	private void readAnalyticsProvider(Attributes attributes)
	{
    // The id attribute becomes the provider id and name becomes the provider name; the local named
    // version holds the id, not a program version.
    final String version = attributes.getValue("id");
    final String kindString = attributes.getValue("type");
    final String key = attributes.getValue("name");

    // A blank type, or one ProviderKind does not recognise, creates nothing and leaves analytics
    // as it was.
    if (StringUtils.hasText(kindString)) {
      final ProviderKind kind = ProviderKind.fromValue(kindString);
      if (kind != null) {
        analytics = project.getContext().getAnalytics().getProviders().create(kind);
        analytics.setName(key);
        analytics.setId(version);
      }
    }
	}

  @SuppressWarnings("unchecked")
	private void readAudioSource(Attributes attributes)
	{
    final String id = attributes.getValue("id");
    final String filterString = attributes.getValue("type");
    final String defaultString = attributes.getValue("default");

    if (StringUtils.hasText(filterString)) {
      final ChapterFilter filter = ChapterFilter.fromValue(filterString);
      if (StringUtils.isEmpty(id)) {
        audioSource = project.getContext().getMedia().createDefault(filter);
        audioSource.setDefault(true);
      } else {
        audioSource = project.getContext().getMedia().create(id);
        audioSource.setSourceType(filter);
        if (StringUtils.hasText(defaultString))
          audioSource.setDefault(Boolean.parseBoolean(defaultString));
      }

      // The source is named "Source N", where N is the size of the media collection at this point.
      if (audioSource != null) {
        final int count = project.getContext().getMedia().size();

        audioSource.setName("Source " + count);

        // Download and FCBH sources are limited to the download access method; the other filters
        // keep the access methods they were created with.
        if ((filter == ChapterFilter.DOWNLOAD) ||
            (filter == ChapterFilter.FCBH)) {
          audioSource.getAccessMethods().clear();
          audioSource.getAccessMethods().add(AccessMethod.DOWNLOAD);
        }
      }
    }
	}

  /**
   * Stores the current fill from currentFill in the field so that later text and placement
   * elements reach it, then applies size, zoom and resizing attributes.
   */
  private void readImage(Attributes attributes)
  {
    final BorderImageSpec fill = this.fill = currentFill();
    if (fill != null) {
      final String widthString = attributes.getValue("width");
      final String heightString = attributes.getValue("height");
      final String zoomString = attributes.getValue("zoom");

      // Width and height are applied only as a pair; Integer.parseInt throws NumberFormatException
      // on non-numeric text, which propagates out of the handler.
      if ((widthString != null) && (heightString != null)) {
        final int width = Integer.parseInt(widthString);
        final int height = Integer.parseInt(heightString);

        fill.setWidth(width);
        fill.setHeight(height);
      }

      if (zoomString != null) {
        final Zoom zoom = Zoom.fromValue(zoomString);

        fill.setZoom(zoom);
      }

      final String resizingString = attributes.getValue("resizing");
      if (resizingString != null) {
        final ResizeMode resizing =
                ResizeMode.fromValue(resizingString);

        fill.setResizing(resizing);

        // resizing-width is read only for custom resizing, and StringUtils.toInt converts it.
        if (resizing == ResizeMode.CUSTOM_RESIZING) {
          final String resizingWidthString =
                  attributes.getValue("resizing-width");

          if (resizingWidthString != null) {
            final int resizingWidth =
                    StringUtils.toInt(resizingWidthString);

            fill.setResizingWidth(resizingWidth);
          }
        }
      }
    }
  }

  /**
   * Adds the referenced file at the given position to the open video's placements, or else to the
   * open image fill's. Without pos or ref, or with neither target open, nothing is added; the
   * caption, which may be null, is set on the new insertion.
   */
  private void readPlacement(Attributes attributes)
  {
    final String posString = attributes.getValue("pos");
    final String fileName = attributes.getValue("ref");
    final String caption = attributes.getValue("caption");

    if ((posString != null) && (fileName != null)) {
      final InsertPosition position =
              InsertPosition.fromValue(posString);
      final Insertion insert;

      InsertionList list;
      if (video != null) {
        list = video.getPlacements();
        insert = list.add(position, fileName);
      } else if (fill != null) {
        list = fill.getPlacements();
        insert = list.add(position, fileName);
      } else {
        insert = null;
      }

      if (insert != null)
        insert.setCaption(caption);
    }
  }

  /**
   * Inside security the rule comes from the security scope's style set; otherwise it comes from
   * the set chosen by the last styles element. The rule stays open in style for the declarations
   * that follow.
   */
  private void readStyle(Attributes attributes)
  {
    final String name = attributes.getValue("name");
    final String category = attributes.getValue("category");
    final String typeCode = attributes.getValue("type");

    final TextOptions styles;
    if (securityMode) {
      styles = getApp().getSecurity().getStyles();
    } else {
      styles = this.styles;
    }

    style = findOrCreateStyle(name, styles);

    // A null style, which findOrCreateStyle returns for a missing name, skips both settings, and
    // the declarations that follow then go to an open font instead.
    if ((style != null) && StringUtils.hasText(category))
      style.setCategory(category);

    if ((style != null) && StringUtils.hasText(typeCode))
      style.setFontStyle(FontStyle.fromValue(typeCode));
  }

  private void readStyleDecl(Attributes attributes)
  {
    final String name = attributes.getValue("property");
    final String value = attributes.getValue("value");

    // Both property and value are required; a declaration missing either is dropped silently.
    if ((name != null) && (value != null)) {
      if (style != null) {
        // Apply the declaration only within its version range

        final String toVersion = attributes.getValue("toVersion");
        final String fromVersion = attributes.getValue("fromVersion");

        final String version = this.version;
        boolean include = true;

        // Example: with version 3.2, a fromVersion of 4.0 compares below zero and skips the
        // declaration, while a toVersion of 3.0 compares above zero and also skips it. A version
        // equal to either bound is kept.
        if ((fromVersion != null) &&
                (StringUtils.compareVersions(version, fromVersion, versionPattern) < 0))
          include = false;

        if (include && (toVersion != null) &&
                (StringUtils.compareVersions(version, toVersion, versionPattern) > 0))
          include = false;

        if (include)
          style.addProperty(name, value);

        // Reset after every declaration, whether or not it was included, so loading never leaves
        // the rule marked as modified.
        style.setModified(false);
      } else if (font != null) {
        // Read in style data for font definitions
        font.addProperty(name, value);
      }
    }
  }

  /**
   * Creates a new video item for each video element, even when there is no id; width and height
   * are applied only together, as in readImage.
   */
  private void readVideo(Attributes attributes)
  {
    video = getProject().getItems().create();

    final String idString = attributes.getValue("id");
    if (idString != null)
      video.setId(idString);

    final String srcString = attributes.getValue("src");
    if (srcString != null)
      video.setSource(srcString);

    final String widthString = attributes.getValue("width");
    final String heightString = attributes.getValue("height");

    if ((widthString != null) && (heightString != null)) {
      final int width = Integer.parseInt(widthString);
      final int height = Integer.parseInt(heightString);

      video.setWidth(width);
      video.setHeight(height);
    }
  }

  // Adjusts the languages and messages of the loaded project

	protected void applyDefaults()
	{
    // Adjusts the project's own translation store, not the security one.
    final AppSettings app = project.getContext();
    final TranslationStore msgStore = app.getTranslations();

    // When the store has messages for a custom language, that language is added to the host's
    // language list if it is not there already.
    if (msgStore.containsLanguage("custom")) {
      final AppSettings host = getApp();
      final LanguageList languages = host.getLanguages();

      if (! languages.hasLanguage("custom"))
        host.addLanguage("custom");
    }

    // These two keys are removed on every load, whether or not they are present.
    msgStore.removeKey("Language_hin");
    msgStore.removeKey("Looking_For_File_On_Device");

    // Each account error message is replaced only when it still contains the word for internet in
    // its own language, with a lowercase match for English and a capitalised match for French.
    replaceMessageIfContains(msgStore, "Account_Message_Sign_In_Error",
            "en", "internet", "Sorry, we were unable to sign you in.");
    replaceMessageIfContains(msgStore, "Account_Message_Sign_In_Error",
            "fr", "Internet", "Désolé, nous n'avons pas pu vous connecter.");

    replaceMessageIfContains(msgStore, "Account_Message_Sign_Up_Error",
            "en", "internet", "Sorry, we were unable to sign you up.");
    replaceMessageIfContains(msgStore, "Account_Message_Sign_Up_Error",
            "fr", "Internet", "Désolé, nous n'avons pas pu vous inscrire.");

    replaceMessageIfContains(msgStore, "Account_Message_Change_Profile_Error",
            "en", "internet", "Sorry, we were unable to change your profile.");
    replaceMessageIfContains(msgStore, "Account_Message_Change_Profile_Error",
            "fr", "Internet", "Désolé, nous n'avons pas pu modifier votre profil.");

    replaceMessageIfContains(msgStore, "Account_Message_Delete_Account_Error",
            "en", "internet", "Sorry, we were unable to delete your account.");
    replaceMessageIfContains(msgStore, "Account_Message_Delete_Account_Error",
            "fr", "Internet", "Désolé, nous n'avons pas pu supprimer votre compte.");
	}

	/**
	 * Must be called before parsing to take effect; readStyleDecl reads it for each declaration.
	 */
	public void setVersion(String version)
	{
		this.version = version;
	}

	/**
	 * Must be called before parsing, since getApp and nearly every handler dereference this
	 * project.
	 */
	public void setProject(AppHost project)
	{
		this.project = project;
	}

	/**
	 * A null context falls back to AppContext.SAB, so the project always ends up with a platform.
	 */
	protected void setPlatform(AppContext appContext)
	{
    if (appContext != null)
      project.getContext().setAppContext(appContext);
    else
      project.getContext().setAppContext(AppContext.SAB);
	}

	/**
	 * Applies one trait to the open writing system; names are compared ignoring case and
	 * unrecognised names are ignored. Callers must make sure writingSystem is set, as the TRAIT
	 * case does.
	 */
	protected void applyTrait(String name, String value)
	{
		if (name.equalsIgnoreCase("text-direction")) {
			final TextDirection direction = TextDirection.fromValue(value);
			writingSystem.setTextDirection(direction);
		} else if (name.equalsIgnoreCase("font-relative-size")) {
			// StringUtils.toInt turns the value into the relative size.
			final int fontRelativeSize = StringUtils.toInt(value);
			writingSystem.setFontRelativeSize(fontRelativeSize);
		} else if (name.equalsIgnoreCase("keyboard-id")) {
			writingSystem.setKeyboardId(value);
		}
	}

  /**
   * Records every non-blank key, then routes the value by featureType. Main goes to the app
   * features, writing-system goes to the open writing system's config and firebase goes to that
   * service's config. Inside security the value goes to the security config; otherwise it is only
   * recorded. Example: a feature inside features type="firebase" sets a value in the firebase
   * config.
   */
  @SuppressWarnings("unchecked")
	protected void addFeature(String key, String value)
	{
		if (StringUtils.hasText(key)) {
			features.add(key);

			if (featureType.equals("main")) {
        getApp().setFeature(key, value);
      } else {
        final AppConfig config;

        if (featureType.equals("writing-system") && (writingSystem != null)) {
          config = writingSystem.getConfig();
        } else if (featureType.equals("firebase")) {
          config = getApp().getFirebase().getConfig();
        } else if (securityMode) {
          config = getApp().getSecurity().getConfig();
        } else {
          config = null;
        }

        if (config != null)
          config.setValue(key, value);
      }
		}
	}

	/**
	 * The format is kept only while a font is open; readText applies it when the font's file name
	 * arrives.
	 */
	protected void readFormat(Attributes attributes)
	{
		if (font != null)
			format = attributes.getValue("format");
	}

  /**
   * Builds the use set by substring matching, so a type string that names several uses sets
   * several flags; for example, a string containing both the vernacular and the interface values
   * gets both.
   */
  @SuppressWarnings("unchecked")
	protected void addWritingSystem(String code, String useString, boolean enabled)
	{
		if (code != null) {
      final EnumSet uses = EnumSet.noneOf(LanguageUse.class);

      if (useString != null) {
        if (useString.contains(LanguageUse.VERNACULAR.getValue()))
          uses.add(LanguageUse.VERNACULAR);
        if (useString.contains(LanguageUse.GLOSS.getValue()))
          uses.add(LanguageUse.GLOSS);
        if (useString.contains(LanguageUse.INTERFACE.getValue()))
          uses.add(LanguageUse.INTERFACE);
      }

      // createWritingSystem may return null; writingSystem then stays null, and later traits take
      // the use-system-language or raw-option path.
      writingSystem = createWritingSystem(code, uses);
      if (writingSystem != null)
        writingSystem.setEnabled(enabled);
		}
	}

  /**
   * Stores element text and closes the object opened by the matching start element. The case
   * numbers follow the constant order in ProjectKey, so reordering those constants changes which
   * case runs. Names without a case go to the default chain, which dispatches on the element name
   * and its parent.
   */
  @SuppressWarnings("unchecked")
	@Override
	protected void endElement(String name, String text)
	{
		final ProjectKey key = ProjectKey.fromKey(name);

		// Elements are matched by their position in ProjectKey
		switch (key.ordinal()) {
			case 4:
				analytics = null;
				break;

			case 9:
				project.setApkFileName(text);
				break;

			case 10:
				audioSource = null;
				break;

			case 14:
				findReplace = null;
				break;

      case 16:
        color = null;
        break;

			case 17:
        colorScheme = null;
				break;

			// The element text becomes the CSS selector of the open style rule.
			case 23:
        if (style != null)
          style.setSelector(text);
				break;

      case 24:
        device = null;
        break;

      // Default text goes to an open font first and to an open user detail otherwise.
      case 25:
        if (font != null)
          font.setDefaultText(text);
        else if (userDetail != null)
          userDetail.setDefaultText(text);
        break;

			case 30:
				featureType = "";
				break;

			case 31:
				readText(text);
				break;

			case 32:
				font = null;
				break;

			// For a fill that is not fixed, non-blank text becomes its normalized path, while
			// blank text removes the fill from the open image list. A fixed fill is left
			// untouched, and fill is cleared either way.
			case 37:
				if (fill != null) {
          if (! fill.isFixed()) {
            if (StringUtils.hasText(text)) {
              final String path = StringUtils.normalize(text);
              fill.setPath(path);
            } else if (images != null) {
              images.remove(fill);
            }
					}

					fill = null;
				}
				break;

      // Ending the image list also clears fill, so a later text element cannot reach an entry of
      // this list.
      case 38:
        images = null;
        fill = null;
        break;

      case 39:
        project.setInfoMode(InfoMode.fromValue(text));
        break;

      case 40:
        project.setInfoName(text);
        break;

      case 41:
        project.setInfoEnabled(Boolean.parseBoolean(text));
        break;

      case 42:
        project.setInfoTitle(text);
        break;

      case 43:
        project.setInfoUrl(text);
        break;

      case 46:
        interfaceLanguages = false;
        break;

      // Key text goes to the open audio source first, then to security when the parent element is
      // security, and otherwise it is added to the project's key list.
      case 47:
        if (audioSource != null)
          audioSource.setKey(text);
        else if (parentElement().equals("security"))
          getApp().getSecurity().setKey(text);
        else
          project.getKeys().add(text);
        break;

      case 48:
        keyboard = null;
        break;

      case 49:
        lexicalModel = null;
        break;

      // Both cases close the label set that translations were being added to.
      case 50:
      case 51:
        pendingText = null;
        break;

			case 53:
				menuItem = null;
				break;

			case 54:
        menu = null;
				break;

			// Name text goes to the open change, keyed by the lang read at the name element's
			// start, or else to the open audio source.
			case 57:
				if (findReplace != null)
          findReplace.setName(lang, text);
				else if (audioSource != null)
					audioSource.setName(text);
				break;

      case 60:
        project.getPwa().setBackground(text);
        break;

      case 61:
        project.getPwa().setDescription(text);
        break;

      case 63:
        project.getPwa().setScope(text);
        break;

      case 65:
        project.getPwa().setThemeColor(text);
        break;

      // Leaving security sends the styles, features and mappings that follow back to the main
      // context.
      case 68:
        securityMode = false;
        break;

			case 71:
        style = null;
				break;

      case 75:
        if (video != null)
          video.setThumbnail(text);
        break;

      // Also clears pendingText, so a later translation element without a mapping targets nothing
      // rather than the video title labels.
      case 76:
        if (video != null)
          video.setTitle(text);
        pendingText = null;
        break;

      // Writes the text once and clears appName, so a second end element with no new opener
      // changes nothing.
      case 78:
        if (appName != null) {
          appName.setValue(text);
          appName = null;
        }
        break;

			case 79:
				translationMapping = null;
				break;

      case 82:
        userDetail = null;
        break;

			case 84:
				video = null;
				break;

			case 86:
				writingSystem = null;
				break;

			// Handles elements with no ordinal case by name, and names that are shared, such as
			// url or name, by their parent element; the first matching branch wins.
			default:
				if (name.equals("app-name") && (appName != null)) {
          appName.setValue(text);
				} else if (name.equals("api-key")) {
					project.getContext().getFirebase().setApiKey(text);
				} else if (name.equals("database-filename")) {
          project.setDatabaseFilename(text);
        } else if (name.equals("pin") && parentElement().equals("security")) {
          final SecurityScope scope = getApp().getSecurity();

          scope.setPin(text);
				} else if (name.equals("find")) {
					if (parentElement().equals("change") && (findReplace != null)) {
						// Decode escaped markup
						final String find =
							text.replaceAll("&lt;", "<").replaceAll("&gt;", ">");

						findReplace.setFind(find);
					}
				} else if (name.equals("font-name")) {
          if (font != null)
            font.setFontName(text);
				} else if (name.equals("font-family")) {
          if (writingSystem != null)
            writingSystem.setFontFamily(text);
				} else if (name.equals("form")) {
          // Form text is added under the lang read at the form's start, to the writing system's
          // display names or abbreviations depending on the parent; any other parent is ignored.
          if (writingSystem != null) {
            final LabelSource labels;

            if (parentElement().equalsIgnoreCase("display-names")) {
              labels = writingSystem.getDisplayNames();
            } else if (parentElement().equalsIgnoreCase("abbrev")) {
              labels = writingSystem.getAbbreviations();
            } else {
              labels = null;
            }

            if (labels != null)
              labels.add(lang, text);
          }
				} else if (name.equals("replace")) {
					if (parentElement().equals("change") && (findReplace != null)) {
						// Decode escaped markup
						final String replace =
							text.replaceAll("&lt;", "<").replaceAll("&gt;", ">");

						findReplace.setReplace(replace);
					}
        } else if (name.equals("online-url") && (video != null)) {
          video.setOnlineUrl(text);
				} else if (name.equals("package")) {
          project.setPackageName(text);
				} else if (name.equals("project-name")) {
					project.setProjectName(text);
				} else if (name.equals("project-description")) {
          project.setProjectDescription(text);
				} else if (name.equals("project-group")) {
          project.setProjectGroup(text);
				} else if (parentElement().equals("publishing")) {
          final OptionSet options = project.getPublishing();

          if (name.equals("project-url"))
            options.setProjectUrl(text);
          else if (name.equals("url"))
            options.setUrl(text);
				} else if (parentElement().equals("signing")) {
          // Under signing, the keystore and alias values go to the project's file store, one field
          // per element name.
          final FileStore store = project.getFileStore();

          if (name.equals("keystore"))
            store.setKeystore(text);
          else if (name.equals("keystore-password"))
            store.setKeystorePassword(text);
          else if (name.equals("alias"))
            store.setAlias(text);
          else if (name.equals("alias-password"))
            store.setAliasPassword(text);
				} else if (parentElement().equals("resigning")) {
          final PropertyStore props = project.getPropertyStore();

          if (name.equals("signing-identity"))
            props.setSigningIdentity(text);
          else if (name.equals("provisioning-profile"))
            props.setProvisioningProfile(text);
          else if (name.equals("ext-provisioning-profile"))
            props.setExtProvisioningProfile(text);
				} else if (parentElement().equals("device") && (device != null)) {
          if (name.equals("device-name"))
            device.setName(text);
          else if (name.equals("device-id"))
            device.setId(text);
          else if (name.equals("imei"))
            device.setImei(text);
          else if (name.equals("serial"))
            device.setSerial(text);
          else if (name.equals("android-id"))
            device.setAndroidId(text);
				} else if ((parentElement() != null) && parentElement().equals("audio-source") &&
				           (audioSource != null)) {
          if (name.equals("name"))
            audioSource.setName(text);
          else if (name.equals("folder"))
            audioSource.setFolder(text);
          else if (name.equals("address"))
            audioSource.setAddress(text);
          else if (name.equals("dam-id"))
            audioSource.setDamId(text);
				}
		}
	}

	/**
	 * Called twice per meta element, once for the null check and once for the add; an
	 * implementation that returned a new store on each call would receive the add in a different
	 * store from the one checked.
	 */
	protected abstract MetadataMap createMetaStore();

  /**
   * Reads attributes and opens the objects that endElement and readText later fill. Unlike
   * endElement, the cases are named constants, and unknown names reach the default and are
   * ignored.
   */
  @SuppressWarnings("unchecked")
	@Override
	protected void startElement(String name, Attributes attributes)
	{
		final ProjectKey key = ProjectKey.fromKey(name);

		switch (key) {
			case APP_DEFINITION:
        // The type attribute picks the platform through setPlatform, which falls back when it gets
        // null.
        final String context = attributes.getValue("type");
        setPlatform(AppContext.fromValue(context));

        final String programVersion = attributes.getValue("program-version");
        if (StringUtils.hasText(programVersion))
          project.setProgramVersion(programVersion);
        break;

			// A blank or missing lang stores the name under the "default" key; the empty value is
			// filled in when the end element supplies the text.
			case APP_NAME:
        final String appLang = attributes.getValue("lang");

        if (StringUtils.hasText(appLang))
          appName = project.getLocalizedNames().add(appLang, "");
        else
          appName = project.getLocalizedNames().add("default", "");
				break;

      case ABOUT:
        final String aboutEnabled = attributes.getValue("enabled");
        if (aboutEnabled != null)
          project.getAbout().setEnabled(Boolean.parseBoolean(aboutEnabled));
        break;

      case ANALYTICS:
        final String analyticsEnabled = attributes.getValue("enabled");
        // A value StringUtils.toBoolean cannot read counts as false.
        if (analyticsEnabled != null)
          getApp().getAnalytics().setEnabled(StringUtils.toBoolean(analyticsEnabled, false));
        break;

			case ANALYTICS_PROVIDER:
				readAnalyticsProvider(attributes);
				break;

      case ANALYTICS_PARAMETER:
        final String paramName = attributes.getValue("name");
        final String paramValue = attributes.getValue("value");

        // A parameter needs a non-blank name and value and an open provider; otherwise it is
        // dropped.
        if (StringUtils.hasText(paramName) && StringUtils.hasText(paramValue)) {
          if (analytics != null)
            analytics.getParameters().put(paramName, paramValue);
        }
        break;

      case ANDROID_SDK:
        final String minSdk = attributes.getValue("min");
        if (minSdk != null)
          project.setMinSdk(Integer.parseInt(minSdk));
        break;

			// Requires an open audio source. The methods are cleared first and rebuilt by
			// substring checks, so a value containing both method strings enables both and a
			// missing value leaves none.
			case ACCESS_METHODS:
        final String listStrings = attributes.getValue("value");
        audioSource.getAccessMethods().clear();
        if (listStrings != null)
        {
          if (listStrings.contains(AccessMethod.DOWNLOAD.getValue()))
            audioSource.getAccessMethods().add(AccessMethod.DOWNLOAD);
          if (listStrings.contains(AccessMethod.STREAM.getValue()))
            audioSource.getAccessMethods().add(AccessMethod.STREAM);
        }
				break;

      case AUDIO_SOURCE:
        readAudioSource(attributes);
        break;

			case APK_FILENAME:
        final String appendVersionStringA = attributes.getValue("append-version");
        if (appendVersionStringA != null) {
          final boolean appendVersionA =
                  Boolean.parseBoolean(appendVersionStringA);
          project.setVersionInFileName(appendVersionA);
        }
				break;

      case IPA_FILENAME:
        final String appendVersionStringB = attributes.getValue("append-version");
        if (appendVersionStringB != null) {
          final boolean appendVersionB =
                  Boolean.parseBoolean(appendVersionStringB);
          project.setIpaAppendVersion(appendVersionB);
        }
        break;

			case INSTALL_LOCATION:
        final String location = attributes.getValue("value");
        if (location != null) {
          final StorageLocation installLocation =
                  StorageLocation.fromValue(location);
          project.setStorageLocation(installLocation);
        }
				break;

			// A missing name becomes an empty id and enabled defaults to true; outside a changes
			// element, nothing is created.
			case CHANGE:
        if (changes != null) {
          final String changeName = attributes.getValue("name");
          final String changeId = changeName != null ? changeName : "";
          final String enabledAttr = attributes.getValue("enabled");
          boolean changeEnabled = true;

          if (StringUtils.hasText(enabledAttr))
            changeEnabled = Boolean.parseBoolean(enabledAttr);

          findReplace = changes.create(changeId);
          findReplace.setEnabled(changeEnabled);
        }
				break;

      case BORDER_IMAGE:
        final String borderPos = attributes.getValue("pos");
        final String borderOrient = attributes.getValue("orient");
        if ((borderPos != null) && (borderOrient != null)) {
          borderImage = getApp().getBorderImages().create(
                  BorderSide.fromValue(borderPos), Orientation.fromValue(borderOrient));
        }
        break;

      case BORDER_IMAGES:
        final String borderWidth = attributes.getValue("width");
        final String borderHeight = attributes.getValue("height");
        if (StringUtils.hasText(borderWidth))
          getApp().getBorderImages().setWidth(StringUtils.toInt(borderWidth));
        if (StringUtils.hasText(borderHeight))
          getApp().getBorderImages().setHeight(StringUtils.toInt(borderHeight));
        break;

			case BRANCH:
        final String enabledValue = attributes.getValue("enabled");
        final String branchKey = attributes.getValue("key");
        final ShareConfig shareConfig = getApp().getShare();

        shareConfig.setBranchEnabled(StringUtils.toBoolean(enabledValue, false));
        shareConfig.setBranchKey(branchKey);
        break;

      // The collection is marked unmodified once it is chosen, so loading does not count as a
      // change.
      case CHANGES:
        changes = createChanges(attributes.getValue("type"));
        changes.setModified(false);
        break;

			// Inside colors, the named entry is found or created, which avoids duplicate entries
			// for one name; outside colors, under background, the value becomes the background
			// color.
			case COLOR:
        if (colorScheme != null) {
          final String nameString = attributes.getValue("name");

          if (nameString != null) {
            color = colorScheme.find(nameString);

            if (color == null)
              color = colorScheme.create(nameString);
          }
        } else if (parentElement().equals("background")) {
          final String colorString = attributes.getValue("value");

          if (colorString != null)
            getApp().getBackground().setColor(colorString);
        }
				break;

			case COLOR_MAPPING:
				if (color != null) {
					final String theme = attributes.getValue("theme");
					final String hex = attributes.getValue("value");

					if ((theme != null) && (hex != null))
						color.setValue(theme, hex);
				}
				break;

			// Every typed colors element gets a new scheme from the subclass, but only the main
			// one is installed as the app's color set.
			case COLORS:
				final String colorsType = attributes.getValue("type");
				if (colorsType != null) {
          colorScheme = createColorScheme(colorsType);
          if (colorsType.equals("main")) {
            getApp().setColorSet(colorScheme);
          }
        }
				break;

			case COLOR_SCHEME:
				final String schemeName = attributes.getValue("name");
				if (schemeName != null)
          getApp().setColorSchemeName(schemeName);
        break;

      // Unknown theme names are ignored, and enabled and default are changed only when their
      // attributes are present.
      case COLOR_THEME:
        final String themeName = attributes.getValue("name");
        if (themeName != null) {
          final IndexField field = getApp().getColorThemes().find(themeName);
          if (field != null) {
            final String themeEnabled = attributes.getValue("enabled");
            if (themeEnabled != null) {
              final boolean isEnabled =
                      Boolean.parseBoolean(themeEnabled);
              field.setEnabled(isEnabled);
            }

            final String themeDefault = attributes.getValue("default");
            if (themeDefault != null) {
              final boolean isDefault =
                      Boolean.parseBoolean(themeDefault);
              field.setDefault(isDefault);
            }
          }
        }
        break;

			case COMPRESSION:
        final String allowCompression = attributes.getValue("enabled");

        if (allowCompression != null) {
          final boolean flag =
                  Boolean.parseBoolean(allowCompression);

          project.setCompressionEnabled(flag);
        }
				break;

      case DEEP_LINKING:
        final String linkingEnabledValue = attributes.getValue("enabled");
        final ShareConfig linkingShareConfig = getApp().getShare();

        linkingShareConfig.setDeepLinkingEnabled(StringUtils.toBoolean(linkingEnabledValue, false));
        break;

      case DESCRIPTION:
        if (userDetail != null)
          pendingText = userDetail.getDescription();
        break;

      case DEVICE:
        device = getApp().getSecurity().getDevices().create("");
        break;

			// Boolean.parseBoolean returns false for null, so a missing stop-on-expiry means the
			// app does not stop on expiry.
			case EXPIRY:
        final String etype = attributes.getValue("type");
        final String stopOnExpiry = attributes.getValue("stop-on-expiry");

        getApp().getExpiry().setType(ExpiryType.fromValue(etype));
        getApp().getExpiry().setStopOnExpiry(Boolean.parseBoolean(stopOnExpiry));
				break;

			// Parsed as year-month-day; an unreadable value leaves the stored expiry date
			// unchanged.
			case EXPIRY_DATE:
				final String expiryDate = attributes.getValue("value");
				final SimpleDateFormat dateFormat =
						new SimpleDateFormat("yyyy-MM-dd");
				try {
					final java.util.Date date = dateFormat.parse(expiryDate);
					final java.util.Calendar calendar =
					    Clock.toCalendar(date);
					getApp().getExpiry().setDate(calendar);
				} catch (ParseException ex) {
					// An unreadable date is ignored
				}
				break;

			case EXPIRY_DAYS:
        final String expiryDays = attributes.getValue("value");
        if (StringUtils.hasText(expiryDays)) {
          getApp().getExpiry().setDays(Integer.parseInt(expiryDays));
        }
				break;

			// A missing type becomes an empty string, which addFeature routes only to the security
			// config or to no config at all.
			case FEATURES:
        featureType = attributes.getValue("type");
        if (featureType == null)
          featureType = "";
				break;

			case FEATURE:
				final String featureName = attributes.getValue("name");
				final String featureValue = attributes.getValue("value");

				if ((featureName != null) && (featureValue != null))
					addFeature(featureName, featureValue);
				break;

			case FILENAME:
				readFormat(attributes);
				break;

			case FONT:
				final String fontName = attributes.getValue("family");

				if (fontName != null)
					font = getApp().getFonts().create(fontName);
				break;

			// The percent sign is stripped and the number kept as written; for example "12.5%" is
			// stored as 12.5, not 0.125.
			case FOREGROUND:
        final String inset = attributes.getValue("inset");

        if (StringUtils.hasText(inset)) {
          final String rawInset = inset.replace("%", "");
          final float percentInset = Float.parseFloat(rawInset);
          final double fraction = percentInset;

          getApp().getBackground().setForegroundInset(fraction);
				}
				break;

			// Stores the language for the text that follows; the form text in endElement and the
			// change name both read it.
			case FORM:
			case NAME:
				lang = attributes.getValue("lang");
				break;

      case GOOGLE_PLAY:
        final boolean verifyPlayStore =
                Boolean.parseBoolean(attributes.getValue("verify"));

        project.getPublishing().setVerifyGooglePlay(verifyPlayStore);
        break;

			// Audio and video sync modes are set even when their attributes are absent, whatever
			// SyncMode.fromValue makes of null.
			case SYNC_OPTIONS:
        final SyncMode audioSync =
                SyncMode.fromValue(attributes.getValue("audio"));
        project.getPublishing().setAudioSync(audioSync);

        final SyncMode videoSync =
                SyncMode.fromValue(attributes.getValue("video"));
        project.getPublishing().setVideoSync(videoSync);
        break;

      case SCRIPTURE_EARTH:
        final boolean notify =
                Boolean.parseBoolean(attributes.getValue("notify"));

        project.getPublishing().setNotifyScriptureEarth(notify);
        break;

      case IMAGE:
        readImage(attributes);
        break;

      // An open menu item's own images take precedence; otherwise the type attribute names the
      // image set.
      case IMAGES:
        final String fontSize = attributes.getValue("type");
        images = getImageList(fontSize);
        break;

      // Resets the host language list and the insertion index, so the writing systems that follow
      // are placed from position 0 in document order.
      case INTERFACE_LANGUAGES:
        interfaceLanguages = true;
        nextIndex = 0;
        getApp().getLanguages().reset();
        break;

			case KEYBOARD:
        keyboard = getApp().getKeyboards().create("");
        break;

      case LEXICAL_MODEL:
        lexicalModel = getApp().getLexicalModels().create("");
        break;

			// Link and link-id open the menu item's label sets for the translation elements that
			// follow.
			case LINK:
        if (menuItem != null)
          pendingText = menuItem.getLink();
				break;

      case LINK_ID:
        if (menuItem != null)
          pendingText = menuItem.getLinkId();
        break;

      // Each list item value becomes a new item on the user detail, and its labels receive the
      // translations that follow.
      case LIST_ITEM:
        if (userDetail != null) {
          final String itemValue = attributes.getValue("value");
          if (itemValue != null)
            pendingText = userDetail.addItem(itemValue).getLabels();
        }
        break;

			// Only type "bottom" picks the bottom menu; any other type, or none, picks the top
			// menu. Enabled defaults to true when absent.
			case MENU_ITEMS:
        final String menuItemsType = attributes.getValue("type");
        menu = (menuItemsType != null) && menuItemsType.equals("bottom") ?
                getApp().getBottomMenu() : getApp().getTopMenu();
        final String enabledStr = attributes.getValue("enabled");
        menu.setEnabled(StringUtils.toBoolean(enabledStr, true));
				break;

			case MENU_ITEM:
        if (menu != null) {
          final String menuItemType = attributes.getValue("type");
          menuItem = new MenuItem();
          menuItem.setType(MenuItemType.fromValue(menuItemType));
          menu.add(menuItem);
        }
				break;

      // A literal backslash followed by n becomes a real newline; for example, the four characters
      // a\nb become two lines.
      case META:
        final String metaName = attributes.getValue("name");
        final String metaLang = attributes.getValue("lang");
        final String metaValue = attributes.getValue("content");

        if (StringUtils.hasText(metaName) && (metaValue != null) && (createMetaStore() != null)) {
          final String cleanedMetaValue =
                  metaValue.replace("\\n", "\n");

          createMetaStore().add(metaName, metaLang, cleanedMetaValue);
        }
        break;

      case MULTIPLE_APKS:
        final String value2 = attributes.getValue("value");
        if (value2 != null) {
          boolean keys = StringUtils.toBoolean(value2, false);
          project.setMultipleApks(keys);
        }
        break;

			case PUBLISHING:
				final String publishingMode = attributes.getValue("mode");
				if (publishingMode != null) {
          final OptionSet options = project.getPublishing();
          options.setMode(PublishingMode.fromValue(publishingMode));
				}
				break;

			// securityMode is set even when mode is blank, so the styles and features nested here
			// always go to security.
			case SECURITY:
        final String modeString = attributes.getValue("mode");

        if (StringUtils.hasText(modeString)) {
          final SecurityMode mode = SecurityMode.fromValue(modeString);
          project.getContext().getSecurity().setMode(mode);
        }

        securityMode = true;
				break;

      case SPACE_BAR:
        if (keyboard != null) {
          final String typeString  = attributes.getValue("type");
          final String placeholder = attributes.getValue("value");

          keyboard.setSpaceBarMode(SpaceBarMode.fromValue(typeString));
          keyboard.setSpaceBarText(placeholder);
        }
        break;

			case STYLES:
        final String typeValue = attributes.getValue("type");
        styles = getStyleSet(typeValue);
				break;

			case STYLE:
        readStyle(attributes);
				break;

			case STYLE_DECL:
        readStyleDecl(attributes);
				break;

			// A trait goes to the innermost open target, in the order keyboard, lexical model,
			// writing system. With none open, use-system-language sets the language flag and any
			// other name is stored as a raw option.
			case TRAIT:
        final String traitName = attributes.getValue("name");
        final String traitValue = attributes.getValue("value");

        if ((traitName != null) && (traitValue != null)) {
          if (keyboard != null) {
            keyboard.put(traitName, traitValue);
          } else if (lexicalModel != null) {
            lexicalModel.put(traitName, traitValue);
          } else if (writingSystem != null) {
						applyTrait(traitName, traitValue);
					} else {
            if (traitName.equalsIgnoreCase("use-system-language")) {
              final boolean useSystem = Boolean.parseBoolean(traitValue);
              getApp().getLanguages().setUseSystemLanguage(useSystem);
            } else {
              // Any other trait is kept as a raw option
              project.getContext().getRawOptions().setValue(traitName, traitValue);
            }
					}
				}
				break;

			case TRANSLATION:
        String transLang = attributes.getValue("lang");
        if (StringUtils.isEmpty(transLang))
          transLang = LabelSource.DEFAULT_KEY;

        // appName doubles as the target that receives the translation's text. A translation
        // mapping takes precedence over pendingText, and with neither open nothing is targeted. A
        // missing or empty lang falls back to LabelSource.DEFAULT_KEY.
        if (translationMapping != null)
          appName = translationMapping.add(transLang, "");
        else if (pendingText != null)
          appName = pendingText.add(transLang, "");

        break;

			// Looks the mapping up in the security or main store depending on securityMode; it
			// stays open until its end element and takes precedence over pendingText for
			// translations.
			case TRANSLATION_MAPPING:
        final String mappingId = attributes.getValue("id");
        if (mappingId != null) {
          final TranslationStore translations = securityMode ?
            getApp().getSecurity().getTranslations() : getApp().getTranslations();

          this.translationMapping = translations.getMapping(mappingId);
        }
				break;

			// The default language is ignored inside security and is set only on the main store.
			case TRANSLATION_MAPPINGS:
        final String defaultLang = attributes.getValue("default-lang");

        if ((defaultLang != null) && ! securityMode) {
            final TranslationStore defaultTranslations =
                    getApp().getTranslations();

            defaultTranslations.setDefaultLanguage(defaultLang);
        }
				break;

      case VERSION:
        final String code2 = attributes.getValue("code");
        if (code2 != null)
          project.setVersionCode(Integer.parseInt(code2));

				final String versionName = attributes.getValue("name");
				if (versionName != null)
          project.setVersionName(versionName);
				break;

			// Either of the two named viewer types turns the external viewer on, while other
			// non-blank types leave the setting as it was. A blank or missing type turns it off.
			case VIEWER:
				final String type2 = attributes.getValue("type");
        if (StringUtils.hasText(type2)) {
          if (type2.equalsIgnoreCase("crosswalk") ||
                  type2.equalsIgnoreCase("geckoview")) {
            getApp().getFonts().getViewerOptions().setExternalViewer(true);
          }
        } else {
          // Disable support by default
          getApp().getFonts().getViewerOptions().setExternalViewer(false);
        }
				break;

      case IPA_VERSION:
        final String build = attributes.getValue("build");
        if (build != null)
          project.setIpaBuild(Integer.parseInt(build));

        final String ipaVersion = attributes.getValue("name");
        if (ipaVersion != null)
          project.setIpaVersionName(ipaVersion);
        break;

      // A URL switches away from the default repository; a missing branch is stored as an empty
      // string.
      case PWA_REPOSITORY:
        final String urlString = attributes.getValue("url");
        final String branchName = attributes.getValue("branch");
        if (urlString != null) {
          project.getPwa().setDefaultRepository(false);
          project.getPwa().setRepositoryUrl(urlString);
          project.getPwa().setRepositoryBranch(branchName != null ? branchName : "");
        }
        break;

      case PWA_MANIFEST:
        final String shortName = attributes.getValue("short-name");
        final String longName = attributes.getValue("name");
        if (longName != null)
          project.getPwa().setName(longName);
        if (shortName != null)
          project.getPwa().setShortName(shortName);
        break;

      // The literal text "null" is treated as absent and leaves the language unchanged.
      case PWA_TEXT:
        final String langString = attributes.getValue("lang");
        final String wsString = attributes.getValue("direction");
        if ((langString != null) && ! langString.equals("null"))
          project.getPwa().setLanguage(langString);
        if (wsString != null) {
          final TextDirection direction =
                  TextDirection.fromValue(wsString);
          project.getPwa().setTextDirection(direction);
        }
        break;

      case SIGNING_IDENTITY:
        final String identity = attributes.getValue("hash");
        if (identity != null) {
          final PropertyStore props = project.getPropertyStore();

          props.setSigningIdentityHash(identity);
        }
        break;

      case TITLE:
        if (userDetail != null)
          pendingText = userDetail.getTitle();
        else if (menuItem != null)
          pendingText = menuItem.getTitle();
        break;

      // The code is used both as the id and as the second creation argument; type is set even when
      // null, and required only when it is non-blank.
      case USER_DETAIL:
        final String code3 = attributes.getValue("code");
        if (code3 != null) {
          userDetail = getApp().getSecurity().getUserDetails().create(code3, code3);

          final String type4 = attributes.getValue("type");
          userDetail.setType(type4);

          final String required = attributes.getValue("required");
          if (StringUtils.hasText(required))
            userDetail.setRequired(StringUtils.toBoolean(required, false));
        }
        break;

      case VIDEO:
        readVideo(attributes);
        break;

      case THUMBNAIL:
        if (video != null) {
          final String frame = attributes.getValue("frame");

          if (frame != null) {
            final int index = StringUtils.toInt(frame);
            video.setThumbnailFrame(index);
          }
        }
        break;

      case PLACEMENT:
        readPlacement(attributes);
        break;

      // A missing type maps to ShareDomain.NONE; the value is added even when it is null.
      case URI:
        final String type3 = attributes.getValue("type");
        final ShareDomain domain = (type3 != null) ?
                ShareDomain.fromValue(type3) : ShareDomain.NONE;
        final String spec = attributes.getValue("value");
        final ShareConfig uriShareConfig = getApp().getShare();
        uriShareConfig.getUris().add(spec, domain);
        break;

			// enabled defaults to true when the attribute is missing or unreadable.
			case WRITING_SYSTEM:
        final String code = attributes.getValue("code");
        final String usage = attributes.getValue("type");
        final String wsEnabled = attributes.getValue("enabled");

        addWritingSystem(code, usage,
                StringUtils.toBoolean(wsEnabled, true));
				break;

			default:
				break;
		}
	}

	/**
	 * The base setup runs first; then a fresh features list is started, so each parse collects
	 * only its own keys.
	 */
	@Override
	public void startDocument()
	{
		super.startDocument();
		features = new ArrayList();
	}

  /**
   * The steps run in this order: base end first, then the minimum SDK, then the digest providers,
   * then the message, access and color fix-ups on the fully loaded project.
   */
  @SuppressWarnings("unchecked")
	@Override
	public void endDocument()
	{
    super.endDocument();

		final AppHost project = getProject();
		final FeatureList featureList = project.buildFeatureList();

    // The minimum SDK is only raised, never lowered; for example, a project minimum of 19 with a
    // feature list minimum of 21 becomes 21.
    final int minSdk = project.getMinSdk();
    if (minSdk < featureList.getMinSdk())
      project.setMinSdk(featureList.getMinSdk());

    // When fullscreen is off, every FCBH_DIGEST analytics provider recomputes its digest.
    if (! this.project.isFullscreenEnabled()) {
      for (AnalyticsProvider provider :
              (Iterable<AnalyticsProvider>) getApp().getAnalytics().getProviders()) {
        if (provider.getProviderKind() == ProviderKind.FCBH_DIGEST)
          provider.recomputeDigest();
      }
    }

    applyDefaults();
    fixAccessDefaults();
		normalizeColors();
	}

	/**
	 * Moves an existing language, or a new one marked for interface use, to position nextIndex and
	 * advances the index, so the nth language under interface-languages lands at index n-1. A code
	 * already in the list is removed first so it is not listed twice.
	 */
	protected Language createTranslation(String code)
	{
	  final LanguageList languages = getApp().getLanguages();

    Language language = languages.findByCode(code);
	  if (language == null) {
	    language = new Language(code);
      language.addUse(LanguageUse.INTERFACE);
		} else {
	    languages.remove(language);
    }

		languages.insert(nextIndex, language);
		nextIndex++;

		return language;
	}

	/**
	 * The default ignores uses and returns a language only inside interface-languages; elsewhere
	 * it returns null and writingSystem stays null.
	 */
	protected Language createWritingSystem(String code, EnumSet uses)
	{
    if (interfaceLanguages)
      return createTranslation(code);
    else
      return null;
	}

	/**
	 * Routes text by the name of its parent element; an open fill takes the text whenever the
	 * earlier branches do not match, ahead of lexical-model and video.
	 */
	protected void readText(String text)
	{
		final String name = parentElement();

		if (name.equals("font")) {
			if (font != null) {
        font.setFilename(text);
        font.setFormat(format);
			}
		} else if (name.equals("about")) {
      project.getAbout().setText(text);
		} else if (name.equals("border-image") && (borderImage != null)) {
			borderImage.setPath(text);
		} else if (name.equals("expiry")) {
			getApp().getExpiry().setMessage(text);
    } else if (name.equals("keyboard") && (keyboard != null)) {
      keyboard.setFile(text);
      // A file name ending in js is also recorded as the keyboard's script file.
      if (StringUtils.endsWith(text, "js"))
        keyboard.setScriptFile(text);
		} else if (fill != null) {
			// Image file names are normalized
			fill.setPath(StringUtils.normalize(text));
		} else if (name.equals("lexical-model") && (lexicalModel != null)) {
      lexicalModel.setFile(text);
    } else if (name.equals("video") && (video != null)) {
      video.setFilename(text);
		}
	}

  protected abstract IndexSet createColorScheme(String type);

  public AppHost getProject()
  {
    return project;
  }

  protected AppSettings getApp()
  {
    return project.getContext();
  }

  /**
   * An open image list's current entry is preferred; otherwise the parent element picks the
   * foreground or background image, and anything else yields null so readImage does nothing.
   */
  protected BorderImageSpec currentFill()
  {
    final BorderImageSpec fill;

    if (images != null) {
      fill = images.getCurrent();
    } else if (parentElement().equals("foreground")) {
      fill = getApp().getBackground().getForegroundImage();
    } else if (parentElement().equals("background")) {
      fill = getApp().getBackground().getBackgroundImage();
    } else {
      fill = null;
    }

    return fill;
  }

  /**
   * An open menu item's images take precedence over a named set; with neither, the result is null
   * and image elements fall back to currentFill's foreground and background choice.
   */
  protected ImageEntries getImageList(String fontSize)
  {
    final ImageEntries list;

    if (menuItem != null) {
      list = menuItem.getImages();
    } else if (fontSize != null) {
      list = getFontSet(fontSize);
    } else {
      list = null;
    }

    return list;
  }

  /**
   * The default ignores the type and always returns the main text options; subclasses can override
   * it to choose by type.
   */
  protected TextOptions getStyleSet(String fontSize)
  {
    return getApp().getTextOptions();
  }

  protected String getFeatureType()
  {
    return featureType;
  }

  /**
   * Looks up the image set whose name matches the images element's type attribute.
   */
  protected ImageEntries getFontSet(String fontSize)
  {
    return getApp().getImageSets().find(fontSize);
  }

  /**
   * The default ignores the type and returns the app's single changes collection.
   */
  protected AnnotationSource createChanges(String type)
  {
    return getApp().getChanges();
  }

  /**
   * A null name yields null, which readStyle and readStyleDecl treat as no open style; otherwise
   * the rule returned by getStyle is marked unmodified before it is handed back.
   */
  protected CssRule findOrCreateStyle(String name, TextOptions options)
  {
    CssRule style = null;
    if (name != null) {
      style = options.getStyle(name);
      style.setModified(false);
    }

    return style;
  }
}
