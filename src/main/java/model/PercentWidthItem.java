package model;

import style.BackgroundStyle;

/**
 * A box across most of the screen's width in the given fill, as behind an image one-time
 * password.
 */
public class PercentWidthItem extends FormItem {

    private final BackgroundStyle content;

    public PercentWidthItem(BackgroundStyle content) {
        this.content = content;
    }

    public BackgroundStyle getContent() {
        return content;
    }
}
