/*
 * Picks a colour value for a numbered slot by cycling through a palette and reading that entry's
 * value in one theme.
 */
package app.settings;

import app.index.IndexEntry;
import app.index.IndexSet;
import d8.IndexValue;

/**
 * Colour values for the colours that book collections add to the app colours
 * (BibleNavigator.buildIndexes). Inferred: the value is taken from a palette of colours, such as
 * the "books" colours of the app definition, by position.
 */
public class VerseFormatter {

	/**
	 * The value in the theme of the palette colour at the index, counted round the palette; "" when
	 * the palette is empty or that colour has no value in the theme. For example, with a palette of
	 * 3 colours, index 4 takes the second colour.
	 */
	public static String format(IndexSet palette, String theme, int index) {
		if (palette == null || palette.isEmpty()) {
			return "";
		}
		// The modulo wraps the index round the palette: with 3 entries, index 7 takes entry 1.
		IndexEntry entry = palette.get(index % palette.size());
		for (IndexValue value : entry.getValues()) {
			// The theme is matched exactly and case-sensitively, and the first matching value
			// wins.
			if (value.getTheme().equals(theme)) {
				return value.getValue();
			}
		}
		return "";
	}
}
