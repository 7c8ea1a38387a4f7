/*
 * Converts between byte arrays and hexadecimal text. toHex writes two uppercase digits per byte,
 * and fromHex parses digit pairs back into bytes through the private nibble helpers, which it
 * reaches through the singleton instance.
 */
package app.security;

import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;

public final class HexCodec {
    public static final HexCodec instance = new HexCodec();
    private static final String className = HexCodec.class.getName();

    private HexCodec() {
    }

    private final byte decodeNibble(char ch) {
        // Lowercase letters use ch - 'W' ('c' is 99 − 87 = 12), uppercase letters use ch - '7'
        // ('C' is 67 − 55 = 12), and everything else uses ch - '0'. Non-hex characters give values
        // that are never checked.
        return (byte) (Intrinsics.compare(ch, 97) >= 0 ? ch - 'W' : Intrinsics.compare(ch, 65) >= 0 ? ch - '7' : ch - '0');
    }

    private final int hexDecodeInto(String hex, byte[] out, int offset) {
        // Only length/2 full pairs are read, so an odd-length string drops its last character:
        // "ABC" yields the single byte 0xAB.
        int length = hex.length() / 2;
        for (int byteIndex = 0; byteIndex < length; byteIndex++) {
            int hiNibble = decodeNibble(hex.charAt(byteIndex * 2)) << 4;
            int loNibble = decodeNibble(hex.charAt((byteIndex * 2) + 1)) & 255;
            out[byteIndex + offset] = (byte) (hiNibble + loNibble);
        }
        return length;
    }

    public static final String toHex(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder buffer = new StringBuilder();
        for (byte b : data) {
            int value = b & 255;
            String hexFragment = Integer.toHexString(value);
            Intrinsics.checkNotNullExpressionValue(hexFragment, "toHexString(value)");
            // Integer.toHexString drops leading zeros, so values below 16 get a padding '0'; byte
            // 10 becomes "0A".
            if (hexFragment.length() == 1) {
                buffer.append('0');
            }
            buffer.append(hexFragment);
        }
        String value2 = buffer.toString();
        Intrinsics.checkNotNullExpressionValue(value2, "buffer.toString()");
        String upper = value2.toUpperCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(upper, "this as java.lang.String).toUpperCase(Locale.ROOT)");
        return upper;
    }

    public static final byte[] fromHex(String hex) {
        if (hex == null) {
            return null;
        }
        byte[] out = new byte[hex.length() / 2];
        instance.hexDecodeInto(hex, out, 0);
        return out;
    }
}
