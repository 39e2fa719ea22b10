/*
 * Loads saved history from XML. Each history-item element's ref attribute becomes a
 * ChapterRequest, which is added through addEntry, so the store's size limit applies while
 * loading.
 */
package app.history;

import app.bible.navigation.ChapterRequest;
import app.xml.XmlHandler;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import util.StringUtils;

import org.xml.sax.Attributes;

public class HistoryXmlHandler extends XmlHandler {

	// -- Variables --

	private AudioQueueStore history;

	// -- Functions --

	@Override
	protected void endElement(String tagPath, String value) {
		// Not used
	}

	@Override
	protected void startElement(String tagPath, Attributes attributes) {
		if (tagPath.equals("history-item")) {
			String dateString = attributes.getValue("date");
			String requestString = attributes.getValue("ref");
			ChapterRequest request = new ChapterRequest(requestString);
			Date date;
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

			// Items with no date text are dropped. A date that fails to parse still adds the
			// entry, with a null date.
			if (StringUtils.hasText(dateString)) {
				date = AudioQueueStore.parseDate(dateString);
				history.addEntry(date, request);
			}
		}
	}

	public void setHistory(AudioQueueStore history) {
		this.history = history;
	}
}
