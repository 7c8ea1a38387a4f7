package messages;

import exceptions.ManagerException;
import requests.RequestParameters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * One element of the customization: its texts by id, its settings (the element's attributes) and
 * its parts (the child elements, in document order). A text that this catalog does not hold is
 * looked up in the enclosing one, so texts given once at the top serve every part below.
 */
public class MessageCatalog {

    private final String title;
    private MessageCatalog parent;
    private final Map<String, MessageEntry> messages = new HashMap<>();
    private final Map<String, String> attributes = new HashMap<>();
    private final List<String> childNames = new ArrayList<>();
    private final List<Object> children = new ArrayList<>();

    public MessageCatalog() {
        this(null);
    }

    public MessageCatalog(String title) {
        this.title = title;
    }

    /** The title the XML gives, else the one this catalog was made with. */
    public String getTitle() {
        String value = attributes.get("title");
        return value != null ? value : title;
    }

    /**
     * The text with this id, here or in an enclosing catalog. A missing id throws a
     * ManagerException carrying the id, although no checked exception is declared.
     */
    public MessageEntry getMessage(String id) {
        for (MessageCatalog catalog = this; catalog != null; catalog = catalog.parent) {
            MessageEntry entry = catalog.messages.get(id);
            if (entry != null) {
                return entry;
            }
        }
        throw MessageCatalog.<RuntimeException>sneakyThrow(
                new ManagerException(id, "The customization has no text " + id + "."));
    }

    public void putMessage(String id, String text) {
        messages.put(id, new MessageEntry(text));
    }

    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    /** Adds a part under its element name; a catalog part looks up missing texts here. */
    public void addChild(String name, Object child) {
        if (child instanceof MessageCatalog) {
            ((MessageCatalog) child).parent = this;
        }
        childNames.add(name);
        children.add(child);
    }

    public MessageCatalog getParent() {
        return parent;
    }

    protected String getString(String name) {
        return attributes.get(name);
    }

    protected boolean getBoolean(String name) {
        return Boolean.parseBoolean(attributes.get(name));
    }

    protected int getInt(String name, int defaultValue) {
        String value = attributes.get(name);
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }

    /** Every part of this element, in document order. */
    protected List<Object> children() {
        return new ArrayList<>(children);
    }

    /** The first part with this element name, or null. */
    protected Object child(String name) {
        int index = childNames.indexOf(name);
        return index < 0 ? null : children.get(index);
    }

    /**
     * The part with this element name, as the given type: the parser gives parts no type, so the
     * first read takes the plain element over into one. An element the customization leaves out
     * reads as an empty one, so its settings take their defaults and its texts come from here.
     */
    @SuppressWarnings("unchecked")
    protected synchronized <T extends MessageCatalog> T part(String name, Supplier<T> type) {
        int index = childNames.indexOf(name);
        T part = type.get();
        MessageCatalog typed = part;
        typed.parent = this;
        if (index >= 0) {
            Object child = children.get(index);
            if (typed.getClass().isInstance(child)) {
                return (T) child;
            }
            MessageCatalog plain = (MessageCatalog) child;
            typed.messages.putAll(plain.messages);
            typed.attributes.putAll(plain.attributes);
            for (int i = 0; i < plain.children.size(); i++) {
                typed.addChild(plain.childNames.get(i), plain.children.get(i));
            }
            children.set(index, typed);
        }
        return part;
    }

    /** The parts of the element with this name, or an empty list when there is none. */
    protected List<Object> list(String name) {
        Object child = child(name);
        return child instanceof MessageCatalog ? ((MessageCatalog) child).children() : new ArrayList<>();
    }

    /** A fresh copy of the request template with this element name, or null. */
    protected RequestParameters request(String name) {
        Object child = child(name);
        return child instanceof RequestParameters ? ((RequestParameters) child).copy() : null;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
