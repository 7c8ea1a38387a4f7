package com.cyvevex.obneza.sdk.obfuscated;

import crypto.StringUtils;
import results.ChallengeResult;
import results.ResponseResult;
import app.errors.CodedException;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Computes challenge responses and updates the keys and the check value held in a token state.
 */
public abstract class CryptoEngine {
    /**
     * Appended to the challenge and the serial number before the repeated hashing in {@link #deriveKey}.
     */
    private static final byte[] defaultKeyOne = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00};

    /**
     * Key used to decode the embedded constant in {@link #computeMacWithDefaultKey}.
     */
    private static final byte[] defaultKeyTwo = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00};

    /**
     * A return code together with the computed response.
     */
    public static class ResponseWithBytes extends ChallengeResult {
        // The computed response, or null on error.
        final byte[] data;

        public ResponseWithBytes(int returnCode, byte[] response) {
            super(returnCode, (byte) 0, null, 0, response);
            this.data = response;
        }
    }

    public static void validateLengths(byte[] challenge, int challengeLength) throws CodedException {
        if (isOutOfRangeLow(challenge, challengeLength))
            throw new CodedException(-4086);
        if (isOutOfRangeHigh(challenge, challengeLength))
            throw new CodedException(-4087);
    }

    private static boolean isOutOfRangeLow(byte[] challenge, int challengeLength) {
        // A blank challenge needs length exactly 0. A non-blank one needs a length from 1 up to
        // challenge.length. A negative length fails the low check (-4086) and a length that is too
        // long fails the high check (-4087).
        return (ByteUtils.isEmptyOrZeroed(challenge) && challengeLength < 0) || (!ByteUtils.isEmptyOrZeroed(challenge) && challengeLength < 1);
    }

    private static boolean isOutOfRangeHigh(byte[] challenge, int challengeLength) {
        return (ByteUtils.isEmptyOrZeroed(challenge) && challengeLength > 0) || (!ByteUtils.isEmptyOrZeroed(challenge) && challengeLength > challenge.length);
    }

    /**
     * Generates the response to the given challenge.
     *
     * @param challenge        the challenge
     * @param challengeLength  the length of the challenge
     * @param context          the current context
     * @param userEnteredOTPPW the password, used when the token supports it
     * @return the return code and the response
     */
    protected static ResponseWithBytes generateResponse(byte[] challenge, int challengeLength, OtpView context,
                                                        String userEnteredOTPPW) {
        final byte dps = context.state.formatVersion;
        // Tokens whose format version is 56 or below 1 take the older path when no challenge is
        // given.
        final boolean old = dps == 56 || dps < 1;

        byte[] buffer = ByteUtils.copy(challenge);
        int length;

        // Validate the challenge, or use a value derived from the token when none is given
        if (context.protocol.challengeRequired || !ByteUtils.isEmptyOrZeroed(challenge)) {
            final int returnCode = validateInput(challenge, challengeLength, context);
            if (returnCode != 0) {
                ByteUtils.wipe(buffer);
                return new ResponseWithBytes(returnCode, null);
            }
            length = challengeLength;
        } else {
            // With no challenge, a value taken from the token stands in for it. Older formats use
            // the hex of six key-seed bytes, the others use the hex digest of those bytes plus the
            // serial number.
            final String constantOn12 = old ? toHexChallenge(context) : deriveKeyString(context);
            buffer = constantOn12.getBytes();
            length = constantOn12.length();
        }

        if (!ByteUtils.isEmptyOrZeroed(buffer) && context.protocol.checkChallengeValue && ByteUtils.isWeakSequence(buffer)) {
            ByteUtils.wipe(buffer);
            return new ResponseWithBytes(-4028, null);
        }

        // Store the check value of the input
        storeTruncatedHash(buffer, context);

        byte[] response = new byte[16];

        // The password flag is only ever set here, never cleared. It is set only when
        // protocol.variant is above 7 and a password is given.
        if (!ByteUtils.isNullOrEmpty(userEnteredOTPPW) && context.protocol.variant > 7) {
            context.state.passwordEnabled = true;
        }

        // Update state and save data
        updateState(context, challenge, challengeLength, buffer, length, response, userEnteredOTPPW);

        // Wipe sensitive data
        ByteUtils.wipe(buffer);

        return new ResponseWithBytes(0, response);
    }

    private static String toHexChallenge(OtpView context) {
        final byte[] keySeed = context.protocol.keySeed;

        StringBuilder sb = new StringBuilder();
        // Integer.toHexString does not pad, so byte 0x0A gives "a" and 0xFF gives "ff". The result
        // is 6 to 12 characters long.
        sb.append(Integer.toHexString(keySeed[0] & 0xFF)).append(Integer.toHexString(keySeed[2] & 0xFF)).append(
                Integer.toHexString(keySeed[4] & 0xFF)).append(Integer.toHexString(keySeed[6] & 0xFF)).append(
                Integer.toHexString(keySeed[8] & 0xFF)).append(Integer.toHexString(keySeed[10] & 0xFF));
        return sb.toString();
    }

    private static void storeTruncatedHash(byte[] input, OtpView context) {
        byte[] hash = computeTruncated(input, context);

        byte[] secretKey = context.state.checkValue;
        System.arraycopy(hash, 0, secretKey, 0, hash.length);
    }

    // Computes the 4-byte check value of the input, either as a digit sum or from a hash.
    private static byte[] computeTruncated(byte[] input, OtpView context) {
        final byte dps = context.state.keyVersion;
        final boolean old = dps == 56;
        byte[] chal;

        byte[] result = new byte[4];

        switch (context.protocol.checkValueType) {
            case 1: {
                // Only result[0] is set, to the last decimal digit of the sum. Newer key versions
                // (1 or more, not 56) reduce the sum mod 32 first. For a sum of 45 that gives 13,
                // then 3.
                final int r = !old && dps >= 1 ? checksumMod32(input) : luhnSum(input);
                result[0] = (byte) (r % 10);
                break;
            }

            case 2: {
                // Key version 5 or more (not 56) hashes with digest type 3, older ones with type
                // 1. The first 4 bytes of the hash become the check value.
                final byte type = (byte) (!old && dps >= 5 ? 3 : 1);
                chal = transformWith(input, type);
                System.arraycopy(chal, 0, result, 0, result.length);
                break;
            }
        }

        return result;
    }

    /**
     * Computes the Luhn digit sum for the provided byte array.
     *
     * @param input the input byte array.
     * @return the Luhn sum.
     */
    private static int luhnSum(byte[] input) {
        return luhnDigitSum(input, false);
    }

    private static byte[] deriveKey(byte[] challenge, int challengeLength, OtpView context) {

        int length = challengeLength + 10 + defaultKeyOne.length;
        int length_keyOne = defaultKeyOne.length;

        byte[] seed = new byte[length];

        byte[] challengeBytes = ByteUtils.copy(challenge);
        int i = 0;
        System.arraycopy(challengeBytes, i, seed, i, challengeLength);
        i += challengeLength;
        // The serial number must be at least 10 bytes, or arraycopy throws.
        System.arraycopy(context.protocol.serialNumber.getBytes(), 0, seed, i, 10);
        i += 10;
        System.arraycopy(defaultKeyOne, 0, seed, i, length_keyOne);

        // The loop runs iterationCount + 1 times, so an iteration count of 0 still hashes once.
        for (i = 0; i < context.protocol.iterationCount + 1; i++) {
            seed = StringUtils.hash((byte) 3, seed).getOutputData();
        }

        byte[] result = new byte[16];
        // The digest of type 3 must be at least 16 bytes long; only its first 16 bytes are kept.
        System.arraycopy(seed, 0, result, 0, 16);

        // Wipe sensitive data
        ByteUtils.wipe(seed);
        ByteUtils.wipe(challengeBytes);

        return result;
    }

    public static String deriveKeyString(OtpView context) {
        String output;

        final byte[] keySeed = context.protocol.keySeed;

        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        bout.write(keySeed[0]);
        bout.write(keySeed[2]);
        bout.write(keySeed[4]);
        bout.write(keySeed[6]);
        bout.write(keySeed[8]);
        bout.write(keySeed[10]);
        bout.write(context.protocol.serialNumber.getBytes(), 0, 10);

        byte[] keyStr = bout.toByteArray();

        byte[] digest = StringUtils.hash((byte) 3, keyStr).getOutputData();
        output = ByteUtils.toHex(digest);

        bout.reset();

        // Wipe sensitive data
        ByteUtils.wipe(keyStr);
        ByteUtils.wipe(digest);

        return output;
    }

    protected static ChallengeResult verifyWithCounter(byte[] challenge, int challengeLength, OtpView context, String userEnteredOTPPW) {
        byte[] buffer;
        final byte dps = context.state.keyVersion;
        final boolean old = dps == 56 || dps < 1;
        int length;

        buffer = ByteUtils.copy(challenge);

        // For protocol.variant up to 7, a challenge is needed when the settings require one or
        // when one is passed. Later versions need one once the token was activated with a PIN or
        // verifyAndUpdate has stored a new challenge.
        if (context.protocol.variant <= 7
                ? (context.protocol.challengeRequired || !ByteUtils.isEmptyOrZeroed(challenge))
                : context.state.flag || context.state.challengeUpdated) {
            final int r = validateInput(challenge, challengeLength, context);
            if (r != 0) {
                ByteUtils.wipe(buffer);
                return errorResultFromContext(r, context);
            }
            length = challengeLength;
        } else {
            // A challenge passed when none is expected is rejected with -4066 rather than ignored.
            if (!ByteUtils.isEmptyOrZeroed(challenge)) {
                ByteUtils.wipe(buffer);
                return errorResultFromContext(-4066, context);
            }

            final String arranged0 = old ? toHexChallenge(context) : deriveKeyString(context);
            buffer = arranged0.getBytes();
            length = arranged0.length();
        }

        byte[] computed = computeTruncated(buffer, context);

        // Compare with the stored check value
        byte[] stored = context.state.checkValue;

        // Only the 4 bytes of the computed check value are compared with the start of the stored
        // one.
        boolean matches = true;
        for (int i = 0; i < computed.length; i++) {
            if (computed[i] != stored[i]) {
                matches = false;
                break;
            }
        }

        // A match resets the retry counter to the maximum.
        if (matches) {
            context.state.authStatus = 1;
            context.state.retriesLeft = context.protocol.maxRetries;
        } else if (context.state.retriesLeft == 0) {
            // With no retries left, policy 0 locks the token (status 2) and fails with -4030.
            // Other policies set status 3 and still compute a response.
            if (context.protocol.retryPolicy == 0) {
                context.save();
                context.state.authStatus = 2;

                ByteUtils.wipe(buffer);
                return errorResultFromContext(-4030, context);
            }

            context.state.authStatus = 3;
        } else {
            // A mismatch with retries left uses one retry and returns -4029 with the remaining
            // count.
            context.state.retriesLeft--;

            ByteUtils.wipe(buffer);
            return new ChallengeResult(-4029, context.state.authStatus, SessionFactory.getSession(context), context.state.retriesLeft, null);
        }

        byte[] response = new byte[16];

        updateState(context, challenge, challengeLength, buffer, length, response, userEnteredOTPPW);

        // Wipe sensitive data
        ByteUtils.wipe(buffer);

        return new ChallengeResult(0, context.state.authStatus, SessionFactory.getSession(context), 0, response);
    }

    private static int validateInput(byte[] challenge, int challengeLength, OtpView context) {
        if (challenge == null) {
            return -4025;
        } else if (challengeLength < context.protocol.minChallengeLength) {
            return -4026;
        } else if (challengeLength > context.protocol.maxChallengeLength) {
            return -4027;
        }

        return 0;
    }

    private static int checksumMod32(byte[] number) {
        return luhnDigitSum(number, true);
    }

    private static int luhnDigitSum(byte[] number, boolean mod32) {
        int sum = 0;

        boolean odd = true;
        for (int i = 0; i < number.length; i++) {
            // Each byte is read as a decimal digit. Doubling starts at the first byte and
            // alternates. For "59": 5*2=10, minus 9 gives 1, plus 9 gives 10.
            int value = (number[i] - '0');
            if (odd) {
                value *= 2;
                if (value > 9) {
                    value -= 9;
                }
            }
            sum += value;
            odd = !odd;
        }

        return mod32 ? sum % 32 : sum;
    }

    private static byte[] transformWith(byte[] key, byte algo) {
        byte[] bCopy = ByteUtils.copy(key);
        byte[] hash = StringUtils.hash(algo, key).getOutputData();

        // Wipe sensitive data
        ByteUtils.wipe(bCopy);

        return hash;
    }

    /**
     * Computes the MAC using the constant decoded with the embedded key.
     *
     * @param challenge the challenge
     * @param context   the current session's object
     * @param loginPwd  the login password
     * @return an array holding the MAC.
     */
    private static byte[] computeMacWithDefaultKey(byte[] challenge, OtpView context, String loginPwd) {
        String macChallenge = ByteUtils.toHex(StringUtils.encrypt(defaultKeyTwo,
                ByteUtils.fromHex("B3ED8FB496B1FF8567B26178583EB91F01D853E5D7B8B63F75C2C50ED6FC3E80300D986DD3A70A66C65A48F02127111A7B5B260A88E0911561B6FF873F90D5D8")).getOutputData());
        return computeMac(challenge, context, loginPwd, macChallenge);
    }

    /**
     * Computes and returns the MAC using the provided parameters.
     *
     * @param challenge       the data the MAC is derived from.
     * @param context         the OTP view
     * @param loginPwd        the login password.
     * @param macChallengeHex the MAC challenge as a hex string.
     * @return an array holding the MAC.
     */
    public static byte[] computeMac(byte[] challenge, OtpView context, String loginPwd, String macChallengeHex) {
        // The password is part of the hashed data only when the token has the password flag set
        // and a non-empty password is given.
        final byte[] loginPwdBytes = (context.state.passwordEnabled && !ByteUtils.isNullOrEmpty(loginPwd) ? loginPwd : "").getBytes();

        final byte[] secretKey = context.protocol.keySeed;
        final byte[] serialNumberBytes = context.protocol.serialNumber.getBytes();
        final byte[] macChallengeBytes = ByteUtils.fromHex(macChallengeHex);

        int length = loginPwdBytes.length + serialNumberBytes.length + secretKey.length + macChallengeBytes.length;

        byte[] dataToEncrypt = new byte[length];

        int i = 0;
        System.arraycopy(loginPwdBytes, 0, dataToEncrypt, i, loginPwdBytes.length);
        i += loginPwdBytes.length;

        System.arraycopy(serialNumberBytes, 0, dataToEncrypt, i, serialNumberBytes.length);
        i += serialNumberBytes.length;

        System.arraycopy(secretKey, 0, dataToEncrypt, i, secretKey.length);
        i += secretKey.length;

        System.arraycopy(macChallengeBytes, 0, dataToEncrypt, i, macChallengeBytes.length);

        byte[] digest = StringUtils.hash((byte) 3, dataToEncrypt).getOutputData();

        // Iteration count is scaled by a power of ten
        int iterations = context.protocol.iterationCount;
        // The iteration count is multiplied by 10 once per exponent step. A count of 5 with
        // exponent 2 gives 500.
        if (context.protocol.iterationExponent > 0) {
            for (int j = 0; j < context.protocol.iterationExponent; j++) {
                iterations *= 10;
            }
        }
        // A computed count of 0 is raised to 1 so the derivation always runs at least once.
        byte[] result = StringUtils.deriveBytes((byte) 3, challenge, digest, iterations == 0 ? 1 : iterations, 16).getOutputData();

        // Wipe sensitive data
        ByteUtils.wipe(macChallengeBytes);
        ByteUtils.wipe(dataToEncrypt);
        ByteUtils.wipe(digest);

        return result;
    }

    // Migrates the stored keys and check value to the current data version; a blank buffer receives the response.
    protected static void updateState(OtpView context, byte[] challenge, int challengeLength, byte[] response, int responseLength, byte[] buffer, String key) {
        final byte dps = context.state.keyVersion;
        // "blank" selects the path where buffer receives the response. synchronizeKeys passes its
        // seed here as the buffer.
        final boolean blank = ByteUtils.isEmptyOrZeroed(buffer);
        final boolean emv = blank && ByteUtils.isEmptyOrZeroed(challenge);

        // Each branch below migrates state from an older key version. Several can run in one call,
        // and their order matters because each one rewrites the keys the next one reads.
        if (dps == 56 && blank) {
            byte[] macKey = expandChallenge(response, context);
            byte[] serverKey = deriveKey(response, responseLength, context);

            updateKeys(context, macKey, serverKey);

            // Wipe sensitive data
            ByteUtils.wipe(macKey);
            ByteUtils.wipe(serverKey);
        }

        if (dps == 56 || dps < 1) {
            byte[] chall = ByteUtils.copy(challenge);
            int length;
            byte[] macKey;
            if (emv) {
                String hex16 = deriveKeyString(context);
                chall = hex16.getBytes();
                length = hex16.length();
                storeTruncatedHash(chall, context);
            } else {
                length = challengeLength;
            }

            if (blank) {
                macKey = deriveKey(response, responseLength, context);

                System.arraycopy(macKey, 0, buffer, 0, macKey.length);
                ByteUtils.wipe(macKey);
            }
            // Only the first 8 bytes of buffer are decrypted with the current storage key to form
            // the new derived key.
            byte[] bytes = ByteUtils.copyRange(buffer, 0, 8);
            macKey = StringUtils.decrypt((byte) 1, (byte) 2, bytes, null, context.state.storageKey).getOutputData();

            ByteUtils.wipe(bytes);

            byte[] serverKey;
            if (emv) {
                serverKey = deriveKey(chall, length, context);

                System.arraycopy(serverKey, 0, buffer, 0, serverKey.length);
                ByteUtils.wipe(serverKey);
            }

            serverKey = StringUtils.encrypt((byte) 3, (byte) 2, buffer, null, macKey).getOutputData();

            // The derived key and the storage key are both overwritten with the first 16 bytes of
            // the new values.
            System.arraycopy(macKey, 0, context.state.primaryKey, 0, 16);
            System.arraycopy(serverKey, 0, context.state.storageKey, 0, 16);

            // Wipe sensitive data
            ByteUtils.wipe(macKey);

            // On this path a digit check value is recomputed from the challenge, or from the
            // token-derived value when none is given, always with the mod-32 sum.
            if (blank && context.protocol.checkValueType == 1) {
                byte[] hash = new byte[4];
                hash[0] = (byte) (checksumMod32(chall) % 10);

                byte[] secretKey = context.state.checkValue;
                System.arraycopy(hash, 0, secretKey, 0, hash.length);
            }
            ByteUtils.wipe(chall);
        }

        // Key versions below 3 (or 56) also get their key pairs resynchronized from the derived
        // seed and a MAC of the challenge.
        if ((dps == 56 || dps < 3) && blank) {
            byte[] chr = ByteUtils.copy(challenge);

            if (emv) {
                final String str1 = deriveKeyString(context);
                chr = str1.getBytes();
                challengeLength = str1.length();
            }

            byte[] seed = deriveKey(chr, challengeLength, context);

            byte[] macChallenge = computeMacWithDefaultKey(chr, context, key);

            synchronizeKeys(context, seed, macChallenge, false);

            // Wipe sensitive data
            ByteUtils.wipe(chr);
            ByteUtils.wipe(seed);
            ByteUtils.wipe(macChallenge);
        }

        if ((dps == 56 || dps < 5) && blank && context.protocol.checkValueType == 2) {
            System.arraycopy(transformWith(response, (byte) 3), 0, context.state.checkValue, 0, 4);
        }

        // The response written into buffer is always the MAC of the challenge, or of the
        // token-derived value when no challenge is given.
        if (blank) {
            byte[] chal = ByteUtils.copy(challenge);

            if (emv) {
                chal = deriveKeyString(context).getBytes();
            }
            byte[] b = computeMacWithDefaultKey(chal, context, key);
            System.arraycopy(b, 0, buffer, 0, b.length);

            ByteUtils.wipe(chal);
            ByteUtils.wipe(b);
        }

        // After this call the key version is 7, so later calls skip the migration branches above.
        // The format version is raised to 7 only for protocol.variant up to 7.
        context.state.keyVersion = 7;

        if (context.protocol.variant <= 7) {
            context.state.formatVersion = 7;
        }
    }

    private static byte[] expandChallenge(byte[] challenge, OtpView context) {
        byte[] result = new byte[16];

        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        bout.write(challenge, 0, challenge.length);
        for (int i = 1; i < 8; i++) {
            bout.write(bout.toByteArray(), 0, bout.size());
            if (bout.size() > 10) {
                break;
            }
        }
        // Fill the buffer with the beginning of the seed.
        byte[] seed = bout.toByteArray();
        // The repeated challenge must reach at least 10 bytes, because those fill result[0..9].
        System.arraycopy(seed, 0, result, 0, 10);

        // Fill the rest of the buffer with the serial number.
        String s = context.protocol.serialNumber.substring(3);
        byte[] array = s.getBytes();
        // The serial number is copied without its first four characters into result from index 10.
        // A 10-character serial gives 6 bytes, filling indexes 10 to 15 exactly, while a longer
        // serial overflows the 16-byte result.
        System.arraycopy(array, 1, result, 10, s.length() - 1);

        // Encrypt as many times as requested.
        for (int i = 0; i < context.protocol.iterationCount + 1; i++) {
            // The block is encrypted iterationCount + 1 times, with the key seed as the data and
            // the running result as the key.
            result = StringUtils.encrypt((byte) 2, (byte) 2, context.protocol.keySeed, null, result).getOutputData();
        }

        // Wipe sensitive data
        bout.reset();
        ByteUtils.wipe(seed);

        return result;
    }

    /**
     * Updates the shared keys.
     *
     * @param context       the current session
     * @param initialKeyOne the first key input
     * @param initialKeyTwo the second key input
     */
    private static void updateKeys(OtpView context, byte[] initialKeyOne, byte[] initialKeyTwo) {
        // The derived key comes from decrypting with the current storage key. That derived key
        // then encrypts the second input to form the new storage key, so these two steps must stay
        // in this order.
        byte[] s = StringUtils.decrypt((byte) 1, (byte) 2, initialKeyOne, null, context.state.storageKey).getOutputData();

        System.arraycopy(s, 0, context.state.primaryKey, 0, 16);

        byte[] d = StringUtils.encrypt((byte) 1, (byte) 2, initialKeyTwo, null, s).getOutputData();

        // Wipe sensitive data
        ByteUtils.wipe(s);

        System.arraycopy(d, 0, context.state.storageKey, 0, 16);
    }

    /**
     * Verifies the challenge against the stored token state and computes the response.
     *
     * @param secretKey      the stored token data
     * @param macSerial      the MAC over the stored token data
     * @param identity       the challenge
     * @param identityLength the length of the challenge
     * @param loginPwd       the login password
     * @return the result of the call
     */
    public static ChallengeResult authenticate(byte[] secretKey, byte[] macSerial, byte[] identity, int identityLength, String loginPwd) {
        ChallengeResult result = null;
        try {
            validateLengths(identity, identityLength);

            OtpView context = SessionFactory.createSession(secretKey, macSerial);

            // A session that is not ready is still saved before the call fails with -4031.
            if (!context.isReady()) {
                context.save();
                return new ChallengeResult(-4031, context.state.authStatus, SessionFactory.getSession(context), 0, null);
            }
            // State changed during verification, including retry counts and lock status, is kept
            // only through the save that follows.
            result = verifyWithCounter(identity, identityLength, context, loginPwd);

            context.save();
        } catch (CodedException e) {
            result = errorResult(e.getErrorCode());
        } catch (Exception e) {
            result = exceptionResult(-4999, e);
        }

        return result;
    }

    /**
     * Verifies the current challenge and, if correct, replaces it with a new one.
     *
     * @param secretKey       the stored token data
     * @param macSerial       the MAC over the stored token data
     * @param arranged0       the current challenge
     * @param arranged0Length the length of the current challenge
     * @param arranged1       the new challenge
     * @param arranged1Length the length of the new challenge
     * @param loginPwd        the login password
     * @return an object containing the result code (0 if successful, otherwise an error code)
     */
    public static ResponseResult verifyAndUpdate(byte[] secretKey, byte[] macSerial, byte[] arranged0, int arranged0Length, byte[] arranged1, int arranged1Length, String loginPwd) {
        ResponseResult result = null;
        try {

            // Both challenges are length-checked before any session is created, so a bad length
            // leaves the stored state untouched.
            validateLengths(arranged0, arranged0Length);
            validateLengths(arranged1, arranged1Length);

            OtpView context = SessionFactory.createSession(secretKey, macSerial);

            if (!context.isReady()) {
                context.save();
                return new ResponseResult(-4031, context.state.authStatus, SessionFactory.getSession(context));
            }
            result = verifyInternal(arranged0, arranged0Length, arranged1, arranged1Length, context, loginPwd);
            context.save();
        } catch (CodedException e) {
            result = new ResponseResult(e.getErrorCode());
        } catch (Exception e) {
            result = new ResponseResult(-4999, e);
        }

        return result;
    }

    private static ResponseResult verifyInternal(byte[] arranged0, int arranged0Length, byte[] arranged1, int arranged1Length, OtpView context, String loginPassword) {

        // Verify arranged0
        ChallengeResult settingResult = verifyWithCounter(arranged0, arranged0Length, context, loginPassword);
        if (settingResult.getReturnCode() != 0) {
            return new ResponseResult(settingResult.getReturnCode(), context.state.authStatus, SessionFactory.getSession(context), settingResult.getRemainingTries());
        }

        // Check the new challenge
        int returnCode = validateInput(arranged1, arranged1Length, context);
        if (returnCode != 0) {
            return new ResponseResult(returnCode, context.state.authStatus, SessionFactory.getSession(context));
        }

        // When the settings ask for it, the new challenge must be non-empty and different from the
        // current one (-4028).
        if (context.protocol.checkChallengeValue && isEmptyOrEqual(arranged1, arranged0)) {
            return new ResponseResult(-4028, context.state.authStatus, SessionFactory.getSession(context));
        }

        // Store the check value of the new challenge
        storeTruncatedHash(arranged1, context);

        // Compute the MAC of the new challenge
        byte[] tmp = computeMacWithDefaultKey(arranged1, context, loginPassword);

        // The response to the current challenge becomes the seed for the new keys.
        synchronizeKeys(context, settingResult.getValue(), tmp, true);
        // Setting this flag makes later verifications for protocol.variant above 7 require a
        // challenge.
        context.state.challengeUpdated = true;

        ResponseResult result = new ResponseResult(0, context.state.authStatus, SessionFactory.getSession(context));

        // Wipe sensitive data
        ByteUtils.wipe(tmp);

        return result;
    }

    private static boolean isEmptyOrEqual(byte[] arranged1, byte[] challenge0) {
        return (ByteUtils.isWeakSequence(arranged1) || Arrays.equals(arranged1, challenge0));
    }

    /**
     * Replaces the shared keys of the stored token data with keys computed from the two given values.
     *
     * @param secretKey       the stored token data
     * @param serialMac       the MAC over the stored token data
     * @param arrangedSeed    the first key value
     * @param arrangedTimeKey the second key value
     * @return an object holding the result (a return code and the application information)
     */
    public static ResponseResult resynchronize(byte[] secretKey, byte[] serialMac, byte[] arrangedSeed, byte[] arrangedTimeKey) {
        ResponseResult result = null;

        try {
            // Both key values must pass their MAC check before the stored token data is opened.
            int r = MacUtils.checkMac(arrangedSeed);
            if (r != 0) {
                return new ResponseResult(r);
            }

            r = MacUtils.checkMac(arrangedTimeKey);
            if (r != 0) {
                return new ResponseResult(r);
            }

            OtpView context = SessionFactory.createSession(secretKey, serialMac);

            if (!context.isReady()) {
                context.save();
                return new ResponseResult(-4031, context.state.authStatus, SessionFactory.getSession(context));
            }

            // Replace the keys
            synchronizeKeys(context, arrangedSeed, arrangedTimeKey, true);

            result = new ResponseResult(0, context.state.authStatus, SessionFactory.getSession(context));

            context.save();
        } catch (CodedException e) {
            result = new ResponseResult(e.getErrorCode());
        } catch (Exception e) {
            result = new ResponseResult(-4999, e);
        }

        return result;
    }

    private static void synchronizeKeys(OtpView c, byte[] seed, byte[] timestamp, boolean updateFirst) {
        if (updateFirst) {
            // When requested, the state is first migrated with the seed as the buffer, so the keys
            // below start from the current key version.
            updateState(c, null, 0, null, 0, seed, null);
        }

        // Update shared key 1
        byte[] first = StringUtils.decrypt((byte) 3, (byte) 2, seed, null, c.state.storageKey).getOutputData();
        System.arraycopy(first, 0, c.state.primaryKey, 0, 16);

        // Update shared key 2
        byte[] second = StringUtils.decrypt((byte) 3, (byte) 2, seed, null, c.state.secondStorageKey).getOutputData();
        System.arraycopy(second, 0, c.state.secondaryKey, 0, 16);

        // Update key 1
        System.arraycopy(StringUtils.encrypt((byte) 3, (byte) 2, timestamp, null, first).getOutputData(), 0, c.state.storageKey, 0, 16);

        // Update key 2
        System.arraycopy(StringUtils.encrypt((byte) 3, (byte) 2, timestamp, null, second).getOutputData(), 0, c.state.secondStorageKey, 0, 16);

        // Wipe sensitive data
        ByteUtils.wipe(first);
        ByteUtils.wipe(second);
    }

    /**
     * Returns a new instance of a result.
     *
     * @param returnCode the return code
     * @return a new result object
     */
    private static ChallengeResult errorResult(int returnCode) {
        return new ChallengeResult(returnCode);
    }

    /**
     * Returns a new instance of a result containing an exception.
     *
     * @param returnCode the return code
     * @param error      the exception
     * @return a new result object
     */
    private static ChallengeResult exceptionResult(int returnCode, Throwable error) {
        return new ChallengeResult(returnCode, error);
    }

    /**
     * Returns a new instance of a result.
     *
     * @param returnCode the return code
     * @param context    the OTP view
     * @return a new result object
     */
    private static ChallengeResult errorResultFromContext(int returnCode, OtpView context) {
        return new ChallengeResult(returnCode, context.state.authStatus, SessionFactory.getSession(context), 0, null);
    }
}
