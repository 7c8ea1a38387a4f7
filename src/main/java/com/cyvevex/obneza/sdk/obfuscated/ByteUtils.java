/*
 * Static byte and string helpers for hex encoding and decoding, copying and zeroing arrays, and
 * checks of whether a value is numeric, hex or a weak digit pattern. Most checks start from
 * isEmptyOrZeroed, which treats null, empty and all-zero arrays alike. isWeakValue applies length
 * rules and then hands the value to isWeakSequence. The class is abstract and keeps no state.
 */
package com.cyvevex.obneza.sdk.obfuscated;

import java.util.Arrays;

public abstract class ByteUtils {
    /**
     * Maps one hex digit to 0..15 by subtracting an ASCII offset: 'a' (97) minus 87 gives 10, 'F'
     * (70) minus 55 gives 15, and '7' (55) minus 48 gives 7. Other characters are not checked.
     */
    private static byte hexDigitValue(char c) {
        return (byte) (c >= 'a' ? c - 87 : c >= 'A' ? c - 55 : c - 48);
    }

    /**
     * Encodes the string with the platform default charset and checks the bytes. The temporary
     * array is zeroed before returning. A null string yields null bytes, which count as numeric.
     */
    public static boolean isNumeric(String s) {
        byte[] bytes;
        if (s != null) {
            bytes = s.getBytes();
        } else {
            bytes = null;
        }
        boolean numeric = isNumeric(bytes);
        wipe(bytes);
        return numeric;
    }

    public static byte[] copy(byte[] bs) {
        if (bs == null) {
            return null;
        }
        byte[] result = new byte[bs.length];
        System.arraycopy(bs, 0, result, 0, bs.length);
        return result;
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Null, empty or all-zero input counts as numeric. Otherwise every byte must be an ASCII
     * digit, so "123" passes and "12a" fails.
     */
    public static boolean isNumeric(byte[] bs) {
        if (isEmptyOrZeroed(bs)) {
            return true;
        }
        for (byte b : bs) {
            char c = (char) b;
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    // True for null, empty or all-zero arrays.
    public static boolean isEmptyOrZeroed(byte[] bs) {
        if (bs != null && bs.length != 0) {
            for (byte b : bs) {
                if (b != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    public static void wipe(byte[] bs) {
        if (bs != null) {
            Arrays.fill(bs, (byte) 0);
        }
    }

    /**
     * True only when every bit of flags is set in value: value 0b1011 with flags 0b0011 gives
     * true, with 0b0100 gives false, and flags 0 always gives true.
     */
    public static boolean hasFlags(long value, long flags) {
        return (value & flags) == flags;
    }

    // True for values made of a constant-step sequence, or of all '0' but one digit at either end.
    public static boolean isWeakSequence(byte[] bs) {
        if (isEmptyOrZeroed(bs)) {
            return true;
        }
        // Exactly one end must be '0' (48), and every other byte must be '0' too. "0001" and
        // "1000" are weak. "0000" and "0100" fail the XOR because both ends are '0'.
        if (((bs[0] == 48 ? 1 : 0) ^ (bs[bs.length - 1] == 48 ? 1 : 0)) != 0 && countZeroDigits(bs) == bs.length - 1) {
            return true;
        }
        int length = bs.length;
        int diffCount = length - 1;
        // diffs[i] holds bs[i] minus bs[i+1], so "1234" gives -1,-1,-1 and "9753" gives 2,2,2.
        int[] diffs = new int[diffCount];
        int next;
        for (int index = 0; index < diffCount; index = next) {
            byte b = bs[index];
            next = index + 1;
            diffs[index] = b - bs[next];
        }
        int index = 0;
        // Each neighbouring pair of differences must match. A value of one or two bytes has at
        // most one difference and always passes.
        while (index < length - 2) {
            int diff = diffs[index];
            index++;
            if (diff != diffs[index]) {
                return false;
            }
        }
        return true;
    }

    public static byte[] copyRange(byte[] bs, int offset, int length) {
        // An offset equal to the array length is rejected even when length is 0. The exception
        // text comes from argumentErrorMessage.
        if (bs == null || offset < 0 || offset >= bs.length || length < 0 || offset + length > bs.length) {
            throw new IllegalArgumentException(argumentErrorMessage());
        }
        byte[] result = new byte[length];
        System.arraycopy(bs, offset, result, 0, length);
        return result;
    }

    /**
     * Null or empty counts as hex. Otherwise each character must be 0-9, A-F or a-f, so "1aF"
     * passes and "1G" fails.
     */
    public static boolean isHex(String s) {
        if (isNullOrEmpty(s)) {
            return true;
        }
        for (int i = 0; i < s.length(); i++) {
            char charAt = s.charAt(i);
            if ((charAt < '0' || charAt > '9') && (charAt < 'A' || charAt > 'F') && (charAt < 'a' || charAt > 'f')) {
                return false;
            }
        }
        return true;
    }

    /**
     * A value is weak when it is null, empty or all zero, when requiredLength is below 4, or when
     * the value is shorter than requiredLength. Only a value that clears all three goes on to the
     * pattern check.
     */
    public static boolean isWeakValue(byte[] bs, int requiredLength) {
        if (!isEmptyOrZeroed(bs) && requiredLength >= 4 && !isTooShort(bs, requiredLength)) {
            return isWeakSequence(bs);
        }
        return true;
    }

    public static String toHex(byte[] bs) {
        if (bs == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        for (byte b : bs) {
            // Masking with 0xff maps negative bytes to 0..255, and single digits get a leading
            // '0'. So {0x0A, (byte) 0xFF} becomes "0AFF" after upper-casing.
            String s = Integer.toHexString(b & 0xff);
            if (s.length() == 1) {
                builder.append('0');
            }
            builder.append(s);
        }
        return builder.toString().toUpperCase();
    }

    private static int countZeroDigits(byte[] bs) {
        int count = 0;
        for (byte b : bs) {
            if (b == 48) {
                count++;
            }
        }
        return count;
    }

    /**
     * Writes s.length()/2 bytes starting at out[offset] and returns that count. An odd trailing
     * character is ignored, so "A1F" writes one byte, 0xA1.
     */
    public static int fromHex(String s, byte[] out, int offset) {
        int count = s.length() / 2;
        for (int i = 0; i < count; i++) {
            int charIndex = i * 2;
            out[i + offset] = (byte) ((hexDigitValue(s.charAt(charIndex)) << 4) + (hexDigitValue(s.charAt(charIndex + 1)) & 0xff));
        }
        return count;
    }

    /**
     * Sizes the result to half the string length; null gives null.
     */
    public static byte[] fromHex(String s) {
        if (s == null) {
            return null;
        }
        byte[] bs = new byte[s.length() / 2];
        fromHex(s, bs, 0);
        return bs;
    }

    /**
     * Null, empty or all-zero input returns false here; those cases are caught by the callers' own
     * isEmptyOrZeroed checks.
     */
    private static boolean isTooShort(byte[] bs, int requiredLength) {
        return !isEmptyOrZeroed(bs) && requiredLength > bs.length;
    }

    /**
     * Builds the text at call time from a fixed int table by rotating each entry's low byte right
     * by three bits and adding its index.
     */
    static String argumentErrorMessage() {
        byte[] bs = new byte[18];
        int[] is = {74, 107, 163, 242, 67, 35, 242, 200, 67, 194, 67, 178, 11, 194, 51, 178, 19, 19};
        for (int i = 0; i < 18; i++) {
            int value = is[i];
            bs[i] = (byte) ((((value & 0xff) >> 3 | value << 5) & 0xff) + i);
        }
        return new String(bs);
    }
}
