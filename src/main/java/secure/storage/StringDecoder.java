/*
 * Builds three short strings from fixed int tables, each byte computed per index and cut to its
 * low eight bits; every call returns a new String.
 */
package secure.storage;

public abstract class StringDecoder {
    public static String getSeparatorKeyValuePairs() {
        byte[] bytes = new byte[2];
        int[] encoded = {126, 100};
        for (int i = 0; i < 2; i++) {
            bytes[i] = (byte) (encoded[i] - 188);
        }
        return new String(bytes);
    }

    public static String getSeparatorKeyValue() {
        byte[] bytes = new byte[2];
        int[] encoded = {2, 231};
        for (int i = 0; i < 2; i++) {
            bytes[i] = (byte) (encoded[i] - 64);
        }
        return new String(bytes);
    }

    public static String getAndroidKeyStoreType() {
        byte[] bytes = new byte[15];
        int[] encoded = {227, 204, 198, 208, 205, 203, 198, 233, 199, 219, 241, 214, 205, 208, 199};
        for (int i = 0; i < 15; i++) {
            // Subtracting and adding i cancel, so each byte is the table entry XORed with 0xa2.
            bytes[i] = (byte) ((encoded[i] ^ 0xa2) - i + i);
        }
        return new String(bytes);
    }
}
