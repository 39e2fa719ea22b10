/*
 * Holds one style rule as an ordered list of name and value properties and writes it as CSS text.
 * addProperty and removeProperty set the modified flag, while setModified lets a loader clear it.
 * format writes the rule with bare image file names moved into a folder. render resolves colour
 * names through an IndexSet for one theme and mirrors left and right for right-to-left text. The
 * predicates test the selector or name text to sort rules into class, print, screen and internal
 * ones.
 */
package css;

import app.index.IndexSet;

import java.util.ArrayList;
import java.util.List;

import app.index.IndexEntry;
import app.index.IndexSet;
import d8.IndexValue;
import j8.CssProperty;
import j8.FontStyle;

/**
 * A style rule (style): its name, selector, category, font style and properties, and whether it
 * was changed since it was loaded.
 */
public class CssRule {

	private final String name;
	private String selector;
	private String category;
	private FontStyle fontStyle;
	private boolean modified;
	/**
	 * Kept in insertion order, which is the order the properties are written; names stay unique
	 * because addProperty replaces an existing one.
	 */
	private final List<CssProperty> properties = new ArrayList<>();

	/**
	 * The selector starts as the name.
	 */
	public CssRule(String name) {
		this.name = name;
		this.selector = name;
	}

	public String getName() {
		return name;
	}

	public String getSelector() {
		return selector;
	}

	public void setSelector(String selector) {
		this.selector = selector;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public void setFontStyle(FontStyle fontStyle) {
		this.fontStyle = fontStyle;
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}

	public List<CssProperty> getProperties() {
		return properties;
	}

	/**
	 * Sets the property, replacing the value of one already of that name; marks the rule modified.
	 */
	public void addProperty(String name, String value) {
		// Linear search; an existing property keeps its position and only gets the new value.
		for (CssProperty property : properties) {
			if (property.getName().equals(name)) {
				property.setValue(value);
				modified = true;
				return;
			}
		}
		properties.add(new CssProperty(name, value));
		modified = true;
	}

	public void setProperty(String name, String value) {
		addProperty(name, value);
	}

	/**
	 * The value of the property; null when the rule does not have it.
	 */
	public String getProperty(String name) {
		for (CssProperty property : properties) {
			if (property.getName().equals(name)) {
				return property.getValue();
			}
		}
		return null;
	}

	/**
	 * Removes the property when the rule has it; marks the rule modified.
	 */
	public void removeProperty(String name) {
		// Marks the rule only when something was removed, so removing an absent property leaves it
		// unmodified.
		if (properties.removeIf(property -> property.getName().equals(name))) {
			modified = true;
		}
	}

	/**
	 * True when the selector names a class: ".name", "div.name" or "span.name" and what follows.
	 */
	public boolean isClassRule() {
		// A plain element selector such as "p", or one such as "p.name", is not a class rule here.
		return selector != null && (selector.startsWith(".") || selector.startsWith("div.") ||
				selector.startsWith("span."));
	}

	/**
	 * The type of the rule; NONE when the style gave none.
	 */
	public FontStyle getStyleKind() {
		return fontStyle != null ? fontStyle : FontStyle.NONE;
	}

	public boolean isEmpty() {
		return properties.isEmpty();
	}

	public boolean isModified() {
		return modified;
	}

	/**
	 * The rule as stylesheet text: on one line, or one property a line (MULTI_LINE). Image paths
	 * (url(...)) are put in the image folder; colours, digits and options are not changed.
	 */
	public String format(IndexSet colors, String imageDir, CssMode mode, String options) {
		// MULTI_LINE gives "sel {\nname: value;\n}", any other mode gives "sel { name: value; }".
		String separator = mode == CssMode.MULTI_LINE ? "\n" : " ";
		StringBuilder sb = new StringBuilder(selector).append(" {");
		for (CssProperty property : properties) {
			String value = property.getValue();
			// Only a bare file name is moved: a value already holding "/" is kept as it is.
			if (imageDir != null && !imageDir.isEmpty() && value.startsWith("url(") && !value.contains("/")) {
				String rest = value.substring(4);
				String quote = rest.startsWith("\"") || rest.startsWith("'") ? rest.substring(0, 1) : "";
				// Example: imageDir "images" and url("bg.png") give url("images/bg.png"); the
				// opening quote is kept, so quoted and unquoted forms both work.
				value = "url(" + quote + imageDir + "/" + rest.substring(quote.length());
			}
			sb.append(separator).append(property.getName()).append(": ").append(value).append(";");
		}
		return sb.append(separator).append("}").toString();
	}

	/**
	 * The rule as CSS text: over several lines (MULTI_LINE) or on one line. A value that names a
	 * colour of the set is given as that colour in the theme; right to left swaps the sides of
	 * text-align and float values.
	 */
	public String render(IndexSet colors, String theme, CssMode mode, boolean rightToLeft) {
		boolean multiLine = mode == CssMode.MULTI_LINE;
		StringBuilder sb = new StringBuilder(selector).append(" {");
		for (CssProperty property : properties) {
			String value = property.getValue();
			// find looks the value up as a colour name; a value that is not one is written
			// unchanged.
			IndexEntry color = colors != null && value != null ? colors.find(value) : null;
			if (color != null) {
				// Each IndexValue holds the colour for one theme; when several match the theme,
				// the last one wins.
				for (IndexValue themed : color.getValues()) {
					if (themed.getTheme().equals(theme)) {
						value = themed.getValue();
					}
				}
			}
			String name = property.getName();
			if (rightToLeft && (name.equals("text-align") || name.equals("float"))) {
				// Only exactly "left" and "right" are swapped; "center" or "justify" stay as they
				// are.
				value = value.equals("left") ? "right" : value.equals("right") ? "left" : value;
			}
			sb.append(multiLine ? "\n    " : " ").append(name).append(": ").append(value).append(";");
		}
		return sb.append(multiLine ? "\n}" : " }").toString();
	}

	/**
	 * A rule with no properties writes nothing.
	 */
	public boolean isDisabled() {
		return properties.isEmpty();
	}

	/**
	 * The "ui." rules style the app's own views, not its pages.
	 */
	public boolean isInternal() {
		return name.startsWith("ui.");
	}

	/**
	 * The rule as CSS text in the given theme, left to right.
	 */
	public String render(IndexSet colors, String language, CssMode mode, String theme) {
		// Delegates with right to left turned off.
		return render(colors, theme, mode, false);
	}

	/**
	 * A rule inside a print media query ("@media print ...").
	 */
	public boolean isPrintOnly() {
		// Tests only the start of the selector text, so the media query must come first.
		return selector != null && selector.startsWith("@media print");
	}

	/**
	 * A rule inside a screen media query ("@media screen ...").
	 */
	public boolean isScreenOnly() {
		return selector != null && selector.startsWith("@media screen");
	}
}
