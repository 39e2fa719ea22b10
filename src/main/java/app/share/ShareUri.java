/*
 * Holds one share link as a fixed pair of its spec text and the domain kind it belongs to.
 */
package app.share;

/**
 * A link the app answers to (uri type value).
 */
public class ShareUri {

	private final String spec;
	private final ShareDomain domain;

	public ShareUri(String spec, ShareDomain domain) {
		this.spec = spec;
		this.domain = domain;
	}

	public String getSpec() {
		return spec;
	}

	public ShareDomain getDomain() {
		return domain;
	}
}
