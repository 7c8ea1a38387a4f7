package com.cyvevex.obneza.sdk.utils.utilities.wbc;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads a white-box table set from a classpath resource, once: the ciphers only read the tables,
 * so every later call gets the set already read. A missing resource gives an empty set, which the
 * cipher rejects with its own table error; an unreadable one throws.
 */
public class Serializer {

    private static final Map<String, WBCTable> READ = new ConcurrentHashMap<>();

    public WBCTable deserializeResource(String name) {
        return READ.computeIfAbsent(name, Serializer::read);
    }

    private static WBCTable read(String name) {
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
