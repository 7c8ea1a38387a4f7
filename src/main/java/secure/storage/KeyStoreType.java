/*
 * Exposes, as NAME, the key store type string that StringDecoder builds when the class loads.
 */
package secure.storage;

public abstract class KeyStoreType {
    public static final String NAME = StringDecoder.getAndroidKeyStoreType();
}
