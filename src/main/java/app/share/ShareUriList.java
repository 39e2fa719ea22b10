/*
 * Keeps share links in the order they were added; add builds and appends one, and find returns the
 * earliest link of a domain.
 */
package app.share;

import java.util.ArrayList;

/**
 * The links the app answers to, in document order.
 */
public class ShareUriList extends ArrayList<ShareUri> {

	/**
	 * Adds the link spec of the given domain and returns it.
	 */
	public ShareUri add(String spec, ShareDomain domain) {
		ShareUri uri = new ShareUri(spec, domain);
		add(uri);
		return uri;
	}

	/**
	 * The first link of the given domain; null when there is none.
	 */
	public ShareUri find(ShareDomain domain) {
		for (ShareUri uri : this) {
			// Enum constants are single instances, so identity comparison is enough; a null domain
			// matches only links stored with a null domain.
			if (uri.getDomain() == domain) {
				return uri;
			}
		}
		return null;
	}
}
