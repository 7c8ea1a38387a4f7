package model;

/**
 * A button below the form; a tap hands its id to the flow as the step's result.
 */
public class ActionItem {

    private final int id;
    private final Label label;
    private final boolean hidden;

    public ActionItem(int id, Label label) {
        this(id, label, false);
    }

    public ActionItem(int id, Label label, boolean hidden) {
        this.id = id;
        this.label = label;
        this.hidden = hidden;
    }

    public int getId() {
        return id;
    }

    public Label getLabel() {
        return label;
    }

    public boolean isHidden() {
        return hidden;
    }
}
