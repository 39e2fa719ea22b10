package html;

import util.Translator;

/**
 * Text constants of the HTML writers.
 */
public class Constants {

	public static final String NEWLINE = "\n";
	public static final String NEW_LINE = NEWLINE;
	public static final String EOL = NEWLINE;
	public static final String LINE_BREAK = "<br />";

	/**
	 * The interface text of the key in the current language.
	 */
	public static String translate(String key) {
		return Translator.INSTANCE.translate(key);
	}

	/**
	 * Appends the content in a span of the class.
	 */
	public static void appendWrapped(StringBuilder sb, String cssClass, String content) {
		sb.append("<span class=\"").append(cssClass).append("\">").append(content).append("</span>");
	}
}
