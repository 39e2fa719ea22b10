/*
 * Describes one contents entry in three parts: a title keyed by language, a link given as a type
 * plus a target string, and an audio source keyed by language. setLink sets the type and the
 * target together so they stay paired. An item counts as having audio as soon as any URL is
 * stored.
 */
package contents;

import core.LabelSource;

/**
 * One item of a contents screen (contents-item): its title by language, the reference, screen or
 * other target it links to, and an online audio clip by language.
 */
public class ContentsItem {

	/**
	 * What the item's link (link type) opens.
	 */
	public enum LinkType {
		NONE(""),
		LINK_TO_REFERENCE("reference"),
		LINK_TO_SCREEN("screen"),
		LINK_TO_OTHER("other");

		private final String value;

		LinkType(String value) {
			this.value = value;
		}

		/**
		 * The constant whose value matches, ignoring case; NONE for a missing or unknown value.
		 */
		public static LinkType fromValue(String value) {
			for (LinkType type : values()) {
				if (type.value.equalsIgnoreCase(value)) {
					return type;
				}
			}
			// Falling back to NONE instead of null lets callers switch on the type without a null
			// check, which ContentsRenderer does.
			return NONE;
		}
	}

	/**
	 * The addresses of the item's audio clip by language (audio, filename lang="...").
	 */
	public static class AudioSource {
		private final LabelSource urls = new LabelSource();

		public LabelSource getUrls() {
			return urls;
		}

		/**
		 * The address in the given language, else the default one, else the first one given.
		 */
		public String getUrl(String lang) {
			return urls.textFor(lang);
		}
	}

	private final LabelSource title = new LabelSource();
	/**
	 * Starts as NONE with a null target, so ContentsRenderer shows the title without a link until
	 * setLink is called.
	 */
	private LinkType linkType = LinkType.NONE;
	private String linkTarget;
	private final AudioSource audioSource = new AudioSource();

	public LabelSource getTitle() {
		return title;
	}

	public LinkType getLinkType() {
		return linkType;
	}

	public void setLink(LinkType type, String target) {
		this.linkType = type;
		this.linkTarget = target;
	}

	public String getLinkTarget() {
		return linkTarget;
	}

	public AudioSource getAudioSource() {
		return audioSource;
	}

	public boolean hasAudio() {
		return !audioSource.getUrls().isEmpty();
	}
}
