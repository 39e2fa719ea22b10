/*
 * Parses a marker's attribute text into an ordered map from names to values and answers lookups on
 * it. The constructor collects every name="value" pair first. Only when no pair matches does it
 * store the whole trimmed text under the default name.
 */
package markup;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The attributes of a USFM character marker, read from the text after its "|": either
 * name="value" pairs, or one bare value that belongs to the marker's default attribute
 * (\w grace|lemma="grace" or \w grace|grace).
 */
public class Attributes {

	/**
	 * Names are word characters or hyphens, spaces may surround "=", and a value runs to the next
	 * quote, so it cannot contain one.
	 */
	private static final Pattern PAIR = Pattern.compile("([\\w-]+)\\s*=\\s*\"([^\"]*)\"");

	private final Map<String, String> values = new LinkedHashMap<>();

	public Attributes(String text, String defaultName) {
		if (text != null) {
			Matcher matcher = PAIR.matcher(text);
			boolean found = false;
			while (matcher.find()) {
				// A repeated name keeps its last value but stays at the position of its first
				// occurrence.
				values.put(matcher.group(1), matcher.group(2));
				found = true;
			}
			// Blank text, or a null default name, leaves the map empty; null text also leaves it
			// empty.
			if (!found && !text.trim().isEmpty() && defaultName != null) {
				values.put(defaultName, text.trim());
			}
		}
	}

	public boolean has(String name) {
		return values.containsKey(name);
	}

	/**
	 * The value of the attribute, or null when it is not given.
	 */
	public String get(String name) {
		return values.get(name);
	}

	/**
	 * The value of the attribute, or "" when it is not given.
	 */
	public String getValue(String name) {
		String value = values.get(name);
		return value != null ? value : "";
	}

	public boolean isEmpty() {
		return values.isEmpty();
	}
}
