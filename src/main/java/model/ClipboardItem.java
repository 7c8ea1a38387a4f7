package model;

/**
 * A text the user may copy with a long press.
 */
public class ClipboardItem extends FormItem {

    private final Label label;
    private final boolean copyable;
    private final String copiedMessage;
    private final String viewKey;

    public ClipboardItem(Label label, boolean copyable, String copiedMessage, String viewKey) {
        this.label = label;
        this.copyable = copyable;
        this.copiedMessage = copiedMessage;
        this.viewKey = viewKey;
    }

    public Label getLabel() {
        return label;
    }

    public boolean isCopyable() {
        return copyable;
    }

    public String getCopiedMessage() {
        return copiedMessage;
    }

    public String getViewKey() {
        return viewKey;
    }
}
