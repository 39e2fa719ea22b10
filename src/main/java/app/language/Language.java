/*
 * Gathers the settings of one language: its code, the uses it serves, its display names and
 * abbreviations, font, keyboard, text direction and an AppConfig of features. The code doubles as
 * the name, so setName changes what getCode returns. Every setting has a default that a new
 * instance starts with: enabled, 100 percent font size, left-to-right text and no uses.
 */
package app.language;

import java.util.EnumSet;

import core.AppConfig;
import core.LabelSource;
import core.TextDirection;
import t8.LanguageUse;

/**
 * A language or writing system of the app (writing-system, interface-languages): its code, uses,
 * names, font and direction, keyboard and features.
 */
public class Language {

	/**
	 * Not final, because setName reassigns it.
	 */
	private String code;
	/**
	 * Starts empty and is filled by addUse. Being an EnumSet, it keeps each use once, however
	 * often it is added.
	 */
	private final EnumSet<LanguageUse> uses = EnumSet.noneOf(LanguageUse.class);
	private final LabelSource displayNames = new LabelSource();
	private final LabelSource abbreviations = new LabelSource();
	private final AppConfig config = new AppConfig();
	private boolean enabled = true;
	private String fontFamily;
	/**
	 * 100 means the base size; 120, for example, draws the text a fifth larger.
	 */
	private int fontRelativeSize = 100;
	private String keyboardId;
	/**
	 * isRightToLeft is true only for RIGHT_TO_LEFT, so any other direction counts as not right to
	 * left.
	 */
	private TextDirection textDirection = TextDirection.LEFT_TO_RIGHT;

	public Language(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	/**
	 * Renames the writing system: its name is its code.
	 */
	public void setName(String name) {
		this.code = name;
	}

	public EnumSet<LanguageUse> getUses() {
		return uses;
	}

	public void addUse(LanguageUse use) {
		uses.add(use);
	}

	public LabelSource getDisplayNames() {
		return displayNames;
	}

	public LabelSource getAbbreviations() {
		return abbreviations;
	}

	/**
	 * The writing-system features of this language.
	 */
	public AppConfig getConfig() {
		return config;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setFontFamily(String fontFamily) {
		this.fontFamily = fontFamily;
	}

	/**
	 * The font size relative to the base size, in percent.
	 */
	public int getFontRelativeSize() {
		return fontRelativeSize;
	}

	public void setFontRelativeSize(int fontRelativeSize) {
		this.fontRelativeSize = fontRelativeSize;
	}

	public void setKeyboardId(String keyboardId) {
		this.keyboardId = keyboardId;
	}

	public boolean isRightToLeft() {
		return textDirection == TextDirection.RIGHT_TO_LEFT;
	}

	public void setTextDirection(TextDirection textDirection) {
		this.textDirection = textDirection;
	}
}
