/*
 * Builds Android view trees and drawables for screens. buildLayout puts a ScrollView under the
 * given screen, with an optional asset image or solid color behind it, and returns the layout that
 * callers should fill. loadImage reads images from the app assets, and addProgressRow appends a
 * colored progress bar with an optional label. Small helpers turn RgbColor values into backgrounds
 * or hex strings and map screen density to sizes. Each view is created against
 * DPMobileApplication's current activity, so one must exist when these run.
 */
package app.sensors;

import model.ProgressItem;

import style.RgbColor;
import ui.ErrorHandler;
import app.resources.AttrIds;
import app.ui.views.Padding;
import app.ui.views.ScaledBackgroundDrawable;
import app.ui.views.ViewFactory;
import exceptions.ManagerException;
import utils.StringUtils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyvevex.obneza.mobile.android.core.DPMobileApplication;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public abstract class LayoutHelper implements ErrorHandler {
    /**
     * Builds "#rrggbb" by padding each component to two hex digits, so (255, 8, 0) gives
     * "#ff0800". Components outside 0–255 give more than two digits.
     */
    public static String toHexColor(int r, int g, int b) {
        String hexOutput = "#";
        String rs = Integer.toHexString(r);
        String gs = Integer.toHexString(g);
        String bs = Integer.toHexString(b);
        if (rs.length() == 1) {
            hexOutput = "#0";
        }
        String hex = hexOutput + rs;
        String hex2 = gs.length() == 1 ? hex + "0" + gs : hex + gs;
        return bs.length() == 1 ? hex2 + "0" + bs : hex2 + bs;
    }

    /**
     * Upper bounds are inclusive and checked in rising order: 120 gives 25, 160 gives 40, 240
     * gives 100, 320 gives 150, 480 gives 300, and anything higher gives 600. For example, 400 dpi
     * returns 300.
     */
    public static int getDpiBucket(DisplayMetrics metrics) {
        int dpi = metrics.densityDpi;
        if (dpi <= 120) {
            return 25;
        }
        if (dpi <= 160) {
            return 40;
        }
        if (dpi <= 240) {
            return 100;
        }
        if (dpi <= 320) {
            return 150;
        }
        if (dpi <= 480) {
            return 300;
        }
        return 600;
    }

    /**
     * With imageName, screen holds layer, which holds content with the scaled image, then scroll,
     * then a new column, and that column is returned. With only color, screen holds a colored
     * scroll around a colored column. With neither, screen holds scroll around wrapper, and
     * wrapper is returned. fillAll stretches the scroll view, and with centerVertically it
     * replaces vertical centering (16) with vertical fill (112).
     */
    public static LinearLayout buildLayout(ViewGroup screen, String imageName, RgbColor color, String alignment, boolean centerVertically, boolean fillAll) throws ManagerException {
        Activity activity = DPMobileApplication.getCurrentActivity();
        ScrollView scroll = new ScrollView(activity);
        if (fillAll) {
            scroll.setLayoutParams(ErrorHandler.fillParams);
        }
        LinearLayout wrapper = new LinearLayout(activity);
        wrapper.setOrientation(1);
        wrapper.setLayoutParams(ErrorHandler.fillParams);
        LinearLayout content = wrapper;
        // The image loads before any view is attached, so a missing asset throws ManagerException
        // while screen is still unchanged.
        if (imageName != null) {
            BitmapDrawable bitmap = loadImage(imageName);
            content = new LinearLayout(activity);
            content.setOrientation(1);
            content.setLayoutParams(ErrorHandler.fillParams);
            if (centerVertically) {
                content.setGravity(16);
                if (fillAll) {
                    content.setGravity(112);
                }
            }
            LinearLayout layer = new LinearLayout(activity);
            layer.setOrientation(1);
            layer.setLayoutParams(ErrorHandler.fillParams);
            ScaledBackgroundDrawable scaled = new ScaledBackgroundDrawable(content, bitmap, alignment);
            // Only the "logo" alignment reads color in this branch, so color must be non-null for
            // it.
            if ("logo".equals(alignment)) {
                layer.setBackgroundColor(Color.rgb(color.getRed(), color.getGreen(), color.getBlue()));
            }
            content.setBackground(scaled);
            scroll.setBackgroundColor(0);
            scroll.setScrollbarFadingEnabled(true);
            content.addView(scroll);
            layer.addView(content);
            // content is reassigned only after scroll sits inside the image container, so the
            // gravity below and the return value go to the inner column.
            content = createColumn(activity);
            content.setBackgroundColor(0);
            scroll.addView(content);
            screen.addView(layer);
        } else if (color != null) {
            scroll.setBackgroundColor(Color.rgb(color.getRed(), color.getGreen(), color.getBlue()));
            scroll.setScrollbarFadingEnabled(false);
            content = createColumn(activity);
            scroll.addView(content);
            applyBackground(color, content);
            screen.addView(scroll);
        } else {
            scroll.addView(wrapper);
            screen.addView(scroll);
        }
        // In the image and color branches this targets the new column. In the plain branch it is
        // the only gravity wrapper receives.
        if (centerVertically) {
            content.setGravity(16);
            if (fillAll) {
                content.setGravity(112);
            }
        }
        return content;
    }

    /**
     * Gravity 49 combines top (48) with horizontal centering (1) on a vertical, transparent,
     * padded column.
     */
    private static LinearLayout createColumn(Context ctx) {
        LinearLayout column = new LinearLayout(ctx);
        column.setOrientation(1);
        column.setBackgroundColor(0);
        column.setHorizontalGravity(7);
        Padding.applyPadding(column, ErrorHandler.defaultPadding);
        column.setLayoutParams(ErrorHandler.wrapParams);
        column.setGravity(49);
        return column;
    }

    public static void applyBackground(RgbColor color, ViewGroup view) {
        view.setBackgroundColor(Color.rgb(color.getRed(), color.getGreen(), color.getBlue()));
    }

    /**
     * Scales by the density value over 100 and adds 0.5 before truncating. For example, base 10 at
     * 240 gives 24.0 + 0.5, which becomes 24.
     */
    public static int scaleToScreen(int baseSize) {
        return (int) ((DPMobileApplication.getDensityDpi() / 100.0d) * baseSize + 0.5);
    }

    /**
     * The row is always appended to container, and is also added to trackedRows when track is
     * true. The item's color, label and id key are all read, so none may be null.
     */
    public static void addProgressRow(ProgressBar bar, ProgressItem data, LinearLayout container, int maxProgress, boolean track, ArrayList trackedRows) {
        LinearLayout row = new LinearLayout(DPMobileApplication.getCurrentActivity());
        row.setOrientation(1);
        row.setLayoutParams(ErrorHandler.fillParams);
        bar.setMax(maxProgress);
        String hexColor = toHexColor(data.getColor().getRed(), data.getColor().getGreen(), data.getColor().getBlue());
        // Eight radii give each of the four corners a 5-pixel x and y radius.
        RoundRectShape rounded = new RoundRectShape(new float[]{5.0f, 5.0f, 5.0f, 5.0f, 5.0f, 5.0f, 5.0f, 5.0f}, null, null);
        ShapeDrawable shape = new ShapeDrawable(rounded);
        shape.getPaint().setColor(Color.parseColor(hexColor));
        // Left gravity (3) with horizontal orientation (1) clips the shape from the left, so the
        // bar's level shows that share of the colored fill.
        ClipDrawable clip = new ClipDrawable(shape, 3, 1);
        bar.setProgressDrawable(clip);
        Resources resources = DPMobileApplication.getCurrentActivity().getResources();
        Drawable horizontal = resources.getDrawable(android.R.drawable.progress_horizontal, null);
        bar.setBackground(horizontal);
        bar.setId(AttrIds.progressBar);
        row.addView(bar);
        // A label, and its key-based id, are added only for non-empty text.
        if (!StringUtils.isEmpty(data.getLabel().getText())) {
            new TextView(DPMobileApplication.getCurrentActivity());
            TextView label = ViewFactory.createTextView(DPMobileApplication.getCurrentActivity(), data.getLabel().getText(), data.getLabel().getStyle(), null);
            row.addView(label);
            ViewIdAssigner.setIdByKey(label, data.getIdKey());
        }
        container.addView(row);
        if (track) {
            trackedRows.add(row);
        }
    }

    /**
     * An IOException from opening the asset becomes a ManagerException naming the file. The stream
     * is closed in finally, and a failed close throws its own ManagerException, which replaces the
     * returned drawable or any earlier exception.
     */
    public static BitmapDrawable loadImage(String imageName) throws ManagerException {
        InputStream input = null;
        try {
            input = DPMobileApplication.getAssetManager().open("images/" + imageName);
            Activity activity = DPMobileApplication.getCurrentActivity();
            BitmapDrawable drawable = new BitmapDrawable(activity.getResources(), input);
            return drawable;
        } catch (IOException e) {
            throw new ManagerException("The application was unable to get the image file: " + imageName, e);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException closeError) {
                    throw new ManagerException("Unable to finalize the image reading process.", closeError);
                }
            }

        }
    }
}
