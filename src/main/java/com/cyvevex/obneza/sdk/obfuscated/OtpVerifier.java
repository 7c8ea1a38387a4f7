/*
 * Verifies a one-time password response against hex-encoded parameter data and updates the
 * resulting OtpView session. Each public entry point validates and decodes its inputs, then hands
 * off to processRequest. processRequest builds the session, derives a login key, checks the
 * response format and checksums, and optionally re-encrypts the response under a hash of the extra
 * data. finishResponse then computes MAC keys, applies the retry and lockout rules, raises slot
 * counters and stores a new storage key. Errors come back as negative codes inside a FinishResult,
 * never as exceptions: CodedException keeps its code and any other exception becomes -4999.
 */
package com.cyvevex.obneza.sdk.obfuscated;

import app.errors.CodedException;
import results.FinishResult;

import org.bouncycastle.crypto.params.DESParameters;

/**
 * Holds only static methods and nested holders; nothing creates instances of it.
 */
public abstract class OtpVerifier {

    /**
     * Validates the inputs, decodes the hex data and runs the verification.
     * Failures are reported through the return code of the result.
     */
    public static FinishResult verifyOtp(String preProcBytes, String challenge, String response,
            String secondaryResponse, CharSequence exportedSession, byte[] masterKey, int responseLength,
            byte[] soapVersion, boolean hardwareAuth, boolean loadBalanced, String version, byte[] dp7Params) {

        // The challenge is uppercased once, so every later check and the serial number see the
        // same form; null passes through and validateParams rejects it with -4009.
        String upperChallenge = challenge == null ? null : challenge.toUpperCase();

        FinishResult result;
        try {
            // Runs before any parsing; a CodedException from here or any later step becomes an
            // error result carrying that code.
            CryptoEngine.validateLengths(masterKey, responseLength);
            DecodeResult decodeResult = validateAndDecode(preProcBytes, upperChallenge,
                    response, exportedSession, dp7Params);
            if (decodeResult.code != 0) {
                result = errorResult(decodeResult.code);
            } else {
                // The extra data string is passed as null, the decoded hex goes in as the session
                // bytes, and the caller's dp7Params takes the soapVersion2 slot that createContext
                // inspects.
                result = processRequest(upperChallenge, response, secondaryResponse, exportedSession,
                        null, masterKey, responseLength, soapVersion, hardwareAuth, loadBalanced,
                        version, decodeResult.data, dp7Params);
            }
        } catch (CodedException e) {
            result = errorResult(e.getErrorCode());
        } catch (Exception e) {
            result = errorResultWithCause(-4999, e);
        }
        return result;
    }

    private static DecodeResult validateAndDecode(String preProcBytes, String challenge,
            String response, CharSequence exportedSessionStr, byte[] dp7Params) {
        int result = validateParams(preProcBytes, challenge, response, exportedSessionStr, dp7Params);
        if (result != 0) {
            return new DecodeResult(result);
        }
        // Decoding happens only after validateParams has confirmed the string is hex of an allowed
        // length.
        byte[] decoded = ByteUtils.fromHex(preProcBytes);
        return new DecodeResult(0, decoded);
    }

    private static ParseResult parseInput(String preProcBytes, CharSequence response,
            String challenge, byte[] soapVersion) {
        // Parameters are passed in the order checkRequest declares them: the session string as its
        // response and the extra data as its challenge.
        int check = checkRequest(preProcBytes, response, challenge, soapVersion);
        if (check != 0) {
            return new ParseResult(check);
        }
        try {
            // The decoded version bytes also serve as the session bytes later; the seven digits
            // become the challenge, and the tail becomes the response.
            byte[] version = MacUtils.decode(preProcBytes);
            String extractKey = extractDigits(preProcBytes, version);
            String extracDat = extractTail(preProcBytes, version);
            return new ParseResult(check, version, extractKey, extracDat);
        } catch (CodedException e) {
            return new ParseResult(e.getErrorCode());
        }
    }

    private static int validateParams(String preProcBytes, String challenge, String response,
            CharSequence exportedSessionStr, byte[] dp7Params) {
        if (preProcBytes == null) {
            return -4001;
        }
        // Requiring more than four characters guarantees that charAt(3) below exists.
        if (preProcBytes.length() <= 4) {
            return -4002;
        }
        // The fourth character minus '0' picks the format. At 7 or below, the data must be exactly
        // 112 characters and dp7Params 56 bytes; above 7, 182 to 1916 characters and 80 to 306
        // bytes. A character below '0' gives a negative value and so takes the first branch.
        if (((byte) (preProcBytes.charAt(3) - 48)) <= 7) {
            if (preProcBytes.length() != 112) {
                return -4002;
            }
            if (dp7Params != null && dp7Params.length != 56) {
                return -4005;
            }
        } else if (preProcBytes.length() < 182 || preProcBytes.length() > 1916) {
            return -4002;
        } else {
            if (dp7Params != null && (dp7Params.length < 80 || dp7Params.length > 306)) {
                return -4005;
            }
        }
        // The hex test comes after the length tests, so a wrong-length string reports -4002 even
        // if it is not hex.
        if (!ByteUtils.isHex(preProcBytes)) {
            return -4003;
        }
        if (challenge == null) {
            return -4009;
        }
        // A 10-character challenge replaces the whole serial number; a 7-character one is appended
        // to the serial's first three characters in createContext.
        if (challenge.length() != 10 && challenge.length() != 7) {
            return -4010;
        }
        if (response == null) {
            return -4011;
        }
        // A null or empty session string counts as length 0, so only a string longer than 512
        // fails.
        int len = 0;
        if (exportedSessionStr != null && !exportedSessionStr.toString().isEmpty()) {
            len = exportedSessionStr.length();
        }
        if (len > 512) {
            return -4022;
        }
        return 0;
    }

    private static String extractDigits(String preProcBytes, byte[] version)
            throws CodedException {
        // For formats up to 7, each digit sits in the second character of a two-character pair.
        // For example, the segment 31323334353637 yields 1234567. For later formats, the seven
        // characters are taken as they stand.
        int skip = 1;
        int step = version[1] <= 7 ? 2 : 1;
        if (version[1] > 7) {
            skip = 0;
        }
        // The field starts right after the hex form of the version bytes, two characters per byte.
        int start = 0 + (version.length * 2);
        int count = 7 * step;
        if (preProcBytes.length() < start + count) {
            throw new CodedException(-4018);
        }
        String segment = preProcBytes.substring(start, start + count);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i += step) {
            sb.append(segment.charAt(i + skip));
        }
        return sb.toString();
    }

    private static FinishResult processRequest(String challenge, String response,
            String secondaryResponse, CharSequence exportedSessionStr, String dp7Params, byte[] masterKey,
            int responseLength, byte[] soapVersion, boolean hardwareAuth, boolean loadBalanced,
            String version, byte[] dp7ParamsBytes, byte[] soapVersion2) throws CodedException {

        // Every normal return below saves the session first, so attempt counters and key changes
        // made along the way persist even on failure.
        OtpView s = createContext(dp7ParamsBytes, soapVersion2, challenge);
        if (s.protocol.locked) {
            s.save();
            return errorResult(-4078);
        }

        CryptoEngine.ResponseWithBytes rs = deriveKey(s, masterKey, responseLength,
                soapVersion, hardwareAuth, version);
        if (rs.getReturnCode() != 0) {
            s.save();
            return errorResult(rs.getReturnCode());
        }
        // The login key is wiped on every later return path; the split and payload strings are
        // dropped once they are no longer needed.
        byte[] loginKey = rs.data;
        // True when the session string or the extra data string is non-empty; from verifyOtp the
        // extra string is null, so only the session counts.
        boolean dp7Used = (exportedSessionStr != null && !exportedSessionStr.toString().isEmpty())
                || !ByteUtils.isNullOrEmpty(dp7Params);

        int checkResult = checkFields(s, challenge, response, secondaryResponse,
                dp7Used, loadBalanced);
        if (checkResult != 0) {
            s.save();
            ByteUtils.wipe(loginKey);
            return errorResult(checkResult);
        }

        SplitResult split = splitFields(s, response, secondaryResponse);
        PayloadResult pay = buildPayload(s, split, exportedSessionStr, dp7Params,
                loadBalanced);
        if (pay.returnCode != 0) {
            s.save();
            ByteUtils.wipe(loginKey);
            split.head = null;
            split.tail = null;
            return errorResult(pay.returnCode);
        }
        FinishResult result = finishResponse(s, loginKey, pay, dp7Used,
                loadBalanced, !ByteUtils.isEmptyOrZeroed(masterKey));
        if (result.getReturnCode() == 0) {
            // The session bytes are attached to the result only when verification succeeded.
            result.setData(dp7ParamsBytes);
        }
        s.save();
        ByteUtils.wipe(loginKey);
        split.head = null;
        split.tail = null;
        pay.primary = null;
        pay.secondary = null;
        return result;
    }

    static CryptoEngine.ResponseWithBytes deriveKey(OtpView s, byte[] masterKey,
                                                               int responseLength, byte[] soapVersion, boolean variantMode, String version) {
        byte[] loginKey;
        // In variant mode, the first 16 bytes of soapVersion become the login key once checkMac
        // accepts them; a shorter array makes the copy throw, which verifyOtp turns into -4999.
        if (variantMode) {
            int check = MacUtils.checkMac(soapVersion);
            if (check != 0) {
                return new CryptoEngine.ResponseWithBytes(check, null);
            }
            loginKey = new byte[16];
            System.arraycopy(soapVersion, 0, loginKey, 0, 16);
            CryptoEngine.updateState(s, null, 0, null, 0, soapVersion, null);
        } else {
            // Otherwise the key comes from the master key and response length, and a non-zero
            // return code is passed back unchanged.
            CryptoEngine.ResponseWithBytes rs = CryptoEngine.generateResponse(masterKey, responseLength, s, version);
            if (rs.getReturnCode() != 0) {
                return rs;
            }
            loginKey = rs.data;
        }
        return new CryptoEngine.ResponseWithBytes(0, loginKey);
    }

    private static int checkFields(OtpView s, String challenge, String response, String secondaryResponse,
            boolean dp7Used, boolean loadBalanced) {
        // Each block is 16 characters with the numeric flag set and 20 otherwise, doubled by the
        // double-block flag that matches loadBalanced, plus one checksum character. For example, a
        // non-numeric, double-block response with a checksum needs 20*2+1 = 41 characters.
        int challengeLen = s.protocol.numeric ? 16 : 20;
        int requiredLength = challengeLen * (loadBalanced ? (s.protocol.doubleBlockAlt
                ? 2
                : 1) : (s.protocol.doubleBlock ? 2 : 1))
                + (s.protocol.checksum ? 1 : 0);
        if (response.length() != requiredLength) {
            return -4012;
        }
        // With the numeric flag set the response must be hex; otherwise it must be all decimal
        // digits.
        if (s.protocol.numeric ? !ByteUtils.isHex(response) : !ByteUtils.isNumeric(response)) {
            return -4013;
        } else if (s.protocol.checksum) {
            // The checksum covers the last seven challenge characters followed by the response,
            // whose final character is the checksum itself.
            String data = challenge.length() == 10 ? challenge.substring(3) : challenge;
            if (!checkChecksum(data + response, s.protocol.numeric)) {
                return -4023;
            }
        }
        if (!ByteUtils.isNullOrEmpty(secondaryResponse)) {
            if (s.protocol.numeric ? !ByteUtils.isHex(secondaryResponse) : !ByteUtils.isNumeric(secondaryResponse)) {
                // A badly formatted secondary response gives -4021 when extra data is in use, and
                // -4015 otherwise.
                return dp7Used ? -4021 : -4015;
            }
            // Older variants skip the checksum when additional data was supplied
            if (s.protocol.variant >= 8 || !dp7Used) {
                boolean isHexMode = s.protocol.numeric;
                // For these variants, a decimal secondary response is converted by LongCodec and
                // then checked as hex.
                if (s.protocol.variant <= 7 && !s.protocol.numeric) {
                    secondaryResponse = LongCodec.encode(secondaryResponse);
                    isHexMode = true;
                }
                if (!checkChecksum(secondaryResponse, isHexMode)) {
                    return -4016;
                }
            }
        }
        return 0;
    }

    private static boolean checkChecksum(String data, boolean isHex) {
        // The last character is compared with the checksum computed over all characters before it;
        // the third argument is true for decimal data.
        char checksumChar = data.charAt(data.length() - 1);
        String digits = data.substring(0, data.length() - 1);
        return checksumChar == (char) MacUtils.computeChecksum(digits.getBytes(), digits.length(), !isHex);
    }

    private static SplitResult splitFields(OtpView s, String response, String secondaryResponse) {
        // The checksum character is dropped so only the block data remains.
        if (s.protocol.checksum) {
            response = response.substring(0, response.length() - 1);
        }
        if (!ByteUtils.isNullOrEmpty(secondaryResponse)) {
            // Across the variant branches, the secondary response loses exactly one trailing
            // character: here, before encoding, for variants 8 and above; below, after encoding,
            // for variants up to 7.
            if (s.protocol.variant >= 8) {
                secondaryResponse = secondaryResponse.substring(0, secondaryResponse.length() - 1);
            }
        }
        boolean isDp7 = !s.protocol.numeric;
        // Without the numeric flag, both fields are converted by LongCodec, so later steps can
        // treat them as hex.
        if (isDp7) {
            response = LongCodec.encode(response);
            if (!ByteUtils.isNullOrEmpty(secondaryResponse)) {
                secondaryResponse = LongCodec.encode(secondaryResponse);
            }
        }
        String tail = secondaryResponse;
        if (!ByteUtils.isNullOrEmpty(secondaryResponse) && s.protocol.variant <= 7) {
            tail = secondaryResponse.substring(0, secondaryResponse.length() - 1);
        }
        return new SplitResult(response, tail);
    }

    private static PayloadResult buildPayload(OtpView s, SplitResult split, CharSequence exportedSessionStr,
            String dp7Params, boolean loadBalanced) {
        String primarySegment = split.head;
        String secondarySegment = split.tail;
        int dataLength = 0;
        if (exportedSessionStr != null && !exportedSessionStr.toString().isEmpty()) {
            dataLength = exportedSessionStr.length();
        }
        dataLength += ByteUtils.isNullOrEmpty(dp7Params) ? 0 : dp7Params.length();
        // The extra-data steps run only when the extra string and the session string together are
        // non-empty; otherwise both segments pass through unchanged.
        if (dataLength != 0) {
            String dataString = ByteUtils.isNullOrEmpty(dp7Params) ? "" : dp7Params;
            String exportStr = exportedSessionStr == null || exportedSessionStr.toString().isEmpty()
                    ? ""
                    : exportedSessionStr.toString();
            String concat = dataString + exportStr;
            // The key is the first 16 bytes of the hash of the extra data followed by the session
            // string.
            byte[] encrypted = crypto.StringUtils.hash((byte) 2, concat.getBytes()).getOutputData();
            byte[] hashKey = new byte[16];
            System.arraycopy(encrypted, 0, hashKey, 0, 16);
            ByteUtils.wipe(encrypted);
            String encryptedSegment;
            if (s.protocol.variant <= 7) {
                // The key seed is overwritten in place with its encryption under the hash key;
                // computeMac later reads this altered seed, so this step must precede
                // finishResponse.
                byte[] obf = crypto.StringUtils.encrypt((byte) 2, (byte) 1, hashKey, null, s.protocol.keySeed).getOutputData();
                System.arraycopy(obf, 0, s.protocol.keySeed, 0, obf.length);
                ByteUtils.wipe(obf);
                // Encrypts the first 16 hex characters, that is 8 bytes, and the next 16 when the
                // matching double-block flag is set.
                encryptedSegment = encryptSegment(primarySegment, hashKey, (byte) 1, 0, 16);
                if (loadBalanced ? s.protocol.doubleBlockAlt : s.protocol.doubleBlock) {
                    encryptedSegment += encryptSegment(primarySegment, hashKey, (byte) 1, 16, 16);
                }
            } else {
                // Later variants encrypt the whole primary segment in one call with mode 2.
                encryptedSegment = encryptSegment(primarySegment, hashKey, (byte) 2, 0, primarySegment.length());
            }
            primarySegment = encryptedSegment;
            // The secondary segment is decrypted with the same hash key, so the key is wiped only
            // after this call.
            SequenceResult sequenceResult = recoverSequence(s, secondarySegment, hashKey, loadBalanced);
            ByteUtils.wipe(hashKey);
            if (sequenceResult.returnCode != 0) {
                ByteUtils.wipe(hashKey);
                return new PayloadResult(sequenceResult.returnCode);
            }
            secondarySegment = sequenceResult.value;
            ByteUtils.wipe(hashKey);
            sequenceResult.value = null;
        }
        return new PayloadResult(0, primarySegment, secondarySegment);
    }

    private static String encryptSegment(String segment, byte[] key, byte variant, int start, int len) {
        // start and len count hex characters, so len 16 encrypts 8 bytes; the encrypted bytes are
        // returned as hex.
        byte[] data = ByteUtils.fromHex(segment.substring(start, start + len));
        byte[] enc = crypto.StringUtils.encrypt((byte) 2, variant, key, null, data).getOutputData();
        String result = ByteUtils.toHex(enc);
        ByteUtils.wipe(data);
        ByteUtils.wipe(enc);
        return result;
    }

    private static SequenceResult recoverSequence(OtpView s, String secondarySegment, byte[] key,
            boolean loadBalanced) {
        String result = null;
        if (!ByteUtils.isNullOrEmpty(secondarySegment)) {
            int count;
            // With loadBalanced one value is expected; otherwise one for each valid, non-primary
            // slot with a counter.
            if (loadBalanced) {
                count = 1;
            } else {
                count = 0;
                RuntimeFlags[] slots = s.getSlots();
                for (int i = 0; i < s.count; i++) {
                    RuntimeFlags slot = slots[i];
                    if (slot.valid && !slot.primary && slot.options.hasCounter) {
                        count = (byte) (count + 1);
                    }
                }
            }

            if (secondarySegment.length() < count) {
                return new SequenceResult(-4020);
            }
            // Each leading hex digit gives the length of one value in the decrypted part
            String primary = secondarySegment.substring(0, count);
            String encryptedPart = secondarySegment.substring(count);

            // An odd number of hex characters is padded with a 0 so it decodes to whole bytes; the
            // matching character is removed from the decrypted hex below.
            boolean odd = encryptedPart.length() % 2 != 0;
            if (odd) {
                encryptedPart = encryptedPart + "0";
            }

            byte[] encryptedBytes = ByteUtils.fromHex(encryptedPart);
            // Variants up to 7 require exactly 32 encrypted bytes, that is 64 hex characters after
            // the prefix.
            if (s.protocol.variant <= 7 && encryptedBytes.length != 32) {
                ByteUtils.wipe(encryptedBytes);
                return new SequenceResult(-4020);
            }

            byte mode = s.protocol.variant <= 7 ? (byte) 2 : (byte) 3;
            byte[] chain = key;
            byte[] decrypted = crypto.StringUtils.encrypt((byte) 2, mode, chain, null, encryptedBytes).getOutputData();
            String decryptedStr = ByteUtils.toHex(decrypted);
            if (odd) {
                decryptedStr = decryptedStr.substring(0, decryptedStr.length() - 1);
            }

            // The result keeps the length prefix followed by each value in turn. For example,
            // prefix 35 over decrypted ABCDEF01... gives 35ABCDEF01.
            StringBuilder sb = new StringBuilder(primary);
            int offset = 0;
            for (int i = 0; i < count; i++) {
                int len = Integer.parseInt("" + primary.charAt(i), 16);
                int end = offset + len;
                if (end > decryptedStr.length()) {
                    ByteUtils.wipe(encryptedBytes);
                    ByteUtils.wipe(decrypted);
                    // When the lengths overrun the decrypted data, variants up to 7 return the
                    // original segment with code 0, while later variants fail with -4020.
                    if (s.protocol.variant <= 7) {
                        return new SequenceResult(0, secondarySegment);
                    }
                    return new SequenceResult(-4020);
                }
                String subStr = decryptedStr.substring(offset, end);
                sb.append(subStr);
                offset = end;
            }
            result = sb.toString();
            ByteUtils.wipe(encryptedBytes);
            ByteUtils.wipe(decrypted);
        }
        // An empty or null secondary segment yields a null value with code 0.
        return new SequenceResult(0, result);
    }

    private static FinishResult finishResponse(OtpView s, byte[] loginKey, PayloadResult pay,
            boolean dp7Used, boolean loadBalanced, boolean flag) {
        String primaryBlock = pay.primary;
        String secondaryBlock = pay.secondary;

        // Only the first 8 bytes of the primary block feed the first MAC.
        byte[] primaryBytes = ByteUtils.fromHex(primaryBlock);
        byte[] eightBytes = new byte[8];
        System.arraycopy(primaryBytes, 0, eightBytes, 0, 8);
        byte[] keyA = computeMac(s, eightBytes, false);
        FinishResult checkResult = checkLockout(keyA, s);
        if (checkResult != null) {
            ByteUtils.wipe(primaryBytes);
            ByteUtils.wipe(eightBytes);
            ByteUtils.wipe(keyA);
            return checkResult;
        }
        byte[] derivedKey = new byte[16];
        // keyA fills the start of the 16-byte buffer; if no second key is computed, the bytes
        // after it stay zero.
        System.arraycopy(keyA, 0, derivedKey, 0, keyA.length);

        if (s.isDualMode() && s.hasSecondaryKey()) {
            // With a single block, the second key is the alternate MAC of the same 8 bytes; with a
            // double block, it is the normal MAC of bytes 8 to 15.
            boolean useA = loadBalanced ? !s.protocol.doubleBlockAlt : !s.protocol.doubleBlock;
            byte[] eightBytes2 = new byte[8];
            if (!useA) {
                System.arraycopy(primaryBytes, 8, eightBytes2, 0, 8);
            }
            byte[] keyB = computeMac(s, useA ? eightBytes : eightBytes2, useA);
            checkResult = checkLockout(keyB, s);
            if (checkResult != null) {
                ByteUtils.wipe(primaryBytes);
                ByteUtils.wipe(eightBytes);
                ByteUtils.wipe(keyA);
                ByteUtils.wipe(derivedKey);
                ByteUtils.wipe(eightBytes2);
                ByteUtils.wipe(keyB);
                return checkResult;
            }
            System.arraycopy(keyB, 0, derivedKey, keyA.length, keyB.length);
            ByteUtils.wipe(eightBytes2);
            ByteUtils.wipe(keyB);
        }

        // Counters are raised only after every computed key has passed checkLockout.
        int updateResult = updateCounters(secondaryBlock, s, dp7Used, loadBalanced);
        if (updateResult != 0) {
            ByteUtils.wipe(primaryBytes);
            ByteUtils.wipe(eightBytes);
            ByteUtils.wipe(keyA);
            ByteUtils.wipe(derivedKey);
            return errorResult(updateResult);
        }

        // The combined key is decrypted under the login key, and its first 16 bytes replace the
        // storage key chosen by loadBalanced.
        byte[] decrypted = crypto.StringUtils.decrypt((byte) 3, (byte) 2, loginKey, null, derivedKey).getOutputData();
        System.arraycopy(decrypted, 0, loadBalanced ? s.state.secondStorageKey : s.state.storageKey, 0, 16);
        // On success, the window start and the remaining retries reset to the protocol's values.
        s.state.windowLow = s.protocol.rangeLow;
        s.state.retriesLeft = s.protocol.maxRetries;
        s.state.flag = flag;

        FinishResult result = errorResultFromContext(0, s);
        ByteUtils.wipe(primaryBytes);
        ByteUtils.wipe(eightBytes);
        ByteUtils.wipe(keyA);
        ByteUtils.wipe(derivedKey);
        return result;
    }

    private static byte[] computeMac(OtpView s, byte[] data, boolean alternate) {
        // The IV is derived from the ten characters of the serial number
        byte[] serialBytes = s.protocol.serialNumber.getBytes();
        byte[] iv = new byte[8];
        // The serial number needs at least ten bytes; sums wrap to a byte. For example, serial
        // characters 1 and 2 at offsets 3 and 4 give 0x31+0x32 = 0x63.
        iv[0] = serialBytes[0];
        iv[1] = serialBytes[1];
        iv[2] = serialBytes[2];
        iv[3] = (byte) (serialBytes[3] + serialBytes[4]);
        iv[4] = (byte) (serialBytes[5] + serialBytes[6]);
        iv[5] = (byte) (serialBytes[7] + serialBytes[8]);
        iv[6] = serialBytes[8];
        iv[7] = serialBytes[9];
        byte mode = alternate ? (byte) 2 : (byte) 2;
        // The alternate path decrypts with the key seed and, for variants up to 7, sets DES odd
        // parity on the result; the normal path encrypts. Both use mode 2.
        if (alternate) {
            byte[] result = crypto.StringUtils.decrypt((byte) 2, mode, s.protocol.keySeed, iv, data).getOutputData();
            if (s.protocol.variant <= 7) {
                DESParameters.setOddParity(result);
            }
            return result;
        }
        return crypto.StringUtils.encrypt((byte) 2, mode, s.protocol.keySeed, iv, data).getOutputData();
    }

    /**
     * Returns null when the computed key is accepted; otherwise updates the attempt state
     * and returns the error result.
     */
    private static FinishResult checkLockout(byte[] keyA, OtpView s) {
        // Variants 8 and above accept every key here; earlier ones accept a key with DES odd
        // parity.
        if (s.protocol.variant >= 8 || matchesTransform(keyA)) {
            s.state.authStatus = 1;
            return null;
        } else {
            if (!s.isReady()) {
                return errorResult(-4023);
            }
            if (s.protocol.maxRetries == 0) {
                return errorResult(-4023);
            }
            // For example, with 3 retries left a mismatch stores 2 and returns -4023 carrying 2;
            // the count resets to the maximum only on success in finishResponse.
            byte windowHigh = s.state.retriesLeft;
            if (windowHigh > 0) {
                s.state.retriesLeft = (byte) (windowHigh - 1);
                return errorResultWithCounter(-4023, s, s.state.retriesLeft);
            } else {
                // Once the retries are exhausted, policy 0 saves the session and fails with -4024;
                // any other policy marks the status 3 and lets verification continue.
                if (s.protocol.retryPolicy == 0) {
                    s.save();
                    s.state.authStatus = 2;
                    return errorResultFromContext(-4024, s);
                } else {
                    s.state.authStatus = 3;
                    return null;
                }
            }
        }
    }

    private static boolean matchesTransform(byte[] keyA) {
        // Returns true only when keyA has DES odd parity: it equals its copy set to odd parity.
        byte[] eight = new byte[keyA.length];
        System.arraycopy(keyA, 0, eight, 0, keyA.length);
        DESParameters.setOddParity(eight);
        for (int i = 0; i < keyA.length; i++) {
            if (keyA[i] != eight[i]) {
                ByteUtils.wipe(eight);
                return false;
            }
        }
        ByteUtils.wipe(eight);
        return true;
    }

    private static int updateCounters(String secondaryBlock, OtpView s, boolean dp7Used,
            boolean loadBalanced) {
        if (!ByteUtils.isNullOrEmpty(secondaryBlock)) {
            int count = 0;
            // Slot indices are gathered only for valid slots with a counter whose primary flag
            // matches loadBalanced.
            byte[] indices = new byte[8];
            RuntimeFlags[] slots = s.getSlots();
            for (int i = 0; i < s.count; i++) {
                RuntimeFlags slot = slots[i];
                if (slot.valid && slot.options.hasCounter
                        && (loadBalanced && slot.primary || !loadBalanced && !slot.primary)) {
                    indices[count] = slot.index;
                    count = (byte) (count + 1);
                }
            }

            if (secondaryBlock.length() < count) {
                return -4014;
            }
            // Each of the first count hex digits gives the length of one counter value in the
            // body.
            String prefix = secondaryBlock.substring(0, count);
            String body = secondaryBlock.substring(count);

            int pos = 0;
            for (int i = 0; i < count; i++) {
                int len = Integer.parseInt("" + prefix.charAt(i), 16);
                int end = pos + len;
                if (end > body.length()) {
                    // For variants up to 7 with extra data, an overrun stops quietly, keeping the
                    // counters already raised.
                    if (s.protocol.variant <= 7 && dp7Used) {
                        return 0;
                    }
                    return -4014;
                }
                String segment = body.substring(pos, end);
                byte index = indices[i];
                long counterVal = Long.parseLong(segment, 16);
                // Counters only ever move up; a value not above the stored one is ignored.
                if (counterVal > s.flagsAt(index).counter) {
                    s.flagsAt(index).counter = counterVal;
                }
                pos = end;
            }
        }
        return 0;
    }

    static OtpView createContext(byte[] dp7ParamsBytes, byte[] soapVersion2, String challenge)
            throws CodedException {
        OtpView s;
        // Without soapVersion2, the session is built from the bytes alone and its key, format and
        // phase versions are set here, with the format depending on the variant.
        if (soapVersion2 == null) {
            s = SessionFactory.createSession(dp7ParamsBytes);
            s.state.keyVersion = 7;
            if (s.protocol.variant <= 7) {
                s.state.formatVersion = 0;
            } else {
                s.state.formatVersion = 7;
            }
            s.state.phase = 7;
        } else {
            s = SessionFactory.createSession(dp7ParamsBytes, soapVersion2);
        }
        // In verifyOtpFromData the challenge is the seven extracted digits, so the serial keeps
        // its first three characters.
        if (challenge.length() == 10) {
            s.protocol.serialNumber = challenge;
        } else {
            s.protocol.serialNumber = s.protocol.serialNumber.substring(0, 3) + challenge;
        }
        return s;
    }

    /**
     * Verifies a request whose serial number and response are both taken from the given hex data.
     * Failures are reported through the return code of the result.
     */
    public static FinishResult verifyOtpFromData(String preProcBytes, String secondaryResponse,
            CharSequence exportedSession, String additionalData, byte[] masterKey, int responseLength,
            byte[] soapVersion, boolean hardwareAuth, boolean loadBalanced, String version, byte[] dp7Params) {
        FinishResult result;
        try {
            CryptoEngine.validateLengths(masterKey, responseLength);
            ParseResult parseResult = parseInput(preProcBytes, exportedSession, additionalData, dp7Params);
            if (parseResult.code != 0) {
                result = errorResult(parseResult.code);
            } else {
                result = processRequest(parseResult.encodedA, parseResult.encodedB, secondaryResponse,
                        exportedSession, additionalData, masterKey, responseLength, soapVersion,
                        hardwareAuth, loadBalanced, version, parseResult.key, dp7Params);
            }
        } catch (CodedException e) {
            result = errorResult(e.getErrorCode());
        } catch (Exception e) {
            result = errorResultWithCause(-4999, e);
        }
        return result;
    }

    private static int checkRequest(String preProcBytes, CharSequence response, String challenge,
            byte[] soapVersion) {
        // The variant is read from the fourth character only after validateInput has returned 0.
        int check = MacUtils.validateInput(preProcBytes);
        if (check != 0) {
            return check;
        }
        if (((byte) (preProcBytes.charAt(3) - 48)) <= 7) {
            if (soapVersion != null && soapVersion.length != 56) {
                return -4005;
            }
        } else if (soapVersion != null && (soapVersion.length < 80 || soapVersion.length > 306)) {
            return -4005;
        }
        // The session string and the extra data together may not exceed 512 characters.
        int len = 0;
        if (response != null && !response.toString().isEmpty()) {
            len = response.length();
        }
        len += ByteUtils.isNullOrEmpty(challenge) ? 0 : challenge.length();
        if (len > 512) {
            return -4022;
        }
        return 0;
    }

    private static String extractTail(String preProcBytes, byte[] version) throws CodedException {
        // The tail starts after the version prefix and the seven-digit field, so its start matches
        // extractDigits' end.
        int count = (version[1] <= 7 ? 2 : 1) * 7;
        int start = version.length * 2 + count;
        if (preProcBytes.length() < start) {
            throw new CodedException(-4018);
        }
        return preProcBytes.substring(start);
    }

    private static FinishResult errorResult(int code) {
        return new FinishResult(code);
    }

    private static FinishResult errorResultWithCause(int code, Throwable cause) {
        return new FinishResult(code, cause);
    }

    private static FinishResult errorResultFromContext(int code, OtpView s) {
        return errorResultWithCounter(code, s, 0);
    }

    private static FinishResult errorResultWithCounter(int code, OtpView s, int counter) {
        // The result carries the session's auth status, the session returned by
        // SessionFactory.getSession, and the given counter.
        return new FinishResult(code, s.state.authStatus, SessionFactory.getSession(s), counter);
    }

    static class DecodeResult {
        final int code;
        final byte[] data;

        public DecodeResult(int code) {
            this(code, null);
        }

        public DecodeResult(int code, byte[] data) {
            this.code = code;
            this.data = data;
        }
    }

    static class ParseResult {
        final int code;
        final byte[] key;
        final String encodedA;
        final String encodedB;

        public ParseResult(int code) {
            this(code, null, null, null);
        }

        public ParseResult(int code, byte[] key, String encodedA, String encodedB) {
            this.code = code;
            this.key = key;
            this.encodedA = encodedA;
            this.encodedB = encodedB;
        }
    }

    /**
     * The fields are not final so processRequest can drop them once it is done with them.
     */
    static class SplitResult {
        String head;
        String tail;

        public SplitResult(String head, String tail) {
            this.head = head;
            this.tail = tail;
        }
    }

    static class PayloadResult {
        final int returnCode;
        String primary;
        String secondary;

        public PayloadResult(int returnCode) {
            this(returnCode, null, null);
        }

        public PayloadResult(int returnCode, String primary, String secondary) {
            this.returnCode = returnCode;
            this.primary = primary;
            this.secondary = secondary;
        }
    }

    static class SequenceResult {
        final int returnCode;
        String value;

        public SequenceResult(int returnCode) {
            this(returnCode, null);
        }

        public SequenceResult(int returnCode, String value) {
            this.returnCode = returnCode;
            this.value = value;
        }
    }
}
