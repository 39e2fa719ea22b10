/*
 * Holds the web app's names, description, colours, scope, language and text direction, plus the
 * repository settings, all filled by a reader through setters. Only defaultRepository starts with
 * a value; every other field stays null until it is set.
 */
package c8;

import core.TextDirection;

/**
 * Builder data of the web app (pwa-* elements). The setter names are those the reader calls; the
 * element each value comes from is noted where the name does not tell it.
 */
public class PwaSettings {

	private String background;
	private String description;
	private String scope;
	private String themeColor;
	/**
	 * Starts true, so the default repository holds unless a reader calls
	 * setDefaultRepository(false). The url and branch fields are kept whatever this flag holds.
	 */
	private boolean defaultRepository = true;
	private String repositoryUrl;
	private String repositoryBranch;
	private String name;
	private String shortName;
	private String language;
	private TextDirection textDirection;

	/**
	 * Takes the pwa-app-store-link text.
	 */
	public void setBackground(String background) {
		this.background = background;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Takes the pwa-play-link text.
	 */
	public void setScope(String scope) {
		this.scope = scope;
	}

	public void setThemeColor(String themeColor) {
		this.themeColor = themeColor;
	}

	public void setDefaultRepository(boolean defaultRepository) {
		this.defaultRepository = defaultRepository;
	}

	public void setRepositoryUrl(String repositoryUrl) {
		this.repositoryUrl = repositoryUrl;
	}

	public void setRepositoryBranch(String repositoryBranch) {
		this.repositoryBranch = repositoryBranch;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public void setTextDirection(TextDirection textDirection) {
		this.textDirection = textDirection;
	}
}
