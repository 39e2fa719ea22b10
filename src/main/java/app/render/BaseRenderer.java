package app.render;

import html.Constants;
import html.OutputFormat;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Pattern;

/**
 * The HTML writer that the renderers share: an output buffer for one document, its skeleton
 * (document, head, body) and the small element helpers (div, span, paragraph) that the renderers
 * build their pages from. The output format decides what the renderers put into a page.
 */
public class BaseRenderer {

	protected static final String nbsp = "&nbsp;";
	protected static final String blankLine = "&nbsp;";

	protected final OutputFormat outputFormat;
	protected StringBuilder output = new StringBuilder();

	public BaseRenderer(OutputFormat format) {
		this.outputFormat = format;
	}

	public OutputFormat getFormat() {
		return outputFormat;
	}

	//------------------
	// output buffer
	//------------------

	protected StringBuilder getBuilder() {
		return output;
	}

	public String getOutput() {
		return output.toString();
	}

	protected void write(String text) {
		output.append(text);
	}

	protected void writeLine(String text) {
		output.append(text).append(Constants.NEWLINE);
	}

	protected void addLine(String text) {
		writeLine(text);
	}

	protected void appendLine(StringBuilder sb, String text) {
		sb.append(text).append(Constants.NEWLINE);
	}

	//------------------
	// document skeleton
	//------------------

	/**
	 * Starts a new document in an empty output buffer, up to the html element; the head follows.
	 */
	protected void startDocument() {
		output.setLength(0);
		writeLine("<!DOCTYPE html>");
		writeLine("<html>");
	}

	protected void openBody() {
		writeLine("<body>");
	}

	protected void closeBody() {
		writeLine("</body>");
	}

	protected void endDocument() {
		writeLine("</html>");
	}

	protected void closeDocument() {
		endDocument();
	}

	//------------------
	// elements
	//------------------

	protected String openDiv(String cssClass) {
		return "<div class=\"" + cssClass + "\">";
	}

	protected String divStartWithId(String cssClass, String id) {
		return id == null ? openDiv(cssClass) : "<div id=\"" + id + "\" class=\"" + cssClass + "\">";
	}

	protected String closeDiv() {
		return "</div>";
	}

	protected String divWithClass(String cssClass, String content) {
		return openDiv(cssClass) + content + closeDiv();
	}

	protected String div(String cssClass, String id, String content) {
		return divStartWithId(cssClass, id) + content + closeDiv();
	}

	protected String wrapDiv(String cssClass, String content) {
		return divWithClass(cssClass, content);
	}

	protected String wrapBlock(String cssClass, String content) {
		return divWithClass(cssClass, content);
	}

	protected String span(String cssClass, String content) {
		return "<span class=\"" + cssClass + "\">" + content + "</span>";
	}

	protected String wrapParagraph(String cssClass, String content) {
		return "<p class=\"" + cssClass + "\">" + content + "</p>";
	}

	protected void openElement(StringBuilder sb, String cssClass) {
		sb.append(openDiv(cssClass));
	}

	protected void closeElement(StringBuilder sb) {
		sb.append(closeDiv());
	}

	protected void openScript(StringBuilder sb) {
		sb.append("<script>").append(Constants.NEWLINE);
	}

	protected void closeScript(StringBuilder sb) {
		sb.append("</script>").append(Constants.NEWLINE);
	}

	protected String lineBreak() {
		return "<br />";
	}

	/**
	 * The text of a link target, with the characters that a URL cannot hold escaped.
	 */
	protected String encodeLink(String link) {
		try {
			return URLEncoder.encode(link, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			return link;
		}
	}

	protected Pattern compilePattern(String regex) {
		return Pattern.compile(regex);
	}

	/**
	 * The href for a link to the target; the renderers that know the targets override it.
	 */
	protected String resolveLink(String content, String target) {
		return target;
	}
}
