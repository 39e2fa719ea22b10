/*
 * Immutable pair of a verse label and a colour number; colour 0 marks a plain bookmark and any
 * other number a highlight.
 */
package app.bookmark;

/**
 * A verse the reader marked: a bookmark, a highlight (with its colour) or a note.
 */
public class Bookmark {

	private final String verse;
	private final int colorIndex;

	public Bookmark(String verse, int colorIndex) {
		this.verse = verse;
		this.colorIndex = colorIndex;
	}

	public String getVerse() {
		return verse;
	}

	/**
	 * The number of the highlight colour.
	 */
	public int getColorIndex() {
		return colorIndex;
	}
}
