package text;

import java.util.ArrayList;

/**
 * The style rules that apply to a text.
 */
public class TextOptions extends ArrayList {
}
