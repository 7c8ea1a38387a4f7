package com.cyvevex.obneza.sdk.obfuscated;

/**
 * Turns a PIN typed as characters into the bytes the engine takes (ObnezaApi's c_2).
 */
public abstract class EmptyHelper {

    public static byte[] toBytes(CharSequence chars) {
        byte[] bytes = new byte[chars.length()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) chars.charAt(i);
        }
        return bytes;
    }
}
