/*
 * A list of themes searched by code with a linear scan, so when two themes share a code only the
 * earlier one is ever found.
 */
package app.index;

import java.util.ArrayList;

/**
 * The colour themes of the app.
 */
public class IndexFieldList extends ArrayList<IndexField> {

	/**
	 * The theme of the given name; null when there is none.
	 */
	public IndexField find(String code) {
		for (IndexField field : this) {
			if (field.getCode().equals(code)) {
				return field;
			}
		}
		return null;
	}
}
