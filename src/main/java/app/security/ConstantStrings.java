/*
 * Rebuilds two fixed strings from integer tables, recomputing them on each call. getSuffix ends
 * the hashed input of the bindings, and getSettingsKeyName names the Settings.Secure entry that
 * the id readers query.
 */
package app.security;

/**
 * Strings kept encoded in the binary and decoded at runtime.
 */
public final class ConstantStrings {
    public static final ConstantStrings instance = new ConstantStrings();

    private ConstantStrings() {
    }

    public final String getSuffix() {
        int[] obfuscated = {39, 53, 34, 41, 39, 34, 52, 39, 42, 56, 35, 35, 55, 52, 40, 34, 56, 53, 54, 43, 36, 37, 43, 37, 56, 53, 54, 54, 36, 37, 53, 35, 37, 35, 54, 42, 52, 37, 40, 52, 51, 38, 40, 40, 37, 35, 42, 54, 40, 42, 52, 35, 51, 37, 38, 56, 51, 53, 40, 52, 52, 38, 38, 51};
        char key = 14;
        StringBuilder sb = new StringBuilder();
        for (int codepoint : obfuscated) {
            // Each table entry plus 14, kept to its low 8 bits, becomes one char.
            sb.append((char) ((codepoint + key) & 255));
        }
        return sb.toString();
    }

    public final String getSettingsKeyName() {
        byte[] decoded = new byte[10];
        int[] obfuscated = {110, 63, 159, 127, 79, 239, 159, 78, 239, 159};
        for (int i = 0; i < 10; i++) {
            int value = obfuscated[i] - 158;
            // For each entry, subtract 158, swap the two nibbles of the low byte, then subtract
            // 172. The resulting bytes are read as UTF-8.
            decoded[i] = (byte) ((((value & 255) >> 4 | value << 4) & 255) - 172);
        }
        return new String(decoded, kotlin.text.Charsets.UTF_8);
    }
}
