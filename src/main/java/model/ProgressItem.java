package model;

import style.RgbColor;

/**
 * A bar that counts down the time a shown value stays valid; at the end the flow gets result 29.
 */
public class ProgressItem extends FormItem {

    private final int durationSeconds;
    private final RgbColor color;
    private final Label label;
    private final String idKey;

    public ProgressItem(int durationSeconds, RgbColor color, Label label, String idKey) {
        this.durationSeconds = durationSeconds;
        this.color = color;
        this.label = label;
        this.idKey = idKey;
    }

    public int getDurationSeconds() {
        return durationSeconds;
    }

    public RgbColor getColor() {
        return color;
    }

    public Label getLabel() {
        return label;
    }

    public String getIdKey() {
        return idKey;
    }
}
