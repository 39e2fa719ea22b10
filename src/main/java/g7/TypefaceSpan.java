/*
 * Applies a typeface and an optional text size to a span of text, both when Android measures the
 * text and when it draws it.
 */
package g7;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.util.TypedValue;

/**
 * A span that draws its text in a given typeface and, when a size above 0 is given, at that size
 * in sp. A null typeface keeps the current one.
 */
public class TypefaceSpan extends MetricAffectingSpan {

	private final Typeface typeface;
	/**
	 * Held in pixels, already converted from sp; 0 means the paint keeps its size.
	 */
	private final float textSize;

	public TypefaceSpan(Typeface typeface) {
		this.typeface = typeface;
		this.textSize = 0;
	}

	/**
	 * @param fontSize The text size in sp; 0 or less keeps the current size.
	 */
	public TypefaceSpan(Typeface typeface, Context context, float fontSize) {
		this.typeface = typeface;
		// applyDimension scales by the display's font scale, so 16 sp at a scale of 2 gives 32 px.
		this.textSize = fontSize > 0 ? TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
				fontSize, context.getResources().getDisplayMetrics()) : 0;
	}

	@Override
	public void updateDrawState(TextPaint paint) {
		apply(paint);
	}

	@Override
	public void updateMeasureState(TextPaint paint) {
		// Measuring with the same paint changes as drawing keeps line widths and heights matching
		// what is drawn.
		apply(paint);
	}

	private void apply(Paint paint) {
		if (typeface != null) {
			paint.setTypeface(typeface);
		}
		if (textSize > 0) {
			paint.setTextSize(textSize);
		}
	}
}
