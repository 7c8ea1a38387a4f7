package messages;

/**
 * One text of the customization, as a catalog hands it out by id.
 */
public class MessageEntry {

    private final String text;

    public MessageEntry(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
