/*
 * Reads a selector's font-family, font-size and color from the app definition and applies them to
 * a TextView. applyBaseStyle is the full path: it loads the typeface, sets it and the size, then
 * sets the colour. applyStyle sets only size and colour, from a rule already at hand. Missing
 * values leave the view's current style unchanged.
 */
package app.access;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.widget.TextView;

import app.fonts.FontSettings;
import app.settings2.AppHost;
import app.settings2.AppSettings;
import app.util.ColorUtils;

/**
 * Applies the app definition's style rules (selectors such as "ui.button") to text views: the
 * font family, font size and text colour.
 */
public class TextStyler {

    /**
     * Has no fields, so the one shared instance serves every caller.
     */
    public static final TextStyler INSTANCE = new TextStyler();

    /**
     * The typeface of the font family the selector names, loaded from the font file in the
     * assets; null when the selector names no family or the font cannot be loaded.
     */
    public Typeface loadTypeface(AppHost host, String selector, Context context) {
        return getTypeface(host.getContext(), selector, context);
    }

    public Typeface getTypeface(AppSettings settings, String selector, Context context) {
        Typeface typeface = null;
        String family = settings.getStyleValue(selector, "font-family");
        // A null context or no family gives null, and the caller then keeps the view's typeface.
        if (family != null && context != null) {
            for (FontSettings font : settings.getFonts()) {
                // The first font of that family with a file wins; the loop stops there even when
                // loading fails, so a later font of the same family is never tried.
                if (family.equals(font.getFamily()) && font.getFilename() != null) {
                    try {
                        typeface = Typeface.createFromAsset(context.getAssets(), font.getFilename());
                    } catch (RuntimeException ex) {
                        Log.e("AB-Font", "Cannot load font " + font.getFilename(), ex);
                    }
                    break;
                }
            }
        }
        return typeface;
    }

    /**
     * Sets the typeface (when given) and the selector's font size, a number of pixels such as
     * "16px" or "16".
     */
    public void applyTypeface(AppHost session, TextView view, String selector, Typeface typeface) {
        applyTextStyle(session.getContext(), view, selector, typeface);
    }

    public void applyTextStyle(AppSettings settings, TextView view, String selector, Typeface typeface) {
        if (typeface != null) {
            view.setTypeface(typeface);
        }
        String size = settings.getStyleValue(selector, "font-size");
        if (size != null) {
            try {
                // For " 16px " the trims and the removal give "16", which is set as 16; a value
                // such as "1.2em" fails to parse and is ignored.
                float value = Float.parseFloat(size.trim().replace("px", "").trim());
                // The number is set in scaled pixels (sp), so the system font scale enlarges it.
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, value);
            } catch (NumberFormatException ex) {
                // Other units are not applied
            }
        }
    }

    /**
     * Applies the selector's font and text colour.
     */
    public void applyBaseStyle(AppHost session, TextView view, String selector, Context context) {
        applyTypeface(session, view, selector, loadTypeface(session, selector, context));
        String color = session.getContext().getStyleValue(selector, "color");
        if (color != null) {
            // Black is passed to parseColorOr as the fallback colour.
            view.setTextColor(ColorUtils.parseColorOr(color, Color.BLACK));
        }
    }

    /**
     * Applies a style rule's font size and text colour; a null rule changes nothing.
     */
    public void applyStyle(AppHost session, TextView view, css.CssRule rule, Context context) {
        // Unlike applyBaseStyle, this leaves the typeface untouched.
        if (rule != null) {
            String size = rule.getProperty("font-size");
            if (size != null) {
                try {
                    view.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(size.trim().replace("px", "").trim()));
                } catch (NumberFormatException ex) {
                    // Other units are not applied
                }
            }
            String color = rule.getProperty("color");
            if (color != null) {
                view.setTextColor(ColorUtils.parseColorOr(color, Color.BLACK));
            }
        }
    }
}
