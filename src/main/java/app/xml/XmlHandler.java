/*
 * Adapts SAX callbacks into two simpler hooks per element and keeps a stack of open element names
 * plus one text buffer. Order matters: startElement runs the hook before pushing the name, and
 * endElement pops before the hook, so parentElement() always names the enclosing element. The
 * buffer is cleared at each start and end tag, so an end hook receives only the text after the
 * element's last child.
 */
package app.xml;

import java.util.ArrayDeque;
import java.util.Deque;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A SAX handler that keeps the path of open elements and the text read since the last tag, and
 * passes each element to startElement(name, attributes) and endElement(name, text). While either
 * hook runs, parentElement() names the element that encloses the one being handled.
 */
public abstract class XmlHandler extends DefaultHandler {

	private final Deque<String> openElements = new ArrayDeque<>();
	private final StringBuilder text = new StringBuilder();

	protected abstract void startElement(String name, Attributes attributes);

	/**
	 * @param text the text read since the element's start tag or its last child's end tag.
	 */
	protected abstract void endElement(String name, String text);

	@Override
	public void startDocument() {
		// Resets the stack and buffer so a handler left from an earlier or failed parse starts
		// clean.
		openElements.clear();
		text.setLength(0);
	}

	@Override
	public void endDocument() {
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		String name = elementName(localName, qName);
		// The hook runs before the push, so parentElement() still returns the enclosing element,
		// not this one.
		startElement(name, attributes);
		openElements.push(name);
		// Text the enclosing element read before this child is discarded here unless the start
		// hook took it with tagPrefix.
		text.setLength(0);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		// Popped before the hook for the same reason as the start tag. poll returns null instead
		// of throwing when the stack is empty.
		openElements.poll();
		endElement(elementName(localName, qName), text.toString());
		// Clearing here means the parent's end text holds only what follows its last child.
		text.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// SAX may deliver one text run in several calls, so pieces are appended instead of
		// replacing the buffer.
		text.append(ch, start, length);
	}

	/**
	 * The element enclosing the one being handled; "" at the document root.
	 */
	protected String parentElement() {
		String name = openElements.peek();
		return name == null ? "" : name;
	}

	/**
	 * The text read so far inside the enclosing element, before the child now starting; it is
	 * taken, so it does not reach the enclosing element's end text a second time.
	 */
	protected String tagPrefix() {
		String prefix = text.toString();
		text.setLength(0);
		return prefix;
	}

	/**
	 * Drops the text read so far inside the enclosing element, once it has been used as inline
	 * markup, so that it does not reach the enclosing element's end text.
	 */
	protected void flushHtml() {
		text.setLength(0);
	}

	private static String elementName(String localName, String qName) {
		// Parsers that are not namespace-aware give an empty localName, so the qualified name is
		// used instead.
		return (localName == null || localName.isEmpty()) ? qName : localName;
	}
}
