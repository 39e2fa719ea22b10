package css;

public enum CssMode {
	CSS_VARS, MULTI_LINE, SINGLE_LINE
}
