/*
 * Strips SFM markers from text for the formatters built on this class.
 */
package formatter;

/**
 * Base of the text formatters: gives text without its SFM markers.
 */
public class BaseFormatter {

    /**
     * The text without its markers (such as "\\w", "\\+nd*"), trimmed.
     */
    protected String cleanText(String text) {
        // Matches a backslash, an optional "+", lowercase letters or digits, an optional "*" and
        // one following space, so "\w grace\w*" becomes "grace".
        return text.replaceAll("\\\\\\+?[a-z0-9]+\\*?\\s?", "").trim();
    }
}
