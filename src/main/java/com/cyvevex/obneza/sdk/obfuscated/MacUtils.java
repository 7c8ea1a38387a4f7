package com.cyvevex.obneza.sdk.obfuscated;

import app.errors.CodedException;
import crypto.StringUtils;

/**
 * Checks and MACs around the token context.
 */
public abstract class MacUtils {

    /**
     * A pre-derived key handed to the engine in place of a PIN is a value as CryptoEngine.computeMac
     * gives it: 16 bytes, not all zero. Returns 0, -4086 for a blank or short value, -4087 for a long
     * one.
     */
    public static int checkMac(byte[] value) {
        if (ByteUtils.isEmptyOrZeroed(value) || value.length < 16) {
            return -4086;
        }
        return value.length > 16 ? -4087 : 0;
    }

    /**
     * The first 4 bytes of the HMAC-SHA-256 of the challenge (the device binding text) under the key
     * the application uses, or null without a challenge. The event counter is stepped by the caller,
     * so there is nothing here for allowCounterUpdate to permit.
     */
    public static byte[] macFor(OtpView view, RuntimeFlags flags, String challenge, boolean allowCounterUpdate) {
        if (ByteUtils.isNullOrEmpty(challenge)) {
            return null;
        }
        byte[] key = flags.secondary ? view.state.secondaryKey
                : flags.keyType == (byte) 100 ? view.state.derivationKey : view.state.primaryKey;
        return ByteUtils.copyRange(StringUtils.mac((byte) 3, challenge.getBytes(), key).getOutputData(), 0, 4);
    }

    /**
     * A response with the second key needs a token that has one. An application's key itself may be
     * the derivation key (key type 100, the secure-channel device code), not a stored key.
     */
    public static boolean isResponseAllowed(OtpView view, boolean secondary) {
        return !secondary || view.hasSecondaryKey();
    }

    // The input the application takes: 2 one field, 3 a list of fields.
    public static byte challengeType(RuntimeFlags flags) {
        return (byte) flags.state;
    }

    /**
     * The Luhn check character of the first length characters: decimal digits, or hex digits with
     * the same rule in base 16. Returns the character ('0'..'9', 'A'..'F').
     */
    public static int computeChecksum(byte[] data, int length, boolean decimal) {
        int base = decimal ? 10 : 16;
        int sum = 0;
        for (int i = length - 1, weight = 2; i >= 0; i--, weight = 3 - weight) {
            int value = Character.digit((char) data[i], base) * weight;
            sum += value / base + value % base;
        }
        return Character.toUpperCase(Character.forDigit((base - sum % base) % base, base));
    }

    /**
     * The static vector at the head of an activation string: 56 bytes for format versions up to 7,
     * else 4 bytes plus the length its bytes 2-3 give.
     */
    public static byte[] decode(String hex) throws CodedException {
        int size = 56;
        if ((byte) (hex.charAt(3) - '0') >= 8) {
            size = 4 + Integer.parseInt(hex.substring(4, 8), 16);
        }
        if (hex.length() < size * 2) {
            throw new CodedException(-4018);
        }
        return ByteUtils.fromHex(hex.substring(0, size * 2));
    }

    /**
     * An activation string is hex (-4019, null -4017) of 142, 146, 158 or 166 characters for format
     * versions up to 7 and of 205 to 1738 characters for later ones (-4018).
     */
    public static int validateInput(String hex) {
        if (hex == null) {
            return -4017;
        }
        if (!ByteUtils.isHex(hex)) {
            return -4019;
        }
        int length = hex.length();
        if (length <= 4) {
            return -4018;
        }
        if ((byte) (hex.charAt(3) - '0') <= 7) {
            return length == 142 || length == 146 || length == 158 || length == 166 ? 0 : -4018;
        }
        return length >= 205 && length <= 1738 ? 0 : -4018;
    }

    /**
     * The secure-channel MAC over data: the first 4 bytes of its HMAC-SHA-256 under the token's key
     * data, with the password appended to the data when withPassword is set.
     */
    public static byte[] computeMac(OtpView view, byte[] data, String password, boolean withPassword) {
        byte[] extra = withPassword && password != null ? password.getBytes() : new byte[0];
        byte[] input = new byte[data.length + extra.length];
        System.arraycopy(data, 0, input, 0, data.length);
        System.arraycopy(extra, 0, input, data.length, extra.length);
        return ByteUtils.copyRange(StringUtils.mac((byte) 3, input, view.protocol.keyData).getOutputData(), 0, 4);
    }
}
