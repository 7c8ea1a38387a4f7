/*
 * Display settings for one cell: its text value, span, index, and bold, italic and hidden flags.
 * Span starts at 4, index at -1 and the flags at false; toString reports every field except span.
 */
package app.ui.model;

public class Cell {
    private int span = 4;
    private int index = -1;
    private String value;
    private boolean bold = false;
    private boolean italic = false;
    private boolean hidden = false;

    public int getSpan() {
        return this.span;
    }

    public int getIndex() {
        return this.index;
    }

    public String getValue() {
        return this.value;
    }

    public boolean isBold() {
        return this.bold;
    }

    public boolean isHidden() {
        return this.hidden;
    }

    public boolean isItalic() {
        return this.italic;
    }

    public void setSpan(int span) {
        this.span = span;
    }

    public void setBold(boolean isBold) {
        this.bold = isBold;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setHidden(boolean isHidden) {
        this.hidden = isHidden;
    }

    public void setItalic(boolean isItalic) {
        this.italic = isItalic;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // Example: a new cell with value "A" prints value=A, index=-1, hidden=false, bold=false,
        // italic=false.
        return "value=" + this.value + ", index=" + this.index + ", hidden=" + this.hidden + ", bold=" + this.bold + ", italic=" + this.italic;
    }
}
