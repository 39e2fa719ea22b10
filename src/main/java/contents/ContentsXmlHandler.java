/*
 * Builds the contents screens of a ContentsConfig while the parser calls startElement and
 * endElement in document order. The fields screen and item track the element being read. A
 * contents-screen start makes and adds a ContentsModel, and a contents-item start adds a
 * ContentsItem to it. Their end tags clear these fields, so later elements are not attached to a
 * closed one. A label or audio-url start records its language in lang, and its end stores the text
 * under that language.
 */
package contents;

import core.LabelSource;

import org.xml.sax.Attributes;

import app.xml.XmlHandler;

/**
 * Reads the contents screens of the app definition into a ContentsConfig:
 * <pre>
 * &lt;contents&gt;
 *   &lt;contents-screen id="main"&gt;
 *     &lt;label lang="en"&gt;Contents&lt;/label&gt;
 *     &lt;contents-item&gt;
 *       &lt;label lang="en"&gt;Ruth 1&lt;/label&gt;
 *       &lt;link type="reference" target="C01.RUT.1"/&gt;   (or type "screen" with a screen id, "other" with an address)
 *       &lt;audio-url lang="en"&gt;https://...&lt;/audio-url&gt;
 *     &lt;/contents-item&gt;
 *   &lt;/contents-screen&gt;
 * &lt;/contents&gt;
 * </pre>
 * A label or audio-url without lang is the default one.
 */
public class ContentsXmlHandler extends XmlHandler {

	private final ContentsConfig config;
	/**
	 * Null outside a contents-screen, so a contents-item seen there is ignored.
	 */
	private ContentsModel screen;
	private ContentsItem item;
	/**
	 * Set at the start of each label or audio-url and read at its end, so these elements are taken
	 * as not nested in each other.
	 */
	private String lang;

	public ContentsXmlHandler(ContentsConfig config) {
		this.config = config;
	}

	@Override
	protected void startElement(String name, Attributes attributes) {
		switch (name) {
			case "contents-screen":
				screen = new ContentsModel(attributes.getValue("id"));
				config.getScreens().add(screen);
				break;
			case "contents-item":
				if (screen != null) {
					item = new ContentsItem();
					screen.getItems().add(item);
				}
				break;
			case "link":
				if (item != null) {
					item.setLink(ContentsItem.LinkType.fromValue(attributes.getValue("type")),
							attributes.getValue("target"));
				}
				break;
			case "label":
			case "audio-url":
				lang = attributes.getValue("lang");
				if (lang == null) {
					lang = LabelSource.DEFAULT_KEY;
				}
				break;
			default:
				break;
		}
	}

	@Override
	protected void endElement(String name, String text) {
		switch (name) {
			case "label":
				// An item's label wins over the screen's: a label inside a contents-item titles
				// the item, one directly in the screen titles the screen, and one outside both is
				// dropped.
				if (item != null) {
					// Trimmed, so "\n  Ruth 1\n" is stored as "Ruth 1"; put means a second label
					// of the same language replaces the first.
					item.getTitle().put(lang, text.trim());
				} else if (screen != null) {
					screen.getTitle().put(lang, text.trim());
				}
				break;
			case "audio-url":
				if (item != null) {
					item.getAudioSource().getUrls().put(lang, text.trim());
				}
				break;
			case "contents-item":
				item = null;
				break;
			case "contents-screen":
				screen = null;
				break;
			default:
				break;
		}
	}
}
