/*
 * Builds one HTML document at a time in a StringBuilder: the void write methods append to it,
 * startDocument and beginDocument empty it, and getOutput or finish return its text. The string
 * helpers (div, span, paragraph and their aliases) only build markup and never write it. Several
 * groups of methods write the same tags under different names for different page writers, so a
 * page must open and close its head and body with one sequence. One such sequence is
 * startDocument, addDocumentStart, addCharset, addMeta, addBodyStart, then closeBody and
 * closeDocument. Content, class names and ids go in exactly as given; only encodeLink escapes
 * characters.
 */
package app.render;

import html.Constants;
import css.CssMode;
import css.CssRule;
import html.OutputFormat;
import util.Translator;

import app.bible.navigation.Book;
import app.fonts.FontList;
import app.fonts.FontSettings;
import app.bible.navigation.BookModel;
import app.index.IndexSet;
import app.settings2.AppHost;
import app.settings.TextConfig;

import j8.CssProperty;

import text.TextOptions;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * The HTML writer that the renderers share: an output buffer for one document, its skeleton
 * (document, head, body) and the small element helpers (div, span, paragraph) that the renderers
 * build their pages from. The output format decides what the renderers put into a page.
 */
public class BaseRenderer {

	/**
	 * A non-breaking space entity, and the default for tildeReplacement.
	 */
	protected static final String nbsp = "&nbsp;";
	protected static final String blankLine = "&nbsp;";

	protected final OutputFormat outputFormat;
	/**
	 * Protected, so subclasses can append to it directly or through getBuilder.
	 */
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
		// The live buffer, not a copy; anything appended through it goes into the document.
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

	/**
	 * Same line ending as writeLine, but into the caller's builder instead of the page buffer.
	 */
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
		// Clears any earlier document, so one renderer can write several pages in turn.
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
		// Example: ("a", null) gives <div class="a">, and ("a", "x") gives <div id="x" class="a">.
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
			// URLEncoder encodes for forms, turning spaces into "+"; changing those to %20 gives
			// path-style spaces, so "my file" becomes "my%20file". A literal plus was already
			// encoded as %2B, so only spaces change.
			return URLEncoder.encode(link, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this returns the raw link
			// only if the runtime lacks it.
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

	//------------------
	// page writer helpers (PlanPageWriter)
	//------------------

	protected void beginDocument() {
		// Empties the buffer without writing a doctype; writeDoctype adds it.
		output.setLength(0);
	}

	protected void openHead() {
		writeLine("<head>");
	}

	protected void writeMeta() {
		writeLine("<meta charset=\"utf-8\">");
		writeLine("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">");
	}

	protected void closeHead() {
		writeLine("</head>");
	}

	//------------------
	// page head and book styles (the history page)
	//------------------

	protected void writeHead() {
		// Opens the head itself, so do not combine it with openHead or addDocumentStart;
		// writeContainer closes it.
		writeLine("<head>");
		writeLine("<meta charset=\"utf-8\" />");
		writeLine("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\" />");
	}

	/**
	 * Hooks for a linked style sheet and script files; the base page has none.
	 */
	protected void writeStyleSheet() {
	}

	protected void writeScripts() {
	}

	/**
	 * Opens the page's style element with the body rule: the default font and size, then the
	 * properties of the style sheet's "body" rule.
	 */
	protected void writeStyles(TextOptions styleSheet, String font, int size) {
		writeLine("<style type=\"text/css\">");
		// The default font and size come first, so a font-family or font-size in the sheet's body
		// rule, written later in the same rule, wins. Example: "serif", 18 and a rule with color
		// red give "body { font-family: serif; font-size: 18px; color: red; }".
		StringBuilder rule = new StringBuilder("body { font-family: " + font + "; font-size: " + size + "px;");
		// A sheet with no body rule leaves only the defaults.
		CssRule body = styleSheet.findRule("body");
		if (body != null) {
			for (CssProperty property : body.getProperties()) {
				rule.append(" ").append(property.getName()).append(": ").append(property.getValue()).append(";");
			}
		}
		// Leaves the style element open, so more rules can follow before writeLayout closes it.
		writeLine(rule.append(" }").toString());
	}

	protected String getDefaultFont() {
		return "sans-serif";
	}

	protected int getDefaultSize() {
		return 16;
	}

	/**
	 * The colour theme that colour names in style rules are read in.
	 */
	protected String getCssContext() {
		return "Normal";
	}

	/**
	 * A rule for the selector within one book collection (and one of its books): its text
	 * direction.
	 */
	protected void writeStyleRule(String selector, IndexSet colors, String language, Book book, BookModel model,
			TextConfig config) {
		// Example: selector "p", book id "b1" and model label "m" give "p.b1.m", or "p.b1" without
		// a model; this compound selector matches only elements that carry each of these classes.
		String scoped = selector + "." + book.getId() + (model != null ? "." + model.getLabel() : "");
		StringBuilder rule = new StringBuilder(scoped + " {");
		// The direction follows the config's right-to-left flag.
		rule.append(" direction: ").append(config.isRightToLeft() ? "rtl" : "ltr").append(";");
		writeLine(rule.append(" }").toString());
	}

	/**
	 * Closes the style element.
	 */
	protected void writeLayout() {
		writeLine("</style>");
	}

	/**
	 * Closes the head; the body follows.
	 */
	protected void writeContainer() {
		writeLine("</head>");
	}

	protected void beginBody(String cssClass) {
		writeLine("<body class=\"" + cssClass + "\">");
	}

	protected String finish() {
		return getOutput();
	}

	protected String div(String cssClass, String content) {
		return divWithClass(cssClass, content);
	}

	/**
	 * A block that the page's script turns into a link to its id.
	 */
	protected String button(String cssClass, String id, String label) {
		// The same markup as a div with an id, with the label as its content.
		return div(cssClass, id, label);
	}

	protected String getString(String key) {
		return Constants.translate(key);
	}

	protected String getFormattedString(String key, Object... args) {
		return Translator.INSTANCE.format(key, args);
	}

	/**
	 * Style rules are written over several lines for the web and on one line otherwise.
	 */
	protected CssMode getStyleContext() {
		// Only HTML output gets rules spread over several lines.
		return outputFormat == OutputFormat.HTML ? CssMode.MULTI_LINE : CssMode.SINGLE_LINE;
	}

	protected void applyStyles(CssRule style, CssMode mode, StringBuilder sb) {
		// Writes into the given builder, not the page buffer, and ends with a newline.
		appendLine(sb, style.render(null, null, mode, false));
	}

	//------------------
	// page helpers of the app's own HTML pages (the assistant)
	//------------------

	/**
	 * Descriptors added to each font face rule, such as "font-display: swap;"; none by default.
	 */
	protected String fontFaceOptions = "";

	/**
	 * The folder the web view loads the app's font files from: "fonts" in the assets.
	 */
	protected String getFontPath() {
		return "file:///android_asset/fonts/";
	}

	/**
	 * A font face rule for the family, whose file is "family.ttf" in the folder; nothing for no
	 * family.
	 */
	protected void addFontFace(String family, String folder, String options) {
		if (family != null && !family.isEmpty()) {
			writeLine("@font-face { font-family: '" + family + "'; src: url('" + folder + family
					+ ".ttf'); " + options + "}");
		}
	}

	/**
	 * Opens the head of the document that startDocument began.
	 */
	protected void addDocumentStart() {
		writeLine("<head>");
	}

	protected void addMeta() {
		writeLine("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">");
	}

	protected void addCharset() {
		writeLine("<meta charset=\"utf-8\">");
	}

	/**
	 * Closes the head and opens the body.
	 */
	protected void addBodyStart() {
		writeLine("</head>");
		// Opens the body with no class; beginBody is the variant that takes one.
		openBody();
	}

	protected String emptyDiv(String cssClass, String id) {
		return div(cssClass, id, "");
	}

	/**
	 * An empty block as high as a footer, so that the last lines are not hidden under it.
	 */
	protected String footerSpacer() {
		// The height is fixed at 4em inline, so it grows with the page's font size.
		return "<div class=\"footer-spacer\" style=\"height: 4em;\"></div>";
	}

	protected String translate(String key) {
		return Constants.translate(key);
	}

	/**
	 * The class list of a reference block: the block's class, then the collection's and the book's
	 * ids, which writeStyleRule's rules select.
	 */
	protected String buildReference(String cssClass, String collectionId, String bookId) {
		StringBuilder classes = new StringBuilder(cssClass);
		// Null or empty parts are skipped, so no stray spaces appear; ("ref", "c1", null) gives
		// "ref c1".
		for (String part : new String[] { collectionId, bookId }) {
			if (part != null && !part.isEmpty()) {
				classes.append(" ").append(part);
			}
		}
		return classes.toString();
	}

	protected String formatDate(Date date) {
		// Medium date with short time, in the device's default locale and time zone.
		return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date);
	}

	//------------------
	// page helpers of the chooser and result pages (layout, search)
	//------------------

	/**
	 * What a tilde in a name becomes: a space that does not break.
	 */
	protected String tildeReplacement = nbsp;

	/**
	 * The text colour of a page's body; the style sheet's body rule, written after it, may set
	 * another.
	 */
	protected String defaultFontColor = "#000000";

	/**
	 * The path of an image file of the app: in the illustrations folder, where the app has one.
	 */
	protected String resolvePath(String relativePath) {
		String root = AppHost.getIllustrationsDir();
		// A blank or whitespace-only root counts as none and leaves the path unchanged; root
		// "/data/ill" with "a.png" gives "/data/ill/a.png".
		return root != null && !root.trim().isEmpty() ? root + "/" + relativePath : relativePath;
	}

	/**
	 * The body rule of a page's style element: its background colour, font and text colour, each
	 * where it is given.
	 */
	protected void writeStyles(String backgroundColor, String fontFamily, String fontColor) {
		// This overload writes no style tag, so the caller opens and closes the style element.
		// Each null argument leaves its property out, and all null gives "body { }".
		StringBuilder rule = new StringBuilder("body {");
		if (backgroundColor != null) {
			rule.append(" background-color: ").append(backgroundColor).append(";");
		}
		if (fontFamily != null) {
			rule.append(" font-family: ").append(fontFamily).append(";");
		}
		if (fontColor != null) {
			rule.append(" color: ").append(fontColor).append(";");
		}
		writeLine(rule.append(" }").toString());
	}

	/**
	 * Starts the document up to its head (after beginDocument).
	 */
	protected void writeDoctype() {
		// Together with beginDocument, this writes what startDocument plus addDocumentStart write.
		writeLine("<!DOCTYPE html>");
		writeLine("<html>");
		openHead();
	}

	protected void writeMetaTags() {
		writeMeta();
	}

	protected void writeScriptHeader() {
		writeScripts();
	}

	/**
	 * Closes the head; beginSection opens the body.
	 */
	protected void writeBodyStart() {
		// Only closes the head; the page has no body tag until beginSection is called.
		closeHead();
	}

	/**
	 * Opens the body of the page with the class, which the style sheet's "body.<class>" rule
	 * selects.
	 */
	protected void beginSection(String cssClass) {
		beginBody(cssClass);
	}

	protected String openBlock(String cssClass) {
		return openDiv(cssClass);
	}

	protected String closeBlock() {
		return closeDiv();
	}

	protected String element(String cssClass, String content) {
		return divWithClass(cssClass, content);
	}

	protected String localize(String key) {
		return Constants.translate(key);
	}

	//------------------
	// download page helpers
	//------------------

	protected String openDiv(String cssClass, String id) {
		return divStartWithId(cssClass, id);
	}

	/**
	 * Hook for more head elements of a page; the base page has none.
	 */
	protected void writeHeadExtras() {
	}

	/**
	 * A font face rule for each of the app's fonts that has a file, then the body rule in the
	 * default family and size.
	 */
	protected void writeFontFaces(FontList fonts, String family, int size) {
		for (FontSettings font : fonts) {
			// Fonts without a file name get no face rule.
			if (font.getFilename() != null) {
				// Unlike addFontFace, the file name is used whole with its extension, and the
				// folder is always getFontPath().
				writeLine("@font-face { font-family: '" + font.getFamily() + "'; src: url('" + getFontPath()
						+ font.getFilename() + "'); " + fontFaceOptions + "}");
			}
		}
		// Written into the same style element as the face rules; the caller opens and closes that
		// element.
		writeLine("body { font-family: " + family + "; font-size: " + size + "px; }");
	}
}
