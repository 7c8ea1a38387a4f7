package model;

/**
 * A caption and its value, one above the other; the keys name their views.
 */
public class LabelPair extends FormItem {

    private final Label firstLabel;
    private final Label secondLabel;
    private final String firstKey;
    private final String secondKey;

    public LabelPair(Label firstLabel, Label secondLabel, String firstKey, String secondKey) {
        this.firstLabel = firstLabel;
        this.secondLabel = secondLabel;
        this.firstKey = firstKey;
        this.secondKey = secondKey;
    }

    public Label getFirstLabel() {
        return firstLabel;
    }

    public Label getSecondLabel() {
        return secondLabel;
    }

    public String getFirstKey() {
        return firstKey;
    }

    public String getSecondKey() {
        return secondKey;
    }
}
