package model;

import java.util.List;

/**
 * A boxed section: a heading and rows of two columns, as a transaction's details.
 */
public class CardSection extends FormItem {

    private final ClipboardItem header;
    private final List<ColumnPair> columns;

    public CardSection(ClipboardItem header, List<ColumnPair> columns) {
        this.header = header;
        this.columns = columns;
    }

    public ClipboardItem getHeader() {
        return header;
    }

    public List<ColumnPair> getColumns() {
        return columns;
    }
}
