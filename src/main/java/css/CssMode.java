/*
 * Names the three ways a stylesheet's rules can be written out.
 */
package css;

/**
 * How stylesheet rules are written: with CSS variables, one property a line, or all on one line.
 */
public enum CssMode {
	CSS_VARS, MULTI_LINE, SINGLE_LINE
}
