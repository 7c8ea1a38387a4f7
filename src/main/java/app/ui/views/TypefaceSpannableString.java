package app.ui.views;

import android.graphics.Typeface;
import android.text.Spanned;
import android.text.SpannableString;

/**
 * Spannable string that will use a given font
 */
public class TypefaceSpannableString extends SpannableString {

    /**
     * Create a new spannable that will use the given typeface
     * 
     * @param typeface
     *        the typeface
     * @param text
     *        the spannable string
     * @param style
     *        the style to apply on the typeface
     * @param textSize
     *        the text size to use
     */
    public TypefaceSpannableString(final Typeface typeface, final CharSequence text, final Integer style, final Float textSize) {
        super(text);
        // A null text throws here, since length is read before the span is set.
        final int textlength = text.length();
        // apply the given typeface to the whole text
        setSpan(new TypefaceSpan(typeface, style, textSize), 0, textlength, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
    }

}
