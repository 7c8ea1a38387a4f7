/*
 * Draws a wrapped drawable across a host view in one of three fit modes, then spaces a static list
 * of overlay views vertically through their margins. Each draw recomputes the bounds from the
 * host's current size and the image's intrinsic size. It then stores the host height in a static
 * field and derives each overlay's margin from an equal share of that height.
 */
package app.ui.views;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * Background drawable that scales an image according to a strategy
 */
public class ScaledBackgroundDrawable extends Drawable {
  public static int parentHeight;                     // height of the host view at the last draw
  /**
   * Shared by all instances and replaced as a whole by setOverlayViews; draw casts each element to
   * View.
   */
  private static ArrayList overlayViews = new ArrayList();
  private final View hostView;
  private final String scaleMode;
  private Drawable drawable;

  /**
   * @param hostView
   *            the parent view on which to draw
   * @param drawable
   *            the drawable to draw
   * @param scaleMode
   *            the scaling strategy
   */
  public ScaledBackgroundDrawable(final View hostView, final Drawable drawable, final String scaleMode) {
    super();
    this.hostView = hostView;
    this.drawable = drawable;
    this.scaleMode = scaleMode;
  }
  
  public static void setOverlayViews(ArrayList overlayViews) {
    ScaledBackgroundDrawable.overlayViews = overlayViews;
  }

  /**
   * The space left in an equal share of parentHeight: 900 px over 3 views, with a view 200 px
   * high, gives 300 - 200 = 100.
   */
  public int computeOffset(View view, int numViews) {
    return (parentHeight / numViews) - view.getHeight();
  }

  /**
   * Draw the image on the view
   */
  @Override
  public void draw(final Canvas canvas) {
    final int hostWidth = hostView.getWidth();
    final int hostHeight = hostView.getHeight();
    final int width = drawable.getIntrinsicWidth();
    final int height = drawable.getIntrinsicHeight();
    final float imageRatio = width / (float) height;
    final float hostRatio = hostWidth / (float) hostHeight;

    int left = 0;
    int top = 0;
    int right = 0;
    int bottom = 0;

    // Wallpaper fills the host and crops the overflow; when the image's ratio is wider than the
    // host's, the heights match and the extra width is split evenly off both sides.
    if ("wallpaper".equals(scaleMode)) {
      final float scale;
      if (imageRatio > hostRatio) {
        scale = hostHeight / (float) height;
      } else {
        scale = hostWidth / (float) width;
      }
      final int scaledWidth = (int) (width * scale);
      final int scaledHeight = (int) (height * scale);
      if (imageRatio > hostRatio) {
        // Host 100x100 with image 200x100: the scale is 1, scaledWidth is 200, left is -50 and
        // right is 150.
        left = -(scaledWidth - hostWidth) / 2;
        right = hostWidth - left;
        bottom = scaledHeight;
      } else {
        top = -(scaledHeight - hostHeight) / 2;
        left = 0;
        right = scaledWidth;
        bottom = hostHeight - top;
      }
    } else if ("logo".equals(scaleMode)) {
      // Logo fits the whole image inside the host and centres it along the axis that has room to
      // spare.
      final boolean doubleScale = imageRatio > hostRatio;
      final float scale;
      if (doubleScale) {
        scale = hostWidth / (float) width;
      } else {
        scale = hostHeight / (float) height;
      }
      final int scaledWidth = (int) (width * scale);
      final int scaledHeight = (int) (height * scale);
      if (doubleScale) {
        // Host 100x100 with image 200x100: the scale is 0.5, scaledHeight is 50, top is 25 and
        // bottom is 75.
        top = (hostHeight - scaledHeight) / 2;
        left = 0;
        right = hostWidth;
        bottom = hostHeight - top;
      } else {
        left = (hostWidth - scaledWidth) / 2;
        right = left + scaledWidth;
        bottom = hostHeight;
      }
    } else if ("stretch".equals(scaleMode)) {
      left = 0;
      top = 0;
      right = hostWidth;
      bottom = hostHeight;
    }

    drawable.setBounds(left, top, right, bottom);
    drawable.draw(canvas);
    // Stored after drawing, so computeOffset uses this host height for the overlays below.
    parentHeight = hostHeight;

    // now align overlay views on the background
    int numViews = overlayViews.size();
    for (int i = 0; i < numViews; i++) {
      View view = (View)overlayViews.get(i);
      // Half of the leftover goes on each inner side: below the first view, above the last, and on
      // both sides of middle views. A single overlay gets only a bottom margin, and the margin is
      // negative when a view is taller than its share.
      int offset = computeOffset(view, numViews) / 2;
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                          LinearLayout.LayoutParams.MATCH_PARENT);
      if (i == 0) {
        params.setMargins(0, 0, 0, offset);
      } else if (i == numViews-1) {
        params.setMargins(0, offset, 0, 0);
      } else {
        params.setMargins(0, offset, 0, offset);
      }
      // Setting layout params during draw asks for a new layout, which leads to another draw, so
      // they are set only when they change.
      ViewGroup.LayoutParams current = view.getLayoutParams();
      // Views whose params are not LinearLayout params always receive new params.
      if (current instanceof LinearLayout.LayoutParams) {
        LinearLayout.LayoutParams old = (LinearLayout.LayoutParams) current;
        if (old.width == params.width && old.height == params.height
            && old.leftMargin == params.leftMargin && old.topMargin == params.topMargin
            && old.rightMargin == params.rightMargin && old.bottomMargin == params.bottomMargin) {
          continue;
        }
      }
      view.setLayoutParams(params);
    }
  }

  /** {@inheritDoc} */
  @Override
  public int getOpacity() {
    return drawable.getOpacity();
  }

  /** {@inheritDoc} */
  @Override
  public void setAlpha(final int alpha) {
    drawable.setAlpha(alpha);
  }

  /** {@inheritDoc} */
  @Override
  public void setColorFilter(final ColorFilter cf) {
    drawable.setColorFilter(cf);
  }

}
