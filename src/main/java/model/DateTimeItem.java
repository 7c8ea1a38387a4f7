package model;

/**
 * A date and time input, shown in GMT; the flow reads the chosen time in milliseconds by the id.
 */
public class DateTimeItem extends FormItem {

    private final int id;
    private final Label label;
    private final long timeMillis;

    public DateTimeItem(int id, Label label, long timeMillis) {
        this.id = id;
        this.label = label;
        this.timeMillis = timeMillis;
    }

    public int getId() {
        return id;
    }

    public Label getLabel() {
        return label;
    }

    public long getTimeMillis() {
        return timeMillis;
    }
}
