/*
 * A mutable holder for one page's settings. The page number is fixed at construction, and every
 * other field starts as null and is filled by its setter.
 */
package app.settings;

import core.AppConfig;

/**
 * Settings of one page of a book, kept by page number: title, image and text settings, and the
 * page element's image, character and background.
 */
public class PageStyle {

	/**
	 * The only final field, which identifies the page for the object's whole life.
	 */
	private final int pageNumber;
	private String title;
	/**
	 * The image and text settings are separate AppConfig objects. The setters keep the reference
	 * they are given and do not copy it.
	 */
	private AppConfig imageSettings;
	private AppConfig textSettings;
	private String image;
	private String character;
	private Object background;

	public PageStyle(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	public int getPageNumber() {
		return pageNumber;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public AppConfig getImageSettings() {
		return imageSettings;
	}

	public void setImageSettings(AppConfig settings) {
		imageSettings = settings;
	}

	public AppConfig getTextSettings() {
		return textSettings;
	}

	public void setTextSettings(AppConfig settings) {
		textSettings = settings;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public void setChar(String character) {
		this.character = character;
	}

	public void setBackground(Object background) {
		this.background = background;
	}
}
