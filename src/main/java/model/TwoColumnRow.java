package model;

/**
 * Two buttons side by side; each hands its id to the flow.
 */
public class TwoColumnRow extends FormItem {

    private final int leftId;
    private final Label leftButton;
    private final int rightId;
    private final Label rightButton;

    public TwoColumnRow(int leftId, Label leftButton, int rightId, Label rightButton) {
        this.leftId = leftId;
        this.leftButton = leftButton;
        this.rightId = rightId;
        this.rightButton = rightButton;
    }

    public int getLeftId() {
        return leftId;
    }

    public Label getLeftButton() {
        return leftButton;
    }

    public int getRightId() {
        return rightId;
    }

    public Label getRightButton() {
        return rightButton;
    }
}
