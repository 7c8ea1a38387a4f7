package com.cyvevex.obneza.sdk.obfuscated;

/**
 * The salts SessionCrypto mixes into the secure-channel keys (ObnezaCrypto.mixKeys): A and B give
 * the body key and the MAC key of the second activation step, C and D those of incoming messages, E
 * and F those of outgoing key requests. They turn a token's key into further keys as the embedded
 * key parts beside them do, so they are hidden key material: their values are not in the source
 * tree and these are zero placeholders. With them equal, each pair of keys is one key; messages
 * still open and verify, since both ends compute them alike.
 */
public abstract class KeyConstants {
    public static final byte[] keySaltA = new byte[16];
    public static final byte[] keySaltB = new byte[16];
    public static final byte[] keySaltC = new byte[16];
    public static final byte[] keySaltD = new byte[16];
    public static final byte[] keySaltE = new byte[16];
    public static final byte[] keySaltF = new byte[16];
}
