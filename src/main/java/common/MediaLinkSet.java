/*
 * Holds MediaLink entries and finds them by name; the list is raw, so each loop casts its
 * elements.
 */
package common;

import java.util.ArrayList;

/**
 * The content files of a book, in the order given.
 */
public class MediaLinkSet extends ArrayList {

	public MediaLink addFile(String name) {
		MediaLink link = new MediaLink(name);
		add(link);
		return link;
	}

	public MediaLink find(String name) {
		// Every element must be a MediaLink or the cast fails; names match exactly and the first
		// match wins.
		for (MediaLink link : (Iterable<MediaLink>) this) {
			if (link.getName().equals(name)) {
				return link;
			}
		}
		return null;
	}

	/**
	 * Drops the loaded content, keeping the list of files.
	 */
	public void reset() {
		for (MediaLink link : (Iterable<MediaLink>) this) {
			link.setContent(null);
		}
	}
}
