/*
 * Builds six four-character storage version strings and the two separator strings when the class
 * loads, each version from its own int table with a per-index arithmetic rule; StorageFileMigrator
 * accepts versions 0003 to 0006 as file prefixes.
 */
package secure.storage;

public abstract class StorageConstants {
    public static final String storageVersion0001;
    public static final String storageVersion0002;
    public static final String storageVersion0003;
    public static final String storageVersion0004;
    public static final String storageVersion0005;
    public static final String storageVersion0006;
    public static final String separatorKeyValuePairs;
    public static final String separatorKeyValue;

    static {
        // Each block narrows its results with a byte cast, keeping only the low eight bits, and
        // turns them into a String with the platform default charset.
        byte[] bytes1 = new byte[4];
        int[] encoded1 = {74, 73, 72, 70};
        for (int i = 0; i < 4; i++) {
            // Addition binds tighter than XOR: the index is added, the sum is XORed with 0x3f,
            // then 325 is subtracted.
            bytes1[i] = (byte) ((encoded1[i] + i ^ 0x3f) - 325);
        }
        storageVersion0001 = new String(bytes1);

        byte[] bytes2 = new byte[4];
        int[] encoded2 = {59, 59, 59, 61};
        for (int i = 0; i < 4; i++) {
            // Subtraction happens before the XORs, and XORing with i twice cancels, so only the
            // subtraction of 11 shapes each byte.
            bytes2[i] = (byte) (encoded2[i] - 11 ^ i ^ i);
        }
        storageVersion0002 = new String(bytes2);

        byte[] bytes3 = new byte[4];
        int[] encoded3 = {23, 24, 25, 29};
        for (int i = 0; i < 4; i++) {
            bytes3[i] = (byte) (encoded3[i] - i + 25);
        }
        storageVersion0003 = new String(bytes3);

        byte[] bytes4 = new byte[4];
        int[] encoded4 = {80, 80, 80, 88};
        for (int i = 0; i < 4; i++) {
            int value = encoded4[i];
            // The masked expression rotates the low byte right by one bit before 8 is added.
            bytes4[i] = (byte) ((((value & 0xff) >> 1 | value << 7) & 0xff) + 8);
        }
        storageVersion0004 = new String(bytes4);

        byte[] bytes5 = new byte[4];
        int[] encoded5 = {101, 101, 101, 90};
        for (int i = 0; i < 4; i++) {
            bytes5[i] = (byte) ((encoded5[i] ^ 0x44) + 157 ^ 0x8e);
        }
        storageVersion0005 = new String(bytes5);

        byte[] bytes6 = new byte[4];
        int[] encoded6 = {217, 217, 217, 223};
        for (int i = 0; i < 4; i++) {
            // Same table and rule as StorageDefaults.STORAGE_VERSION. Both must stay equal.
            bytes6[i] = (byte) (encoded6[i] - 169 - i + i);
        }
        storageVersion0006 = new String(bytes6);

        // Both separators come from StringDecoder, the same source StorageDefaults uses, so the
        // two classes hold equal strings.
        separatorKeyValuePairs = StringDecoder.getSeparatorKeyValuePairs();
        separatorKeyValue = StringDecoder.getSeparatorKeyValue();
    }
}
