/*
 * Holds fixed default values for app settings in three tables of string arrays and copies them
 * into an AppConfig. Rows of the setting and reference tables start with a context code, and the
 * apply methods pick rows by whether the given AppContext is RAB ("R") or any other context ("S"),
 * so one set of tables serves both kinds of app. The ePUB table has no context column and is
 * copied whole. Setting defaults can be applied two ways: applyDefaults sends each chosen row
 * through addValue, while applyDefaultsFor takes an explicit context and sends the rows through
 * setValue.
 */
package app.settings;

import app.settings2.AppContext;
import media.AccessMethod;
import core.AppConfig;
import model.DownloadMode;
import core.PlayButtonSize;
import core.PlayButtonStyle;

/**
 * Declared abstract and holding only static members, so callers use its static methods directly.
 */
public abstract class DefaultSettings {

	/**
	 * Copies every row of epubTocDefaults into config through addValue; the app context plays no
	 * part here, unlike the other two apply methods.
	 */
	public static void applyEpubTocDefaults(AppConfig config) {
		for (String[] s: epubTocDefaults) {
			// Each row is {key, default}, so index 0 is the key and index 1 the value.
			String key = s[0];
			String def = s[1];
			config.addValue(key, def);
		}
	}
	
	/**
	 * Applies the reference, footnote, cross-reference, context menu and study Bible defaults that
	 * match appContext, always through addValue and with the same context rule as the setting
	 * defaults.
	 */
	public static void applyReferenceDefaults(AppContext appContext, AppConfig config) {
		
		// Only AppContext.RAB selects the "R" rows; any other context, including null, counts as
		// studio or player and selects the "S" rows.
		boolean isRab = (appContext == AppContext.RAB);
		boolean isStudioOrPlayer = !isRab;

		for (String[] s: referenceDefaults) {

			/* Context column: "S" applies when not RAB, "R" applies to RAB */
			String context = s[0];
			// Column 0 is the context code, column 1 the key and column 2 the default value.
			String key = s[1];
			String def = s[2];

			// A row applies when its code contains the letter for this context; "-" only fills the
			// unused slot. For example, under RAB, "S-" fails both tests and is skipped, while
			// "-R" and "SR" pass.
			boolean applyDefault = (isRab && context.contains("R")) || (isStudioOrPlayer && context.contains("S"));
			if (applyDefault) {
				config.addValue(key, def);
			}
		}
	}

	/**
	 * Shared by applyDefaults and applyDefaultsFor. It filters settingDefaults by context the same
	 * way as the reference defaults, then writes each chosen row with setValue when override is
	 * true or with addValue when it is false.
	 */
	private static void applySettingDefaults(AppContext appContext, AppConfig config, boolean override) {

		boolean isRab = (appContext == AppContext.RAB);
		boolean isStudioOrPlayer = !isRab;

		// Rows are applied in table order. Keys listed twice are split between an "S-" and a "-R"
		// row, so no key is written twice for one context.
		for (String[] s: settingDefaults) {

			String context = s[0];
			String key = s[1];
			String def = s[2];

			// For a studio or player context, {"S-", "history", "true"} passes and {"-R",
			// "history", "false"} is skipped, so history receives only the "true" default there;
			// under RAB the reverse holds.
			boolean applyDefault = (isRab && context.contains("R")) || (isStudioOrPlayer && context.contains("S"));
			if (applyDefault) {
				// The flag only chooses which AppConfig call is made; which rows apply does not
				// depend on it.
				if (override) {
					config.setValue(key, def);
				}
				else {
					config.addValue(key, def);
				}
			}
		}
	}

	/**
	 * Fills setting defaults for the context the ReaderConfig itself reports, with override false
	 * so every matching row goes through addValue.
	 */
	public static void applyDefaults(ReaderConfig readerConfig) {
		AppConfig config = readerConfig.getAppConfig();
		applySettingDefaults(readerConfig.getAppContext(), config, false);
	}

	/**
	 * Uses the context passed by the caller instead of the reader config's own, and passes
	 * override true so every matching row goes through setValue.
	 */
	public static void applyDefaultsFor(ReaderConfig readerConfig, AppContext appContext) {
		applySettingDefaults(appContext, readerConfig.getAppConfig(), true);
	}

	/**
	 * Rows are {context, key, default}. Some defaults come from enum getValue calls, which are
	 * evaluated once when the class is initialised. Keys that appear twice, such as history or
	 * annotation-notes, carry "S-" on one row and "-R" on the other, so each context takes one of
	 * them. A key with only an "S-" row, such as user-accounts, gets no default under RAB.
	 */
	private static final String[][] settingDefaults = {
		
		/* General */
		{"SR", "app-layout-direction", "ltr"},
		{"SR", "search", "true"},
		{"SR", "search-input-buttons", "true"},
		{"SR", "search-whole-words-show", "true"},
		{"SR", "search-whole-words-default", "true"},
		{"SR", "search-accents-show", "false"},
		{"SR", "search-accents-default", "false"},
		{"SR", "search-accents-to-remove", "\\u0300 \\u0301 \\u0302 á>a à>a è>e é>e"},
		{"SR", "start-at-reference", ""},
		{"SR", "start-at-reference-always", "false"},
		{"SR", "splash-screen", "false"},
		{"SR", "splash-screen-duration", "800"},
		{"SR", "splash-screen-ios", "false"},
		{"SR", "splash-screen-duration-ios", "800"},

		/* Annotations */
		{"S-", "annotation-bookmarks", "true"},
		{"S-", "annotation-notes", "true"},
		{"S-", "annotation-highlights", "true"},
		{"S-", "annotation-share-email", ""},
		{"S-", "annotation-share-subject", ""},
		{"S-", "annotation-max-select", "20"},
		{"-R", "annotation-bookmarks", "false"},
		{"-R", "annotation-notes", "false"},
		{"-R", "annotation-highlights", "false"},
		
		/* History */
		{"S-", "history", "true"},
		{"-R", "history", "false"},

		/* Library options */
		{"SR", "book-select", "list"},
		{"SR", "book-group-titles", "true"},
		{"S-", "book-show-glossary", "true"},
		{"SR", "book-swipe-between-books", "true"},
		{"SR", "pinch-zoom", "true"},
		{"SR", "text-size-min", "10"},
		{"SR", "text-size-max", "60"},
		{"SR", "full-screen-double-tap", "true"},
		{"SR", "text-font-size-slider", "true"},
		{"SR", "text-line-height-slider", "true"},
		
		/* Audio */
		{"SR", "audio-allow-turn-on-off", "true"},
		{"SR", "audio-turn-on-at-startup", "false"},
		{"SR", "audio-phrase-end-chars", ". ? ! : ; ,"},
		{"SR", "audio-goto-next-chapter", "true"},
		{"SR", "audio-goto-next-book", "false"},
		{"SR", "audio-pause-on-phone-call", "true"},
		{"SR", "audio-search-all", "true"},
		{"SR", "audio-no-media-file", "false"},
		{"SR", "audio-seekbar-style", SeekbarStyle.SHOW_IF_NO_TIMING_INFO.getValue()},
		{"SR", "audio-highlight-phrase", "true"},
		{"SR", "audio-speed", "1.0"},
		{"SR", "audio-access-method", AccessMethod.DOWNLOAD.getValue()},
		{"SR", "audio-download-mode", DownloadMode.ALWAYS_PROMPT.getValue()},
		{"SR", "audio-play-button-size", PlayButtonSize.NORMAL.getValue()},
		{"SR", "audio-play-button-style", PlayButtonStyle.ARROW.getValue()},
		{"SR", "audio-repeat-mode-button", "true"},
		{"SR", "audio-repeat-mode-hint", "true"},
		{"SR", "audio-repeat-selection-button", "true"},
		{"SR", "audio-repeat-selection-wait-time", "2000"},
		{"SR", "audio-download-manager", "true"},
		{"S-", "text-select-play-audio", "true"},
		{"-R", "text-select-play-audio", "false"},
		
		/* Video */
		{"SR", "video-allow-fullscreen", "true"},
		{"SR", "video-show-titles", "true"},
		{"SR", "video-full-screen-width", "true"},
		{"SR", "video-youtube-related-same-channel", "true"},
		{"SR", "video-access-method", AccessMethod.STREAM.getValue()},

		/* Scripture text display */
		{"S-", "show-chapter-numbers", "true"},
		{"S-", "show-verse-numbers", "true"},
		{"S-", "chapter-number-format", "drop-cap"},
		{"SR", "verse-layout", "paragraphs"},
		{"S-", "wj-enabled", "false"},
		{"SR", "show-red-letters", "true"},
		{"SR", "show-glossary-words", "true"},
		{"SR", "show-illustrations", "false"},
		{"SR", "zoom-illustrations", "true"},
		{"SR", "resize-illustrations", "true"},
		{"SR", "resize-illustrations-width", "480"},
		{"SR", "backgrounds-crop", "true"},
		{"SR", "backgrounds-resize", "true"},
		{"SR", "backgrounds-resize-width", "1080"},
		{"S-", "scripture-refs-display", "popup"},
		{"S-", "scripture-refs-display-from-popup", "popup"},
		{"SR", "show-chapter-number-on-app-bar", "true"},
		{"SR", "show-chapter-selector", "true"},
		{"S-", "show-chapter-selector-after-book", "true"},
		{"S-", "show-verse-selector", "true"},
		
		{"SR", "display-images-in-bible-text", "normal"},
		{"SR", "display-videos-in-bible-text", "normal"},
		
		{"-R", "show-chapter-numbers", "false"},
		{"-R", "show-verse-numbers", "false"},
		{"-R", "chapter-number-format", "none"},
		{"-R", "show-chapter-selector-after-book", "false"},
		{"-R", "show-verse-selector", "false"},

		/* Bible text features */
		{"S-", "hide-empty-verses", "true"},
		{"SR", "hide-empty-chapters", "true"},
		{"S-", "hide-verse-number-1", "true"},
		{"S-", "verse-of-the-day", "false"},
		{"S-", "verse-of-the-day-default", "false"},
		{"S-", "verse-of-the-day-time", "12:00"},
		{"S-", "verse-of-the-day-christmas-date", "default"},
		{"S-", "verse-of-the-day-easter-date", "western"},
		{"S-", "verse-of-the-day-book-collection", ""},
		{"S-", "verse-of-the-day-style", "default"},
		{"SR", "daily-reminder", "false"},
		{"SR", "daily-reminder-default", "false"},
		{"SR", "daily-reminder-time", "07:30"},

		/* Text on image, text on video and watermark */
		{"S-", "text-on-image", "false"},
		{"S-", "text-on-image-video", "false"},
		{"S-", "text-on-image-watermark-width", "20"},
		{"S-", "text-on-image-watermark-margin", "1"},
		{"S-", "text-on-image-watermark-position", "bottom-right"},

		/* Layout configurations */
		{"S-", "layout-config-change-nav-drawer-menu", "true"},
		{"S-", "layout-config-change-toolbar-button", "true"},
		{"S-", "layout-config-change-viewer-button", "true"},
		{"S-", "layout-config-first-launch", "false"},

		/* Security options */
		{"SR", "security-prevent-screenshots", "false"},

		/* Settings screen */
		{"SR", "settings-app-layout-direction", "false"},
		{"SR", "settings-book-selection", "true"},
		{"SR", "settings-interface-language", "true"},
		
		{"S-", "settings-red-letters", "false"},
		{"SR", "settings-daily-reminder", "false"},
		{"SR", "settings-daily-reminder-time", "false"},
		{"S-", "settings-verse-of-the-day", "false"},
		{"S-", "settings-verse-of-the-day-time", "false"},
		{"S-", "settings-verse-of-the-day-book-collection", "false"},
		{"SR", "settings-display-images-in-bible-text", "true"},
		{"SR", "settings-display-videos-in-bible-text", "true"},
		{"SR", "settings-show-border", "true"},
		{"S-", "settings-verse-numbers", "true"},
		{"S-", "settings-verse-layout", "true"},
		{"S-", "settings-verse-selection", "true"},
		{"S-", "settings-glossary-links", "true"},
		
		{"SR", "settings-audio-highlight-phrase", "true"},
		{"SR", "settings-audio-speed", "true"},
		{"SR", "settings-audio-download-mode", "true"},
		{"SR", "settings-audio-access-method", "true"},

		{"SR", "settings-video-access-method", "true"},

		{"SR", "settings-keep-screen-on", "true"},
		{"SR", "settings-share-usage-data", "true"},

		/* Share app and app download */
		{"SR", "share-app-link", "false"},
		{"SR", "share-download-app-link", "false"},
		{"SR", "share-download-app-link-url", ""},
		{"SR", "share-apk-file", "true"},
		
		/* User accounts */
		{"S-", "user-accounts", "false"},
		{"S-", "user-account-data-deletion-url", ""},

	};

	/**
	 * Rows are {key, default} with no context column; applyEpubTocDefaults copies every row.
	 */
	private static final String[][] epubTocDefaults = {
		
		/* ePUB table of contents */
		{"epub-toc-book-names", "true"},
		{"epub-toc-chapter-numbers", "true"},
		{"epub-toc-section-headings", "true"},
	};
	
	/**
	 * Rows are {context, key, default} and are read only by applyReferenceDefaults. Each key
	 * appears once, so an "S-" row such as ref-parse-glossary simply gets no default under RAB.
	 */
	private static final String[][] referenceDefaults = {

		/* References */
		{"SR", "show-scripture-refs", "true"},
		{"SR", "ref-chapter-verse-separator", ":"},
		{"SR", "ref-verse-range-separator", "-"},
		{"SR", "ref-verse-list-separator", ","},
		{"SR", "ref-chapter-range-separator", "—"},
		{"SR", "ref-chapter-list-separator", ";"},
		{"SR", "ref-extra-material", ""},
		{"S-", "ref-parse-introductions", "false"},
		{"S-", "ref-parse-glossary", "false"},
		
		/* Footnotes */
		{"SR", "show-footnotes", "true"},
		{"SR", "footnote-caller-type", "default"},
		{"SR", "footnote-caller-symbol", ""},
		{"SR", "footnote-caller-no-caller-to-auto", "true"},

		/* Cross-references */
		{"SR", "show-cross-refs", "true"},
		{"SR", "crossref-caller-type", "default"},
		{"SR", "crossref-caller-symbol", ""},
		{"SR", "crossref-caller-no-caller-to-auto", "true"},
		
		{"SR", "numerals-type", "default"},
		
		/* Context menu */
		{"SR", "bc-allow-copy-text", "true"},
		{"SR", "bc-allow-long-press-select", "true"},
		{"SR", "bc-allow-share-text", "true"},
		{"S-", "bc-allow-text-on-image", "true"},
		{"S-", "bc-allow-text-on-image-edit-text", "true"},
		{"S-", "bc-allow-verse-of-the-day", "true"},

		{"SR", "bc-allow-share-audio", "false"},
		{"SR", "bc-allow-share-video", "false"},

		{"SR", "bc-layout-allow-single-pane", "true"},
		{"S-", "bc-layout-allow-two-pane", "true"},
		{"S-", "bc-layout-allow-verse-by-verse", "true"},

		{"SR", "bc-layout-selector-single-pane", "true"},
		{"S-", "bc-layout-selector-two-pane-1", "true"},
		{"S-", "bc-layout-selector-two-pane-2", "true"},
		{"S-", "bc-layout-selector-verse-by-verse-1", "true"},
		{"S-", "bc-layout-selector-verse-by-verse-2", "true"},

		{"SR", "bc-layout-restricted", "false"},

		/* Study Bible */
		{"S-", "study-bible-explanatory-text-box", "false"},
		{"S-", "study-bible-explanatory-text-collapsible", "false"},
		{"S-", "study-bible-sidebars-collapsible", "true"},
		{"S-", "study-bible-footnote-keyword-links", "true"},

	};

}
