/*
 * Holds one font's family, file details, font name, sample text and style properties, which live
 * in an AppConfig owned by the font. addProperty writes into that AppConfig. The language-override
 * and feature-settings helpers read two fixed property names back from it.
 */
package app.fonts;

import core.AppConfig;

/**
 * A font of the app (font): its family, file name and format, font name, sample text and the
 * style properties declared for it.
 */
public class FontSettings {

	private final String family;
	private String filename;
	private String format;
	private String fontName;
	private String defaultText;
	/**
	 * Created with the font and never replaced, so getProperties always returns the same object
	 * that addProperty fills.
	 */
	private final AppConfig properties = new AppConfig();

	public FontSettings(String family) {
		this.family = family;
	}

	public String getFamily() {
		return family;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public void setFontName(String fontName) {
		this.fontName = fontName;
	}

	public String getDefaultText() {
		return defaultText;
	}

	public void setDefaultText(String defaultText) {
		this.defaultText = defaultText;
	}

	/**
	 * The style properties of the font (style-decl inside font), by name.
	 */
	public AppConfig getProperties() {
		return properties;
	}

	public void addProperty(String name, String value) {
		properties.setValue(name, value);
	}

	public String getLanguageOverride() {
		return properties.getString("font-language-override");
	}

	public boolean hasLanguageOverride() {
		// The override counts as set when the stored string is not empty; the same rule applies to
		// feature settings below.
		return !getLanguageOverride().isEmpty();
	}

	public String getFeatureSettings() {
		return properties.getString("font-feature-settings");
	}

	public boolean hasFeatureSettings() {
		return !getFeatureSettings().isEmpty();
	}
}
