/*
 * One named text substitution: names by language, the text to find, its replacement and an enabled
 * flag, which starts as true. apply uses the current find and replace values.
 */
package c8;

import core.LabelSource;

/**
 * One find/replace change (change): its id, names by language, the text to find and its
 * replacement, and whether it is applied.
 */
public class Change {

	private final String id;
	private final LabelSource names = new LabelSource();
	private boolean enabled = true;
	private String find;
	private String replace;

	public Change(String id) {
		this.id = id;
	}

	public void setName(String lang, String name) {
		names.put(lang, name);
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setFind(String find) {
		this.find = find;
	}

	public void setReplace(String replace) {
		this.replace = replace;
	}

	/**
	 * The text with the change's find text replaced; unchanged when it is not enabled.
	 */
	public String apply(String text) {
		// String.replace swaps every literal match, not a regex: with find "a" and replace "c",
		// "a-b-a" becomes "c-b-c". A null replacement deletes the matches.
		return enabled && find != null ? text.replace(find, replace != null ? replace : "") : text;
	}
}
