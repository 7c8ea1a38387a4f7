/*
 * Derives a key of dkLength bytes from a password and salt using PBKDF2 with HMAC-SHA256. derive
 * splits the output into 32-byte blocks and numbers them from 1. computeBlock fills each block
 * from its big-endian index, which encodeInt writes. derive then cuts the joined blocks down to
 * dkLength. Each computeBlock call builds its own HMac, so the static fmac is read only for its
 * MAC size.
 */
package crypto;

import org.bouncycastle.crypto.digests.SHA256Digest;

import org.bouncycastle.crypto.macs.HMac;

import org.bouncycastle.crypto.params.KeyParameter;

public abstract class Pbkdf2 {

    private static final HMac fmac = new HMac(new SHA256Digest());
    private static final int macSize = fmac.getMacSize();

    /**
     * Writes U1 = HMAC(password, salt || blockIndex) into out at off, then XORs in each later Ui =
     * HMAC(password, Ui-1). With iterationCount 1 the block is just U1. A null salt is skipped, so
     * it acts as an empty one.
     */
    private static void computeBlock(byte[] password, byte[] salt, int iterationCount, byte[] blockIndex, byte[] out, int off) {
        KeyParameter passwordParam = new KeyParameter(password);
        HMac mac = new HMac(new SHA256Digest());
        mac.init(passwordParam);
        if (salt != null) {
            mac.update(salt, 0, salt.length);
        }
        mac.update(blockIndex, 0, blockIndex.length);
        byte[] ui = new byte[macSize];
        mac.doFinal(ui, 0);
        System.arraycopy(ui, 0, out, off, ui.length);
        for (int j = 1; j < iterationCount; j++) {
            mac.init(passwordParam);
            mac.update(ui, 0, ui.length);
            mac.doFinal(ui, 0);
            for (int k = 0; k != ui.length; k++) {
                int pos = off + k;
                out[pos] ^= ui[k];
            }
        }
    }

    private static void checkParams(byte[] password, int iterationCount) {
        if (password == null) {
            throw new IllegalArgumentException("The password to derive must not be null");
        }
        if (iterationCount <= 0) {
            throw new IllegalArgumentException("The iteration counter must be higher than 0");
        }
    }

    public static byte[] derive(byte[] password, byte[] salt, int iterationCount, int dkLength) {
        checkParams(password, iterationCount);
        // Rounds up to whole blocks. For dkLength 40: (40 + 31) / 32 = 2 blocks, out holds 64
        // bytes, and the first 40 are returned. A dkLength of 0 gives an empty result.
        int blockCount = (dkLength + macSize - 1) / macSize;
        byte[] blockIndex = new byte[4];
        byte[] out = new byte[blockCount * macSize];
        for (int i = 1; i <= blockCount; i++) {
            encodeInt(i, blockIndex);
            computeBlock(password, salt, iterationCount, blockIndex, out, (i - 1) * macSize);
        }
        byte[] result = new byte[dkLength];
        System.arraycopy(out, 0, result, 0, dkLength);
        return result;
    }

    /**
     * Big-endian, most significant byte first: block 1 becomes 00 00 00 01.
     */
    private static void encodeInt(int i, byte[] out) {
        out[0] = (byte)(i >>> 24);
        out[1] = (byte)(i >>> 16);
        out[2] = (byte)(i >>> 8);
        out[3] = (byte)i;
    }
}
