/*
 * An ordered list of changes applied one after another to the tail of a text, with a modified flag
 * that only the caller sets.
 */
package annotation;

import java.util.ArrayList;

import c8.Change;

/**
 * A set of find/replace changes (changes), in document order, and whether it was changed since it
 * was loaded.
 */
public class AnnotationSource extends ArrayList<Change> {

	private boolean modified;

	/**
	 * Adds a new change with the given id and returns it.
	 */
	public Change create(String id) {
		Change change = new Change(id);
		add(change);
		return change;
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}

	/**
	 * The text with the enabled changes applied in order, from the offset on.
	 */
	public String annotate(String text, int offset) {
		// The offset must lie within the text; for "abcdef" at offset 2, "ab" is kept as it is and
		// the changes run over "cdef" only, each on the previous one's output.
		String rest = text.substring(offset);
		for (Change change : this) {
			rest = change.apply(rest);
		}
		return text.substring(0, offset) + rest;
	}
}
