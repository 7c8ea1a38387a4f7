package com.cyvevex.obneza.sdk.obfuscated;

/**
 * The salts SessionCrypto mixes into the secure-channel keys. Their values are not in the source
 * tree; these are zero placeholders like the other embedded key parts.
 */
abstract class KeyConstants {
    static final byte[] keySaltA = new byte[16];
    static final byte[] keySaltB = new byte[16];
    static final byte[] keySaltC = new byte[16];
    static final byte[] keySaltD = new byte[16];
    static final byte[] keySaltE = new byte[16];
    static final byte[] keySaltF = new byte[16];
}
