package app.settings;

import core.TextDirection;
import css.CssRule;
import text.TextOptions;
import util.Alignment;
import util.StringUtils;
import util.TextFormatter;

/**
 * Text display options. It starts as settings of its own (not inherited), left to right, with
 * sizes 20 to 120 and empty prefix and suffix; label stays null until it is set.
 */
public class TextConfig {

	private boolean inherited;
	private String prefix;
	private String suffix;
	private String label;
	private TextDirection direction;
	private Alignment alignment;
	private int minTextSize;
	private int maxTextSize;
	private TextStyle style;
	private TextOptions options;

	public TextConfig() {
		inherited = false;
		direction = TextDirection.LEFT_TO_RIGHT;
		minTextSize = 20;
		maxTextSize = 120;
		alignment = Alignment.DEFAULT;
		style = TextStyle.DEFAULT;
		prefix = "";
		suffix = "";
		options = new TextOptions();
	}

	public String formatText(String text) {
		return TextFormatter.format(text, getAlignment());
	}

	public int getMaxTextSize() {
		return maxTextSize;
	}

	public int getMinTextSize() {
		return minTextSize;
	}

	public String getSuffix() {
		return suffix;
	}

	public String getPrefix() {
		return prefix;
	}

	public Alignment getAlignment() {
		return alignment;
	}

	/**
	 * Recreates the options object if it is null.
	 */
	public TextOptions getOptions() {

		if (options == null) {
			options = new TextOptions();
		}

		return options;
	}

	public TextDirection getDirection() {
		return direction;
	}

	public String getLabel() {
		return label;
	}

	public TextStyle getStyle() {
		return style;
	}

	/**
	 * Null and empty both count as absent.
	 */
	public boolean hasSuffix() {
		return StringUtils.isNotEmpty(suffix);
	}
	
	public boolean hasPrefix() {
		return StringUtils.isNotEmpty(prefix);
	}
	
	public boolean isRightToLeft() {
		return direction == TextDirection.RIGHT_TO_LEFT;
	}

	public boolean isInherited() {
		return inherited;
	}
	
	public void setMaxTextSize(int size) {
		maxTextSize = size;
	}
	
	public void setMinTextSize(int size) {
		minTextSize = size;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}
	
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public void setAlignment(Alignment alignment) {
		this.alignment = alignment;
	}

	public void setDirection(TextDirection direction) {
		this.direction = direction;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}

	public void setInherited(boolean inherited) {
		this.inherited = inherited;
	}

	public void setStyle(TextStyle style) {
		this.style = style;
	}

	/**
	 * The font size of the text's body rule, as a number (100 for "100%"); 100 when none is set.
	 */
	public int getFontSize() {
		return bodySize("font-size", 100);
	}

	/**
	 * The width of the text's body rule, as a number; 100 when none is set, as for the font size.
	 */
	public int getWidth() {
		return bodySize("width", 100);
	}

	private int bodySize(String property, int defaultValue) {
		CssRule body = options != null ? options.findRule("body") : null;
		String value = body != null ? body.getProperty(property) : null;
		String digits = value != null ? value.replaceAll("^\\s*(\\d+).*$", "$1") : "";
		return digits.matches("\\d+") ? Integer.parseInt(digits) : defaultValue;
	}
}
