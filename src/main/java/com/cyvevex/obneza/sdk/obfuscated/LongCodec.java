package com.cyvevex.obneza.sdk.obfuscated;

import java.math.BigInteger;

/**
 * Conversions between numbers, bytes and digit strings.
 */
public abstract class LongCodec {

    // The low 32 bits, big-endian.
    public static byte[] toBytes(long value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    // The unsigned big-endian value of the bytes in decimal, at least 20 digits.
    public static String toDigitString(byte[] bytes) {
        StringBuilder digits = new StringBuilder(new BigInteger(1, bytes).toString());
        while (digits.length() < 20) {
            digits.insert(0, '0');
        }
        return digits.toString();
    }

    public static int toUnsigned(byte b) {
        return b & 0xff;
    }

    // The first 4 bytes as an unsigned big-endian number.
    public static long toLong(byte[] bytes) {
        return (long) (bytes[0] & 0xff) << 24 | (bytes[1] & 0xff) << 16 | (bytes[2] & 0xff) << 8 | bytes[3] & 0xff;
    }

    public static int parseHexDigit(String digit) {
        return Integer.parseInt(digit, 16);
    }

    /**
     * A decimal activation code in hex: each group of 5 digits (at most 99999) gives 4 hex digits,
     * a shorter last group of n digits gives n. Example: "0025500255" gives "00FF00FF".
     */
    public static String encode(String decimal) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < decimal.length(); i += 5) {
            String group = decimal.substring(i, Math.min(i + 5, decimal.length()));
            String value = Integer.toHexString(Integer.parseInt(group)).toUpperCase();
            for (int pad = Math.min(group.length(), 4) - value.length(); pad > 0; pad--) {
                hex.append('0');
            }
            hex.append(value);
        }
        return hex.toString();
    }
}
