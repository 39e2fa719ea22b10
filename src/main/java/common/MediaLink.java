/*
 * Tracks one named content file, the page id it maps to, and its text once loaded. The content can
 * be dropped and reloaded without losing the name or the page.
 */
package common;

/**
 * A content file of a book (file element): the page it belongs to and its content once loaded.
 */
public class MediaLink {

	private String name;
	private String pageId;
	private String content;
	private final boolean active = true;
	private String obf;

	public MediaLink(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getPageId() {
		return pageId;
	}

	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	public String getContent() {
		return content;
	}

	public boolean hasContent() {
		// Content of length zero counts as not loaded, the same as null.
		return content != null && !content.isEmpty();
	}

	public void setContent(String content) {
		this.content = content;
	}

	public boolean isActive() {
		return active;
	}

	public void setObf(String obf) {
		this.obf = obf;
	}
}
