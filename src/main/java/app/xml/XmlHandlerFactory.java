/*
 * Parses XML documents with SAX, giving each one a new handler from the subclass's createHandler.
 */
package app.xml;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Makes the handler for each XML document to be read.
 */
public abstract class XmlHandlerFactory {

	protected abstract XmlHandler createHandler();

	/**
	 * Reads the document with a new handler.
	 */
	public void parse(InputSource source) throws IOException, SAXException, ParserConfigurationException {
		// A new parser and handler for every call, so no element stack or text carries over
		// between documents. The default factory is not namespace-aware, so handlers receive
		// qualified names.
		SAXParserFactory.newInstance().newSAXParser().parse(source, createHandler());
	}
}
