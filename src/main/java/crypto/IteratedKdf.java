/*
 * Derives a byte array from a seed and salt with HMAC-SHA256. derive has iterate fill a scratch
 * buffer one 32-byte block at a time, passing block indexes from 1. In iterate, each HMAC output
 * becomes the next key and is XORed into that block. derive then trims the buffer to outputSize.
 */
package crypto;

import org.bouncycastle.crypto.digests.SHA256Digest;

import org.bouncycastle.crypto.macs.HMac;

import org.bouncycastle.crypto.params.KeyParameter;

public abstract class IteratedKdf {

    private static final int BLOCK_SIZE = 32;

    private static void iterate(byte[] seed, byte[] out, int outOffset, byte[] salt,
            int rounds, int blockIndex) {
        byte[] temp = new byte[BLOCK_SIZE];
        byte[] msg = new byte[salt.length + 4];
        System.arraycopy(salt, 0, msg, 0, salt.length);
        // The block index is written big-endian after the salt, so index 1 gives the bytes 0, 0,
        // 0, 1.
        writeInt(msg, salt.length, blockIndex);

        // With zero rounds the block stays all zero bytes.
        for (int i = 0; i < rounds; i++) {
            msg = prf(seed, msg);
            xorInto(temp, msg);
        }
        System.arraycopy(temp, 0, out, outOffset, BLOCK_SIZE);
    }

    private static void writeInt(byte[] buf, int offset, int value) {
        buf[offset] = (byte)(value / 0x1000000);
        buf[offset + 1] = (byte)(value / 0x10000);
        buf[offset + 2] = (byte)(value / 0x100);
        buf[offset + 3] = (byte)value;
    }

    public static byte[] derive(byte[] seed, byte[] salt, int rounds, int outputSize) {
        int blockCount = outputSize > BLOCK_SIZE ? outputSize : BLOCK_SIZE;
        int lastBlockLen = outputSize - BLOCK_SIZE * (blockCount - 1);
        // For outputSize 16, blockCount is 32 and lastBlockLen is 16 - 992, which is negative, so
        // the trim below keeps only the first 16 of 1024 bytes.
        byte[] scratch = new byte[blockCount * BLOCK_SIZE];

        int offset = 0;
        for (int i = 1; i <= blockCount; i++) {
            iterate(seed, scratch, offset, salt, rounds, i);
            offset += BLOCK_SIZE;
        }

        if (lastBlockLen < BLOCK_SIZE) {
            byte[] result = new byte[outputSize];
            System.arraycopy(scratch, 0, result, 0, outputSize);
            return result;
        }
        return scratch;
    }

    // The running value is the MAC key; the seed is the MAC input.
    private static byte[] prf(byte[] data, byte[] key) {
        SHA256Digest digest = new SHA256Digest();
        byte[] hash = new byte[digest.getDigestSize()];
        HMac hmac = new HMac(digest);
        hmac.init(new KeyParameter(key));
        hmac.update(data, 0, data.length);
        hmac.doFinal(hash, 0);
        return hash;
    }

    /**
     * Each HMAC-SHA256 output is 32 bytes, the same as the accumulator, so src2 is never shorter
     * than src here.
     */
    private static void xorInto(byte[] src, byte[] src2) {
        for (int i = 0; i < src.length; i++) {
            src[i] ^= src2[i];
        }
    }
}
