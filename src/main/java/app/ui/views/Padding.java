package app.ui.views;

import android.view.View;

/**
 * Class that define how padding is distributed around a component
 */
public class Padding implements Cloneable {
    /**
     * Values are passed straight to View.setPadding, so they are in pixels.
     */
    private int left;
    private int top;
    private int right;
    private int bottom;

    /**
     * Creates a new padding with the given paddings
     * 
     * @param left
     *        the left padding
     * @param top
     *        the top padding
     * @param right
     *        the right padding
     * @param bottom
     *        the bottom padding
     */
    public Padding(final int left, final int top, final int right, final int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /**
     * @return the bottom
     */
    public int getBottom() {
        return this.bottom;
    }

    /**
     * @return the left
     */
    public int getLeft() {
        return this.left;
    }

    /**
     * @return the right
     */
    public int getRight() {
        return this.right;
    }

    /**
     * @return the top
     */
    public int getTop() {
        return this.top;
    }

    /**
     * set bottom padding
     * 
     * @param bottom
     */
    public void setBottom(final int bottom) {
        this.bottom = bottom;
    }

    /**
     * set top padding
     * 
     * @param top
     */
    public void setTop(final int top) {
        this.top = top;
    }

    /**
     * Creates a deep copy of this Padding instance
     */
    @Override
    public Padding clone() throws CloneNotSupportedException {
        // All fields are ints, so the copy from super.clone is already complete; the explicit
        // copies repeat it.
        final Padding padding = (Padding) super.clone();
        padding.left = this.left;
        padding.top = this.top;
        padding.right = this.right;
        padding.bottom = this.bottom;
        return padding;
    }

    /**
     * Applies padding on view
     */
    public static void applyPadding(final View view, final Padding padding) {
        view.setPadding(padding.getLeft(), padding.getTop(), padding.getRight(), padding.getBottom());
    }

    /**
     * Returns a readable description of the 4 padding values
     */
    @Override
    public String toString() {
        final String separator = "=";
        // For example, 1, 2, 3, 4 gives "left=1 top=2 right=3 bottom=4".
        final StringBuilder strbld = new StringBuilder("left").append(separator).append(this.left); // NOPMD
        strbld.append(" top").append(separator).append(this.top);
        strbld.append(" right").append(separator).append(this.right);
        strbld.append(" bottom").append(separator).append(this.bottom);
        return strbld.toString();
    }
}
