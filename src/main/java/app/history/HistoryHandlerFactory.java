/*
 * Gives the XML parser a HistoryXmlHandler bound to the AudioQueueStore last passed to setHistory,
 * so parsed entries are added to that store.
 */
package app.history;

import app.xml.XmlHandler;
import app.xml.XmlHandlerFactory;

public class HistoryHandlerFactory extends XmlHandlerFactory {

	// -- Variables --

	private AudioQueueStore history;

	// -- Functions --

	@Override
	protected XmlHandler createHandler() {
		HistoryXmlHandler objectHandler = new HistoryXmlHandler();
		objectHandler.setHistory(history);

		return objectHandler;
	}

	public void setHistory(AudioQueueStore history) {
		this.history = history;
	}
}
