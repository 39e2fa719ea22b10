/*
 * Holds the Branch settings and the list of links the app answers to. It passes the deep-link
 * switch through to a shared DeepLinkSupport instead of storing the flag itself.
 */
package app.share;

import linking.DeepLinkSupport;

/**
 * Sharing and deep links (branch, deep-linking, uri): the Branch service and its key, whether deep
 * links are on, and the links the app answers to.
 */
public class ShareConfig {

	private boolean branchEnabled;
	private String branchKey;
	private final DeepLinkSupport deepLinking;
	/**
	 * Created once and filled in place through getUris.
	 */
	private final ShareUriList uris = new ShareUriList();

	/**
	 * Whether deep links are on is kept in deepLinking, the app's DeepLinkSupport.
	 */
	public ShareConfig(DeepLinkSupport deepLinking) {
		// The object is kept by reference, so its enabled state is shared with every other holder
		// of the same DeepLinkSupport.
		this.deepLinking = deepLinking;
	}

	public void setBranchEnabled(boolean branchEnabled) {
		this.branchEnabled = branchEnabled;
	}

	public void setBranchKey(String branchKey) {
		this.branchKey = branchKey;
	}

	public boolean isDeepLinkingEnabled() {
		return deepLinking.isEnabled();
	}

	public void setDeepLinkingEnabled(boolean deepLinkingEnabled) {
		deepLinking.setEnabled(deepLinkingEnabled);
	}

	public ShareUriList getUris() {
		return uris;
	}
}
