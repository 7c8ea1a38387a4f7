package app.ui.views;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Span that will use the given typeface
 */
public class TypefaceSpan extends MetricAffectingSpan {

    private final Typeface typeface;
    private final Integer style;
    private final Float textSize;

    /**
     * Creates a span that will use the given typeface
     * 
     * @param typeface
     *        the font
     * @param style
     *        the font style to use
     * @param textSize
     *        the size of the text to use
     */
    public TypefaceSpan(final Typeface typeface, final Integer style, final Float textSize) {
        super();
        this.typeface = typeface;
        this.style = style;
        this.textSize = textSize;
    }

    /**
     * With a style, a derived typeface is created; otherwise the given one is used as is. A null
     * text size leaves the paint's size unchanged.
     */
    private void applyTypeface(final TextPaint paint) {
        if (this.style != null) {
            paint.setTypeface(Typeface.create(this.typeface, this.style));
        } else {
            paint.setTypeface(this.typeface);
        }
        if (this.textSize != null) {
            paint.setTextSize(this.textSize);
        }
    }

    /**
     * Update the drawing state with our typeface
     */
    @Override
    public void updateDrawState(final TextPaint paint) {
        // Drawing and measuring must apply the same typeface and size, or measured widths would
        // not match the drawn text.
        applyTypeface(paint);
    }

    /**
     * Update the measure state with our typeface
     */
    @Override
    public void updateMeasureState(final TextPaint paint) {
        applyTypeface(paint);
    }

}
