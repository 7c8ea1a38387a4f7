/*
 * Holds the entry and key-value separators, the current storage version and the key store type;
 * each equals its counterpart in StorageConstants or KeyStoreType because it is built by the same
 * code.
 */
package secure.storage;

public abstract class StorageDefaults {
    public static final String SEPARATOR_ENTRY = StringDecoder.getSeparatorKeyValuePairs();

    public static final String SEPARATOR_KEY_VALUE = StringDecoder.getSeparatorKeyValue();

    public static final String STORAGE_VERSION;

    static {
        byte[] bytes = new byte[4];
        int[] encoded = {217, 217, 217, 223};
        for (int i = 0; i < 4; i++) {
            bytes[i] = (byte) (encoded[i] - 169 - i + i);
        }
        STORAGE_VERSION = new String(bytes);
    }

    public static final String androidKeyStoreType = StringDecoder.getAndroidKeyStoreType();
}
