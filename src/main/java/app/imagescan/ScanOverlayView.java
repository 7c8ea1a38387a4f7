/*
 * Draws a solid backdrop of the given color over the parent's full area, then clears a centred
 * square to transparent to leave a see-through window. The square is recomputed on every onDraw
 * from the parent's current size, so the parent must be a View and the view keeps no layout state
 * of its own.
 */
package app.imagescan;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.view.View;

public class ScanOverlayView extends View {

    private final ShapeDrawable holeDrawable = new ShapeDrawable(new RectShape());
    private final ShapeDrawable backdropDrawable;

    private int viewWidth;

    private int viewHeight;

    private int circleLeft;

    private int circleTop;

    private int circleRight;

    private int circleBottom;

    private int circleSize;

    public ScanOverlayView(Context context, int color) {
        super(context);
        holeDrawable.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
        holeDrawable.getPaint().setStrokeWidth(8);
        holeDrawable.getPaint().setAntiAlias(true);
        // CLEAR erases whatever lies under the shape. With FILL_AND_STROKE and a stroke width of
        // 8, the cleared area reaches 4 pixels past the bounds.
        holeDrawable.getPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        backdropDrawable = new ShapeDrawable(new RectShape());
        backdropDrawable.getPaint().setColor(color);

        // Touches are discarded while another window covers this view.
        setFilterTouchesWhenObscured(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        viewWidth = ((View) getParent()).getWidth();
        viewHeight = ((View) getParent()).getHeight();

        int smallestSize = Math.min(viewWidth, viewHeight);
        int largestSize = Math.max(viewWidth, viewHeight);
        // The side is half the longer edge, capped so it never exceeds the shorter edge. A
        // 1080x1920 parent gives a side of 960 at left 60 and top 480. A 500x1200 parent caps the
        // longer edge at 998 and gives a side of 499.
        largestSize = (largestSize / 2 > smallestSize) ? 2 * smallestSize - 2 : largestSize;
        circleSize = largestSize / 2;
        circleLeft = (viewWidth - circleSize) / 2;
        circleTop = (viewHeight - circleSize) / 2;
        circleRight = circleLeft + circleSize;
        circleBottom = circleTop + circleSize;

        holeDrawable.setBounds(circleLeft, circleTop, circleRight, circleBottom);
        backdropDrawable.setBounds(0, 0, viewWidth, viewHeight);

        // The hole must be drawn after the backdrop, or there is nothing for it to clear.
        backdropDrawable.draw(canvas);
        holeDrawable.draw(canvas);
    }

}
