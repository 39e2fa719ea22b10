package text;

import java.util.ArrayList;

import css.CssRule;

/**
 * The style rules that apply to a text.
 */
public class TextOptions extends ArrayList<CssRule> {

	/**
	 * The rule with the given name, added when there is none yet.
	 */
	public CssRule getStyle(String name) {
		for (Object item : this) {
			if (((CssRule) item).getName().equals(name)) {
				return (CssRule) item;
			}
		}
		CssRule style = new CssRule(name);
		add(style);
		return style;
	}

	/**
	 * The rule with the given name; null when there is none.
	 */
	public CssRule findRule(String name) {
		for (Object item : this) {
			if (((CssRule) item).getName().equals(name)) {
				return (CssRule) item;
			}
		}
		return null;
	}

	public TextOptions() {
	}

	public TextOptions(TextOptions other) {
		addAll(other);
	}

	/**
	 * Drops the rules that set nothing.
	 */
	public void normalize() {
		removeIf(CssRule::isEmpty);
	}

	public void removeRule(String name) {
		CssRule rule = findRule(name);
		if (rule != null) {
			remove(rule);
		}
	}

	/**
	 * A rule with the properties of the rules in order, later ones replacing earlier ones; null
	 * rules are skipped.
	 */
	public static CssRule combine(CssRule first, CssRule second) {
		return merge(first, second, null);
	}

	public static CssRule merge(CssRule first, CssRule second, CssRule third) {
		CssRule result = null;
		for (CssRule rule : new CssRule[] {first, second, third}) {
			if (rule != null) {
				if (result == null) {
					result = new CssRule(rule.getName());
					result.setSelector(rule.getSelector());
				}
				for (j8.CssProperty property : rule.getProperties()) {
					result.addProperty(property.getName(), property.getValue());
				}
			}
		}
		return result;
	}
}
