package com.cyvevex.obneza.sdk.obfuscated;

import crypto.StringUtils;

/**
 * Key diversification for tokens in AES mode.
 */
public abstract class CryptoOps2 {

    // The salt, zero-padded to 16 bytes, encrypted with AES-ECB under the key.
    public static byte[] computeBlock(byte[] key, byte[] salt) {
        byte[] block = new byte[16];
        System.arraycopy(salt, 0, block, 0, Math.min(salt.length, 16));
        return StringUtils.encrypt((byte) 3, (byte) 1, key, null, block).getOutputData();
    }
}
