/*
 * Keeps fonts in the order they were created, together with one ViewerOptions object for the text
 * viewer. create builds and appends a font, the first font serves as the default, and findFont
 * looks one up by family.
 */
package app.fonts;

import java.util.ArrayList;

/**
 * The app's fonts, in document order, and the options of the text viewer that shows them.
 */
public class FontList extends ArrayList<FontSettings> {

	private final ViewerOptions viewerOptions = new ViewerOptions();

	/**
	 * Adds a new font of the given family and returns it.
	 */
	public FontSettings create(String family) {
		FontSettings font = new FontSettings(family);
		add(font);
		return font;
	}

	public ViewerOptions getViewerOptions() {
		return viewerOptions;
	}

	/**
	 * The default font: the first one read; null when there are no fonts.
	 */
	public FontSettings getDefault() {
		return isEmpty() ? null : get(0);
	}

	/**
	 * The font of the family, null when there is none.
	 */
	public FontSettings findFont(String family) {
		for (FontSettings font : this) {
			// Exact, case-sensitive match on family; if two fonts share a family, the earlier one
			// is returned.
			if (font.getFamily().equals(family)) {
				return font;
			}
		}
		return null;
	}
}
