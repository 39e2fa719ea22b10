/*
 * A raw list of notes; reset just removes every entry.
 */
package notes;

import java.util.ArrayList;

/**
 * Notes gathered while a book's text is read; emptied when the book is reset.
 */
public class NoteStore extends ArrayList {

	public void reset() {
		clear();
	}
}
