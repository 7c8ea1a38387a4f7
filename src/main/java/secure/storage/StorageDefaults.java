package secure.storage;

public abstract class StorageDefaults {
    public static final String separatorKeyValuePairs = StringDecoder.getSeparatorKeyValuePairs();

    public static final String separatorKeyValue = StringDecoder.getSeparatorKeyValue();

    /**
     * Built with the same table and rule as StorageConstants.storageVersion0006, so the two
     * strings are equal. Keep them in step.
     */
    public static final String storageVersion0006;

    static {
        byte[] bytes = new byte[4];
        int[] encoded = {217, 217, 217, 223};
        for (int i = 0; i < 4; i++) {
            bytes[i] = (byte) (encoded[i] - 169 - i + i);
        }
        storageVersion0006 = new String(bytes);
    }

    public static final String androidKeyStoreType = StringDecoder.getAndroidKeyStoreType();
}
