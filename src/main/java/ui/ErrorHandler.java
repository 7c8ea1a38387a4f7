package ui;

import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.ui.views.Padding;

/**
 * The layout constants of the app's views: paddings in pixels per screen density bucket (ldpi to
 * xxxhdpi, scaled from the mdpi value) and the layout parameters the screens share.
 */
public interface ErrorHandler {

    Padding TITLE_PADDING_LDPI = Scale.of(10, 0.75f);
    Padding TITLE_PADDING_MDPI = Scale.of(10, 1f);
    Padding TITLE_PADDING_TVDPI = Scale.of(10, 1.33f);
    Padding TITLE_PADDING_HDPI = Scale.of(10, 1.5f);
    Padding TITLE_PADDING_XHDPI = Scale.of(10, 2f);
    Padding TITLE_PADDING_XXHDPI = Scale.of(10, 3f);
    Padding TITLE_PADDING_XXXHDPI = Scale.of(10, 4f);

    Padding BUTTON_PADDING_LDPI = Scale.of(8, 0.75f);
    Padding BUTTON_PADDING_MDPI = Scale.of(8, 1f);
    Padding BUTTON_PADDING_TVDPI = Scale.of(8, 1.33f);
    Padding BUTTON_PADDING_HDPI = Scale.of(8, 1.5f);
    Padding BUTTON_PADDING_XHDPI = Scale.of(8, 2f);
    Padding BUTTON_PADDING_XXHDPI = Scale.of(8, 3f);
    Padding BUTTON_PADDING_XXXHDPI = Scale.of(8, 4f);

    Padding FIELD_PADDING_LDPI = Scale.of(6, 0.75f);
    Padding FIELD_PADDING_MDPI = Scale.of(6, 1f);
    Padding FIELD_PADDING_TVDPI = Scale.of(6, 1.33f);
    Padding FIELD_PADDING_HDPI = Scale.of(6, 1.5f);
    Padding FIELD_PADDING_XHDPI = Scale.of(6, 2f);
    Padding FIELD_PADDING_XXHDPI = Scale.of(6, 3f);
    Padding FIELD_PADDING_XXXHDPI = Scale.of(6, 4f);

    Padding HINT_PADDING_LDPI = Scale.of(4, 0.75f);
    Padding HINT_PADDING_MDPI = Scale.of(4, 1f);
    Padding HINT_PADDING_TVDPI = Scale.of(4, 1.33f);
    Padding HINT_PADDING_HDPI = Scale.of(4, 1.5f);
    Padding HINT_PADDING_XHDPI = Scale.of(4, 2f);
    Padding HINT_PADDING_XXHDPI = Scale.of(4, 3f);
    Padding HINT_PADDING_XXXHDPI = Scale.of(4, 4f);

    Padding ROW_PADDING_LDPI = Scale.of(5, 0.75f);
    Padding ROW_PADDING_MDPI = Scale.of(5, 1f);
    Padding ROW_PADDING_TVDPI = Scale.of(5, 1.33f);
    Padding ROW_PADDING_HDPI = Scale.of(5, 1.5f);
    Padding ROW_PADDING_XHDPI = Scale.of(5, 2f);
    Padding ROW_PADDING_XXHDPI = Scale.of(5, 3f);
    Padding ROW_PADDING_XXXHDPI = Scale.of(5, 4f);

    Padding CONTENT_PADDING = new Padding(10, 5, 10, 5);
    Padding CENTERED_ROW_PADDING = new Padding(0, 10, 0, 10);
    Padding defaultPadding = new Padding(5, 5, 5, 5);

    int DEFAULT_COLOR = Color.TRANSPARENT;

    ViewGroup.LayoutParams fillParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);
    ViewGroup.LayoutParams wrapParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
    LinearLayout.LayoutParams ROW_LAYOUT_PARAMS = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    LinearLayout.LayoutParams defaultParams = new LinearLayout.LayoutParams(0,
            ViewGroup.LayoutParams.WRAP_CONTENT, 1f);

    final class Scale {
        private Scale() {
        }

        static Padding of(int mdpi, float factor) {
            int value = Math.round(mdpi * factor);
            return new Padding(value, value, value, value);
        }
    }
}
