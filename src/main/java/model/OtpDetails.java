package model;

import style.TextStyle;

/**
 * What a menu row shows: the image name, the title and the title's style.
 */
public class OtpDetails {

    private final String value;
    private final String name;
    private final TextStyle style;

    public OtpDetails(String value, String name, TextStyle style) {
        this.value = value;
        this.name = name;
        this.style = style;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    public TextStyle getStyle() {
        return style;
    }
}
