package app.xml;

/**
 * Makes the handler for each XML document to be read.
 */
public abstract class XmlHandlerFactory {

	protected abstract XmlHandler createHandler();
}
