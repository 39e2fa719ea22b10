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
}
