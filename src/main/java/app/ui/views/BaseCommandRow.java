package app.ui.views;

import style.BackgroundStyle;
import style.RgbColor;

import ui.ErrorHandler;
import app.support.ErrorReporter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.TableLayout;

/**
 * Common implementation of command row with rounded corners and stroke
 */
public abstract class BaseCommandRow extends TableLayout implements ErrorHandler {
    /**
     * Radius is used for both x and y, so corners are circular.
     */
    private final int cornerRadius;
    private Paint fillPaint;
    private Paint strokePaint;

    /**
     * Constructor
     * 
     * @param context
     *        the application context
     * @param radius
     *        the corner radius in pixels
     * @param strokeColor
     *        the border color
     */
    public BaseCommandRow(final Context context, final int radius, final RgbColor strokeColor) {
        super(context);
        this.cornerRadius = radius;
        // Create the paint that will be used to fill the content
        fillPaint = new Paint();
        // Alpha 0 makes the rounded fill invisible; the visible background comes from the state
        // list.
        fillPaint.setAlpha(0);
        fillPaint.setAntiAlias(true);
        // Create the paint that will be used to draw the table borders
        strokePaint = new Paint();
        // Only the RGB channels of the stroke color are used, with alpha forced to 255, fully
        // opaque.
        final int red = strokeColor.getRed();
        final int green = strokeColor.getGreen();
        final int blue = strokeColor.getBlue();
        int color = Color.rgb(red, green, blue);
        strokePaint.setColor(color);
        strokePaint.setAlpha(255);
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);

        setFilterTouchesWhenObscured(true);
    }

    /**
     * State list drawable for background
     * 
     * @param cellStyle
     *        the cell style
     * @return the state list drawable for a cell of the grid
     */
    protected StateListDrawable createStateBackground(final BackgroundStyle cellStyle) {
        // Focused and pressed states share one color built from the cell style.
        final int bgAlpha = cellStyle.getAlpha();
        final int bgBlue = cellStyle.getBlue();
        final int bgGreen = cellStyle.getGreen();
        final int bgRed = cellStyle.getRed();
        // Default background
        final Drawable defaultBackground = new ColorDrawable(ErrorHandler.DEFAULT_COLOR);
        // Focused background
        final Drawable focusedBackground = new ColorDrawable(Color.argb(bgAlpha, bgRed, bgGreen, bgBlue));
        // Pressed background
        final Drawable pressedBackground = new ColorDrawable(Color.argb(bgAlpha, bgRed, bgGreen, bgBlue));
        // Create the state list background
        final StateListDrawable states = new StateListDrawable();
        // Apply the focused background when the button is in focus state
        states.addState(new int[] { android.R.attr.state_focused, -android.R.attr.state_pressed }, focusedBackground);
        // Apply the pressed background when the button is in pressed state
        states.addState(new int[] { android.R.attr.state_pressed }, pressedBackground);
        // Apply the default colored background in other cases
        states.addState(new int[] {}, defaultBackground);
        return states;
    }

    /**
     * Applies padding on view
     */
    public void applyPadding(final View view, final Padding padding) {
        view.setPadding(padding.getLeft(), padding.getTop(), padding.getRight(), padding.getBottom());
    }

    @Override
    protected void dispatchDraw(final Canvas canvas) {
        try {
            final RectF rectf = new RectF();
            // Rectangle uses measured size; the stroke is centred on the edge, so half of it is
            // clipped.
            rectf.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
            // paint the content using the fill paint
            canvas.drawRoundRect(rectf, cornerRadius, cornerRadius, fillPaint);
            // paint the borders using the stroke paint
            canvas.drawRoundRect(rectf, cornerRadius, cornerRadius, strokePaint);
            // Children are drawn after the border, so they paint over it.
            super.dispatchDraw(canvas);
        } catch (final Exception e) {
            ErrorReporter.showError(e);
        }
    }

    /**
     * Sets the given padding values on this row
     * 
     * @param padding
     *        padding
     */
    public void setPaddingWithSpacing(final Padding padding) {
        applyPadding(this, padding);
    }
}
