package css;

import app.index.IndexSet;

import java.util.ArrayList;
import java.util.List;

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
		if (properties.removeIf(property -> property.getName().equals(name))) {
			modified = true;
		}
	}

	/**
	 * True when the selector names a class: ".name", "div.name" or "span.name" and what follows.
	 */
	public boolean isClassRule() {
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
		String separator = mode == CssMode.MULTI_LINE ? "\n" : " ";
		StringBuilder sb = new StringBuilder(selector).append(" {");
		for (CssProperty property : properties) {
			String value = property.getValue();
			if (imageDir != null && !imageDir.isEmpty() && value.startsWith("url(") && !value.contains("/")) {
				value = "url(" + imageDir + "/" + value.substring(4);
			}
			sb.append(separator).append(property.getName()).append(": ").append(value).append(";");
		}
		return sb.append(separator).append("}").toString();
	}
}
