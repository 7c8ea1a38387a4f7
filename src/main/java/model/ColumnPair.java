package model;

/**
 * Two texts side by side.
 */
public class ColumnPair extends FormItem {

    private final Label left;
    private final Label right;

    public ColumnPair(Label left, Label right) {
        this.left = left;
        this.right = right;
    }

    public Label getLeft() {
        return left;
    }

    public Label getRight() {
        return right;
    }
}
