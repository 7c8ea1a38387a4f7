package com.cyvevex.obneza.sdk.utils.utilities.wbc;

import java.io.InputStream;
import java.io.ObjectInputStream;

/**
 * Reads a white-box table set from a classpath resource. A missing resource gives an empty set,
 * which the cipher rejects with its own table error; an unreadable one throws.
 */
public class Serializer {

    public WBCTable deserializeResource(String name) {
        try (InputStream in = Serializer.class.getResourceAsStream(name)) {
            if (in == null) {
                return new WBCTable();
            }
            return (WBCTable) new ObjectInputStream(in).readObject();
        } catch (Exception e) {
            throw new IllegalStateException(name, e);
        }
    }
}
