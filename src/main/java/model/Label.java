package model;

import style.TextStyle;

/**
 * A text of a screen with its style, and the hint an input shows while empty.
 */
public class Label {

    private final String text;
    private final TextStyle style;
    private final String hint;

    public Label(String text) {
        this(text, null, null);
    }

    public Label(String text, TextStyle style, String hint) {
        this.text = text;
        this.style = style;
        this.hint = hint;
    }

    public String getText() {
        return text;
    }

    public TextStyle getStyle() {
        return style;
    }

    public String getHint() {
        return hint;
    }
}
