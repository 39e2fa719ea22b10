/*
 * Pairs a marker's fixed FontStyle with a replaceable set of ItemKind values; the static helpers
 * accept null rules, so callers can ask about an unknown marker without a null check.
 */
package styles;

import java.util.AbstractCollection;
import java.util.EnumSet;

import j8.FontStyle;

/**
 * How an SFM marker is handled: the style kind of its rule and the item kinds it takes part in.
 */
public class Rules {

	private final FontStyle kind;
	/**
	 * Starts empty; setItemKinds keeps the caller's set itself, not a copy, and getKinds hands
	 * that same set back, so changing it changes these rules.
	 */
	private EnumSet itemKinds = EnumSet.noneOf(ItemKind.class);

	public Rules(FontStyle kind) {
		this.kind = kind;
	}

	public void setItemKinds(EnumSet itemKinds) {
		this.itemKinds = itemKinds;
	}

	/**
	 * The item kinds of the rules; an empty set for null rules.
	 */
	public static EnumSet getKinds(Rules rules) {
		return rules != null ? rules.itemKinds : EnumSet.noneOf(ItemKind.class);
	}

	/**
	 * True for the rules of a character style marker, whose text stays within the line it is on;
	 * false for null rules.
	 */
	public static boolean isKeyword(Rules rules) {
		return rules != null && rules.kind == FontStyle.CHARACTER_STYLE;
	}
}
