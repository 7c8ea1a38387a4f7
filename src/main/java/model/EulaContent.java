package model;

import style.TextStyle;

/**
 * The licence the user accepts before the first use: the asset file under eula/ and its style.
 */
public class EulaContent extends FormItem {

    private final String fileName;
    private final TextStyle bodyStyle;

    public EulaContent(String fileName, TextStyle bodyStyle) {
        this.fileName = fileName;
        this.bodyStyle = bodyStyle;
    }

    public String getFileName() {
        return fileName;
    }

    public TextStyle getBodyStyle() {
        return bodyStyle;
    }
}
