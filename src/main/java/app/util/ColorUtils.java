/*
 * Turns colour text from the app definition into colour ints, falling back to a given default, and
 * applies colours to views, drawables and text spans. It also converts dp sizes to pixels, reads
 * bitmaps from the assets and measures the screen. pickColor, toColor and getColorDrawable all go
 * through parseColorOr, so they share one rule for empty or invalid text. Every method is static
 * and keeps no state.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.io.InputStream;

/**
 * Helpers for colours given as text in the app definition, dimensions, bitmaps from the assets and
 * the screen size.
 */
public class ColorUtils {

    /**
     * The colour of a value such as "#FF0000" or "red"; defaultColor when the value is empty or
     * not a colour.
     */
    public static int parseColorOr(String value, int defaultColor) {
        int color = defaultColor;
        // Null, empty and whitespace-only values skip parsing and keep the default. Trimming lets
        // " #FF0000 " parse.
        if (value != null && !value.trim().isEmpty()) {
            try {
                // Color.parseColor throws IllegalArgumentException for text it does not know, such
                // as "#12" or "reddish". The catch turns that into the default.
                color = Color.parseColor(value.trim());
            } catch (IllegalArgumentException ex) {
                // Keep the default
            }
        }
        return color;
    }

    /**
     * The colour of a local value when it holds one, else defaultColor.
     */
    public static int pickColor(String value, int defaultColor) {
        // Same rule as parseColorOr: an invalid or empty value gives defaultColor.
        return parseColorOr(value, defaultColor);
    }

    /**
     * Pixels for a size in dp on the given context's display.
     */
    public static int toPixels(Context context, int dpSize) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // applyDimension multiplies by the display density and Math.round rounds the result. For
        // example, 16 dp at density 2.0 gives 32 px, and 10 dp at 1.5 gives 15 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpSize, metrics));
    }

    /**
     * The bitmap of an image file in the assets; null when it cannot be read.
     */
    public static Bitmap loadBitmap(AssetManager assets, String path) {
        Bitmap bitmap = null;
        // try-with-resources closes the asset stream even when decoding fails. decodeStream
        // returns null for data it cannot decode, so the result is null in that case too.
        try (InputStream in = assets.open(path)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException ex) {
            // A missing or unreadable asset is logged and the method returns null instead of
            // throwing.
            Log.e("ColorUtils", "Cannot load image " + path, ex);
        }
        return bitmap;
    }

    /**
     * Colours the view's background with the given colour, keeping its drawable when it has one.
     */
    public static void tint(View view, int color) {
        Drawable background = view.getBackground();
        if (background != null) {
            // mutate gives this view its own drawable state, so the tint does not reach other
            // views that share the same drawable resource.
            background.mutate().setTint(color);
        } else {
            // A view with no background gets a plain colour fill instead.
            view.setBackgroundColor(color);
        }
    }

    /**
     * A drawable of the colour given as text; of defaultColor when the text is not a colour.
     */
    public static ColorDrawable getColorDrawable(String value, int defaultColor) {
        return new ColorDrawable(parseColorOr(value, defaultColor));
    }

    /**
     * A copy of the drawable resource tinted with the given colour; null when there is none.
     */
    public static Drawable getDrawable(Context context, int resId, int color) {
        Drawable drawable = ContextCompat.getDrawable(context, resId);
        if (drawable != null) {
            // The drawable is mutated before tinting so that other users of the same resource keep
            // their own colour.
            drawable = drawable.mutate();
            drawable.setTint(color);
        }
        return drawable;
    }

    public static int screenWidth(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        // Fills the metrics from the activity's default display. The width is in pixels and
        // follows the current orientation.
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    public static int screenHeight(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }

    /**
     * The colour resource's colour; defaultColor when there is no such resource.
     */
    public static int resolveColor(Context context, int resId, int defaultColor) {
        try {
            // ContextCompat.getColor throws Resources.NotFoundException for an unknown id; that
            // case returns defaultColor.
            return ContextCompat.getColor(context, resId);
        } catch (Resources.NotFoundException e) {
            return defaultColor;
        }
    }

    /**
     * The text in the colour, as a menu title or label shows it.
     */
    public static CharSequence colorize(int color, String text) {
        SpannableString span = new SpannableString(text);
        // The span covers the whole text, from 0 to its length, so every character takes the
        // colour.
        span.setSpan(new ForegroundColorSpan(color), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }

    public static int toColor(String value, int defaultColor) {
        // Same rule as parseColorOr: an empty or invalid value gives defaultColor.
        return parseColorOr(value, defaultColor);
    }

    public static void setBackground(View view, Drawable background) {
        view.setBackground(background);
    }
}
