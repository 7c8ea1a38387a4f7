package notification;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.util.ArrayList;

/**
 * The stack of pending notifications kept in the session; StorageManager stores it as the bytes of
 * toBytes and reads it back with an ObjectInputStream.
 */
public class ProtocolClient implements Serializable {
    private static final long serialVersionUID = 1L;
    private final ArrayList entries = new ArrayList();

    public void push(ActivationInfo info) {
        entries.add(info);
    }

    /**
     * The last pushed entry, or null when the stack is empty.
     */
    public ActivationInfo peek() {
        return entries.isEmpty() ? null : (ActivationInfo) entries.get(entries.size() - 1);
    }

    public void clear() {
        entries.clear();
    }

    public ArrayList getEntries() {
        return entries;
    }

    public byte[] toBytes() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(this);
        } catch (IOException e) {
            // Writing to memory does not fail; an entry that cannot be serialized ends here.
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }
}
