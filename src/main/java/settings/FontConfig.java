/*
 * Extends LayoutGroup with a font source that setSource stores; the source stays null until it is
 * set.
 */
package settings;

import app.settings.LayoutGroup;

/**
 * The font choice of a book: a LayoutGroup of font names, plus where the fonts come from.
 */
public class FontConfig extends LayoutGroup {

	private FontSource source;

	public void setSource(FontSource source) {
		this.source = source;
	}
}
