/*
 * Computes one-time passwords and challenge responses for a token slot held in an OtpView session.
 * generateOtp and generateChallengeResponse both call processInput, which opens the session from
 * the supplied keys, checks the slot position and flags, and verifies the challenge or takes the
 * extra key instead. It then decrypts the slot key into the session's KeyMaterial and validates
 * the caller's input fields. computeOtpResult diversifies the key, builds a 16-byte time and
 * counter block, builds a message from the fields, runs the message through encryptBlocks into
 * that block, and formats the result into two strings. Along the way the slot's RuntimeFlags, its
 * TokenOptions and the session keys are changed in place (counter, lastTime, mode flags,
 * primaryKey), so each call opens its own session, which the public methods wipe once the result
 * is built.
 */
package com.cyvevex.obneza.sdk.obfuscated;

import app.errors.CodedException;
import crypto.StringUtils;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import results.AuthResponse;
import results.ChallengeResult;
import results.EngineResult;
import results.OperationResult;

public abstract class OtpCalculator {
    /**
     * Read only by permuteWithSbox, which indexes it with an unsigned byte value (high nibble
     * times 16 plus low nibble), so every index from 0 to 255 must stay present.
     */
    private static final int[] substitutionTable = {146, 130, 85, 35, 144, 113, 34, 99, 55, 37, 254, 255, 250, 251,
            252, 253, 89, 83, 6, 68, 121, 117, 136, 19, 100, 54, 239, 234, 235, 236, 237, 238, 52, 70, 53, 33, 87, 39,
            32, 101, 119, 3, 218, 219, 220, 221, 222, 223, 16, 120, 129, 73, 132, 1, 50, 150, 17, 2, 203, 204, 205, 206,
            207, 202, 4, 36, 0, 84, 69, 114, 135, 9, 115, 131, 188, 189, 190, 191, 186, 187, 118, 152, 18, 66, 56, 51,
            148, 5, 145, 134, 173, 174, 175, 170, 171, 172, 40, 57, 104, 71, 21, 86, 96, 23, 153, 7, 158, 159, 154, 155,
            156, 157, 38, 24, 80, 116, 147, 137, 112, 97, 49, 88, 143, 138, 139, 140, 141, 142, 22, 105, 48, 8, 67, 133,
            103, 98, 149, 72, 122, 123, 124, 125, 126, 127, 82, 102, 20, 41, 25, 151, 81, 64, 128, 65, 107, 108, 109,
            110, 111, 106, 229, 244, 163, 178, 193, 208, 233, 248, 167, 182, 92, 93, 94, 95, 90, 91, 245, 164, 179, 194,
            209, 224, 249, 168, 183, 198, 77, 78, 79, 74, 75, 76, 165, 180, 195, 210, 225, 240, 169, 184, 199, 214, 62,
            63, 58, 59, 60, 61, 181, 196, 211, 226, 241, 160, 185, 200, 215, 230, 47, 42, 43, 44, 45, 46, 197, 212, 227,
            242, 161, 176, 201, 216, 231, 246, 26, 27, 28, 29, 30, 31, 213, 228, 243, 162, 177, 192, 217, 232, 247, 166,
            11, 12, 13, 14, 15, 10};

    /**
     * Pairs the 16-byte working block built by buildTimeBlock with one digit that finalizeOtpBytes
     * later writes into the output: the time step modulo 10, or in reversed mode a raw byte taken
     * from the block.
     */
    public static class DigitResult {
        final byte[] bytes;
        final byte digit;

        public DigitResult(byte[] bytes, byte digit) {
            this.bytes = bytes;
            this.digit = digit;
        }
    }

    /**
     * Adds 128 to each stored value and keeps the low 8 bits; buildHeader appends the result when
     * the options have no counter.
     */
    static String decodeLabelFive() {
        byte[] out = new byte[2];
        int[] in = new int[]{186, 209};
        for (int j = 0; j < 2; j++) {
            out[j] = (byte) (in[j] + 128);
        }
        return new String(out);
    }

    /**
     * Subtracts each position index from the stored value at that position; buildHeader starts
     * every header with this text.
     */
    static String decodeLabelFour() {
        byte[] out = new byte[17];
        int[] in = new int[]{79, 68, 84, 68, 49, 54, 64, 79, 87, 93, 90, 56, 95, 85, 79, 64, 61};
        for (int j = 0; j < 17; j++) {
            out[j] = (byte) (in[j] - j);
        }
        return new String(out);
    }

    /**
     * Rotates each stored byte left by three bits within 8 bits (the top three bits come down
     * through the right shift by 5); buildHeader appends it ahead of the step text when timestamps
     * are enabled.
     */
    static String decodeLabelOne() {
        byte[] out = new byte[2];
        int[] in = new int[]{165, 138};
        for (int j = 0; j < 2; j++) {
            out[j] = (byte) (((in[j] & 255) >> 5) | (in[j] << 3));
            out[j] = (byte) (out[j] & 255);
        }
        return new String(out);
    }

    /**
     * One character from the XOR of two constants; buildHeader appends it after a step length
     * given in seconds below 60.
     */
    static String decodeLabelSeven() {
        byte[] out = new byte[]{(byte) (190 ^ 237)};
        return new String(out);
    }

    /**
     * Same scheme as decodeLabelFour (value minus index) over four values; buildHeader appends it
     * when the options have a counter.
     */
    static String decodeLabelSix() {
        byte[] out = new byte[4];
        int[] in = new int[]{58, 68, 47, 84};
        for (int j = 0; j < 4; j++) {
            out[j] = (byte) (in[j] - j);
        }
        return new String(out);
    }

    /**
     * Copies three stored values unchanged; buildHeader uses it when the step code yields no step
     * length.
     */
    static String decodeLabelThree() {
        byte[] out = new byte[3];
        int[] in = new int[]{63, 63, 63};
        for (int j = 0; j < 3; j++) {
            out[j] = (byte) in[j];
        }
        return new String(out);
    }

    /**
     * One character from the XOR of two constants; buildHeader appends it after a step length
     * given in whole minutes.
     */
    static String decodeLabelTwo() {
        byte[] out = new byte[]{(byte) (new int[]{5}[0] ^ 72)};
        return new String(out);
    }

    /**
     * Masks the byte to 0..255 before shifting so a negative byte does not sign-extend; byte -1 at
     * position 24 gives 0xFF000000, which as an int is negative.
     */
    private static int shiftByteUnsigned(byte b, int pos) {
        return (b & 255) << pos;
    }

    /**
     * Turns one uppercase hex character into a nibble: characters up to '9' lose 48 and anything
     * above loses 55, so 'A' (65) gives 10. An even index places the nibble high and an odd index
     * low, letting callers XOR two characters into byte index>>1; 'C' at index 2 gives 0xC0.
     * Lowercase letters are not mapped to 10..15, so writeBlockChain upper-cases fields before
     * encodeInputString reaches this.
     */
    private static byte hexCharToNibble(byte c, int index) {
        int nibble;
        int i = 48;
        if (c > (byte) 57) {
            i = 55;
        }
        nibble = c - i;
        if ((index & 1) == 0) {
            return (byte) (nibble << 4);
        }
        return (byte) nibble;
    }

    /**
     * Copies the first 8 bytes of inputBlock and the first 8 bytes of keyBlock (its first half
     * when it has 16 bytes), passes both to StringUtils.encrypt with codes 1 and 2, and writes the
     * output back over the start of keyBlock. encryptBlocks passes the working block as keyBlock
     * and the session key as inputBlock, so the block is replaced in place.
     */
    private static void encryptKeyBlock(byte[] keyBlock, byte[] inputBlock) {
        byte[] block = ByteUtils.copyRange(inputBlock, 0, 8);
        byte[] key;
        if (keyBlock.length == 16) {
            key = ByteUtils.copyRange(keyBlock, 0, keyBlock.length / 2);
        } else {
            key = new byte[8];
            System.arraycopy(keyBlock, 0, key, 0, 8);
        }
        byte[] out = StringUtils.encrypt((byte) 1, (byte) 2, block, null, key).getOutputData();
        System.arraycopy(out, 0, keyBlock, 0, out.length);
        ByteUtils.wipe(block);
    }

    /**
     * Reads the first 32 bytes of keyBlock as eight big-endian words, adds them up and keeps the
     * first four bytes of LongCodec.toBytes of that sum. keyBlock needs at least 32 bytes;
     * mixKeyMaterial passes a hash output. Example: if every word is 1, the sum is 8.
     */
    private static void compressKeyBlock(byte[] keyBlock, byte[] result) {
        byte[] src = new byte[32];
        System.arraycopy(keyBlock, 0, src, 0, 32);
        // Sum of the eight big-endian 32-bit words, each taken as a signed int
        long word0 = shiftByteUnsigned(src[0], 24) | shiftByteUnsigned(src[1], 16) | shiftByteUnsigned(src[2], 8) | shiftByteUnsigned(src[3], 0);
        long word1 = shiftByteUnsigned(src[4], 24) | shiftByteUnsigned(src[5], 16) | shiftByteUnsigned(src[6], 8) | shiftByteUnsigned(src[7], 0);
        long word2 = shiftByteUnsigned(src[8], 24) | shiftByteUnsigned(src[9], 16) | shiftByteUnsigned(src[10], 8) | shiftByteUnsigned(src[11], 0);
        long word3 = shiftByteUnsigned(src[12], 24) | shiftByteUnsigned(src[13], 16) | shiftByteUnsigned(src[14], 8) | shiftByteUnsigned(src[15], 0);
        int word4 = shiftByteUnsigned(src[16], 24) | shiftByteUnsigned(src[17], 16) | shiftByteUnsigned(src[18], 8) | shiftByteUnsigned(src[19], 0);
        int word5 = shiftByteUnsigned(src[20], 24) | shiftByteUnsigned(src[21], 16) | shiftByteUnsigned(src[22], 8) | shiftByteUnsigned(src[23], 0);
        int word6 = shiftByteUnsigned(src[24], 24) | shiftByteUnsigned(src[25], 16) | shiftByteUnsigned(src[26], 8) | shiftByteUnsigned(src[27], 0);
        int word7 = shiftByteUnsigned(src[28], 24) | shiftByteUnsigned(src[29], 16) | shiftByteUnsigned(src[30], 8) | shiftByteUnsigned(src[31], 0);
        // The sum is taken as a long, so eight words can exceed the 32-bit range without wrapping
        // (eight words of 0x7FFFFFFF sum to 0x3FFFFFFF8); only four bytes of the encoded sum reach
        // result.
        byte[] out = LongCodec.toBytes(word0 + word1 + word2 + word3 + word4 + word5 + word6 + word7);
        System.arraycopy(out, 0, result, 0, 4);
        ByteUtils.wipe(src);
        ByteUtils.wipe(out);
    }

    /**
     * XORs length bytes of other, starting at otherOffset, into target from index 0; target needs
     * length bytes and other needs otherOffset + length.
     */
    private static void xorInto(byte[] target, byte[] other, int otherOffset, int length) {
        for (int i = 0; i < length; i++) {
            target[i] = (byte) (target[i] ^ other[i + otherOffset]);
        }
    }

    /**
     * XORs data[length..2*length) onto data[0..length), so data needs 2*length bytes. Folding a
     * 32-byte array by 16 and then by 8 mixes all 32 bytes into the first 8.
     */
    private static void xorFoldInPlace(byte[] data, int length) {
        xorInto(data, data, length, length);
    }

    /**
     * Places the first 8 bytes of target twice in a 16-byte buffer, passes key and buffer to
     * StringUtils.encrypt with codes 3 and 2, and XORs the two 8-byte halves of the output into
     * target[0..8). The output must have at least 16 bytes.
     */
    private static void foldKeyHalves(byte[] target, byte[] key) {
        byte[] src = new byte[16];
        System.arraycopy(target, 0, src, 0, 8);
        System.arraycopy(target, 0, src, 8, 8);
        byte[] out = StringUtils.encrypt((byte) 3, (byte) 2, key, null, src).getOutputData();
        for (int i = 0; i < 8; i++) {
            target[i] = (byte) (out[i] ^ out[i + 8]);
        }
    }

    /**
     * Used in binaryMode in place of block encryption. Concatenates rightKey then leftKey, padded
     * with zeros to at least 32 bytes, hashes them with code 4, compresses the hash to 4 bytes,
     * wipes target and writes those bytes to target[4..8). encryptBlocks calls it as (block, data,
     * key), so the buffer is key then data; a 16-byte key with 8 bytes of data gives 24 bytes plus
     * 8 zeros.
     */
    private static void mixKeyMaterial(byte[] target, byte[] leftKey, byte[] rightKey) {
        int bufferSize = leftKey.length + rightKey.length;
        if (bufferSize < 32) {
            bufferSize = 32;
        }
        byte[] buffer = new byte[bufferSize];
        System.arraycopy(rightKey, 0, buffer, 0, rightKey.length);
        System.arraycopy(leftKey, 0, buffer, rightKey.length, leftKey.length);
        byte[] hash = StringUtils.hash((byte) 4, buffer).getOutputData();
        ByteUtils.wipe(buffer);
        byte[] compressed = new byte[4];
        compressKeyBlock(hash, compressed);
        ByteUtils.wipe(hash);
        ByteUtils.wipe(target);
        System.arraycopy(compressed, 0, target, 4, 4);
        ByteUtils.wipe(compressed);
    }

    /**
     * Checks every character against a set chosen by the options; an empty string passes. Without
     * rawInput or binaryMode the text is upper-cased first, and hex digits alone are allowed
     * unless packedMode is set or the encoding is 1 or 2, which allow '%'..'?', 'A'..'Z' and '_'.
     * With rawInput or binaryMode there is no upper-casing: encoding 2 allows hex in either case,
     * encodings other than 1 allow digits only, and encoding 1 or binaryMode also allow 'a'..'z'.
     * Example: "ab" passes with encoding 0 when rawInput is off, but fails when it is on.
     */
    private static boolean isValidInput(RuntimeFlags flags, String input) {
        TokenOptions cfg = flags.options;
        String input2 = (cfg.rawInput || cfg.binaryMode) ? input : input.toUpperCase();
        for (int i = 0; i < input2.length(); i++) {
            char ch = input2.charAt(i);
            if (!cfg.rawInput && !cfg.binaryMode) {
                if (!cfg.packedMode) {
                    long encoding = cfg.encoding;
                    if (encoding != 1 && encoding != 2) {
                        if (ch >= '0' && ch <= '9' || ch >= 'A' && ch <= 'F') {
                            continue;
                        }
                        return false;
                    }
                }
                if ((ch < '%' || ch > '?') && (ch < 'A' || ch > 'Z') && ch != '_') {
                    return false;
                }
            } else {
                long encoding = cfg.encoding;
                if (encoding != 1 && !cfg.binaryMode) {
                    if (encoding == 2) {
                        char upper = Character.toUpperCase(ch);
                        if ((upper < '0' || upper > '9') && (upper < 'A' || upper > 'F')) {
                            return false;
                        }
                    } else if (ch < '0' || ch > '9') {
                        return false;
                    }
                } else if ((ch < '%' || ch > '?') && (ch < 'A' || ch > 'Z') && ch != '_'
                        && (ch < 'a' || ch > 'z')) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Maps step codes 0..5 to 1, 8, 16, 30, 32 and 60 seconds and every other code to 1; only the
     * binaryMode path of buildTimeBlock uses this table, while buildHeader and the other time
     * paths derive the step with shifts.
     */
    private static long stepSeconds(long stepCode) {
        if (stepCode == 0) {
            return 1;
        }
        if (stepCode == 1) {
            return 8;
        }
        if (stepCode == 2) {
            return 16;
        }
        if (stepCode == 3) {
            return 30;
        }
        if (stepCode == 4) {
            return 32;
        }
        if (stepCode == 5) {
            return 60;
        }
        return 1;
    }

    /**
     * Writes counter % 10 into the output; buildTimeBlock keeps the counter within 0..2^32-1, so
     * the digit is 0..9. In formatMode 1 it replaces the low nibble of byte 0 and keeps the high
     * one; in mode 0 it puts the ASCII digit in byte 1; in mode 2 it does the same only with
     * textOutputA. Example: counter 1234 in mode 0 puts '4' (52) at index 1.
     */
    private static void setCheckDigit(RuntimeFlags flags, byte[] data) {
        TokenOptions options = flags.options;
        int modified = (byte) ((int) (flags.counter % 10));
        if (flags.formatMode == (byte) 1) {
            data[0] = (byte) (((byte) (data[0] & 240)) + ((byte) modified));
        } else if (flags.formatMode == (byte) 0) {
            data[1] = (byte) (modified + 48);
        } else if (flags.formatMode == (byte) 2 && options.textOutputA) {
            data[1] = (byte) Integer.toString(modified).charAt(0);
        }
    }

    /**
     * Writes block.digit into byte 0: as the high nibble in formatMode 1 (keeping the low nibble,
     * which setCheckDigit fills), and as an ASCII digit in mode 0, or in mode 2 with textOutputB.
     * In mode 1 a digit of 7 and a counter ending in 3 give 0x73, because both writers share byte
     * 0 without overwriting each other.
     */
    private static void setDigitField(RuntimeFlags flags, byte[] data, DigitResult block) {
        TokenOptions options = flags.options;
        int modified = block.digit;
        if (flags.formatMode == (byte) 1) {
            data[0] = (byte) (((byte) (data[0] & 15)) + ((byte) (modified << 4)));
        } else if (flags.formatMode == (byte) 0) {
            data[0] = (byte) (modified + 48);
        } else if (flags.formatMode == (byte) 2 && options.textOutputB) {
            data[0] = (byte) Integer.toString(modified).charAt(0);
        }
    }

    /**
     * Result of the checks in processInput and validateInputs. The session is carried even on
     * failure so callers can report its serial number and wipe it. values holds the accepted or
     * hashed input fields, and extraCode holds the remaining tries when challenge verification
     * fails.
     */
    public static class ProcessResult extends OperationResult {
        final int extraCode;
        final OtpView session;
        final String[] values;

        public ProcessResult(int returnCode, OtpView session, String[] values, int extraCode) {
            super(returnCode);
            this.session = session;
            this.values = values;
            this.extraCode = extraCode;
        }
    }

    /**
     * The two parts of a formatted OTP; computeOtpResult sends first through the Luhn and
     * check-digit steps and returns second as the formatted value.
     */
    public static class StringPair {
        final String first;
        final String second;

        public StringPair(String first, String second) {
            this.first = first;
            this.second = second;
        }
    }

    /**
     * Used for encoding 0 in writeChallengeFields. Reads the operand as a decimal number, writes
     * it in uppercase hex, and places the bytes left-aligned in 16 zero bytes; more than 16
     * characters gives null and an empty operand gives all zeros. Examples: "255" gives FF, "5" is
     * padded to "05", and "256" (hex 100, odd length) gets a trailing 0 and becomes 10 00.
     * Non-digit text makes BigInteger throw NumberFormatException, which generateOtp maps to
     * -4999.
     */
    private static byte[] encodeHexOperand(String operand) {
        if (operand.length() > 16) {
            return null;
        }
        if (operand.length() == 0) {
            return new byte[16];
        }
        String hex = new BigInteger(operand, 10).toString(16).toUpperCase();
        if (hex.length() == 1) {
            hex = "0" + hex;
        }
        if (hex.length() % 2 != 0) {
            hex = hex + "0";
        }
        byte[] bytes = ByteUtils.fromHex(hex);
        byte[] padded = new byte[16];
        System.arraycopy(bytes, 0, padded, 0, bytes.length);
        return padded;
    }

    /**
     * Hashes the string's default-charset bytes with code 3, folds the digest by 16 and then by 8,
     * and returns the first 16 hex characters, which are the first 8 folded bytes. The digest must
     * have at least 32 bytes for the folds.
     */
    private static String hashToSixteenChars(String parameter) {
        byte[] digest = StringUtils.hash((byte) 3, parameter.getBytes()).getOutputData();
        xorFoldInPlace(digest, 16);
        xorFoldInPlace(digest, 8);
        return ByteUtils.toHex(digest).substring(0, 16);
    }

    /**
     * Rejects a null string with -4038 and one over 32000 characters with -4039. Only space,
     * '%'..'?', 'A'..'Z', '_' and 'a'..'z' are allowed; any other character gives -4044. The
     * strings are then joined and hashed into one 16-character value, so {"A","BCD"} and
     * {"AB","CD"} give the same result. When every string is empty, values stay null.
     */
    private static ProcessResult validateAndHashStrings(OtpView session, String[] input) {
        int inputLength = 0;
        for (String s : input) {
            if (s == null) {
                return new ProcessResult(-4038, session, null, 0);
            }
            if (s.length() > 32000) {
                return new ProcessResult(-4039, session, null, 0);
            }
            int v = 0;
            while (v < s.length()) {
                char c = s.charAt(v);
                if (c < ' ' || ((c > ' ' && c < '%') || ((c > '?' && c < 'A') || ((c > 'Z' && c < '_') || ((c > '_' && c < 'a') || c > 'z'))))) {
                    return new ProcessResult(-4044, session, null, 0);
                }
                v++;
            }
            inputLength += s.length();
        }
        String[] out = null;
        if (inputLength != 0) {
            StringBuilder stringBuffer = new StringBuilder();
            for (String s2 : input) {
                stringBuffer.append(s2);
            }
            out = new String[]{hashToSixteenChars(stringBuffer.toString())};
        }
        return new ProcessResult(0, session, out, 0);
    }

    /**
     * Changes the slot's TokenOptions in place when packedMode is off and mixFirstHalf is on,
     * acting only at the first field whose maximum length exceeds 8. With encoding 0 or 3 it turns
     * on mixSecondHalf and stateful. With encoding 1 or 2 it switches to packedMode with padding 1
     * and fill nibbles 13, but only if mixSecondHalf was already set. Because the flags stay
     * changed, a second call on the same options changes nothing more.
     */
    private static void updateStateFlags(RuntimeFlags flags) {
        TokenOptions options = flags.options;
        if (!options.packedMode && options.mixFirstHalf) {
            for (int j = 0; j < flags.fieldCount; j++) {
                if (flags.maxLengths[j] > 8) {
                    if ((options.encoding == 0 || options.encoding == 3) && !options.mixSecondHalf) {
                        options.mixSecondHalf = true;
                        options.stateful = true;
                    }
                    if (!(options.encoding != 1 && options.encoding != 2) && options.mixSecondHalf) {
                        options.packedMode = true;
                        options.paddingLength = 1;
                        options.stateful = true;
                        options.fillLow = 13;
                        options.fillHigh = 13;
                        return;
                    }
                    return;
                }
            }
        }
    }

    /**
     * Rejects a challenge over 1024 characters with -4045. Otherwise it hashes the upper-cased
     * challenge followed by input[0] alone; later fields are ignored. Example: challenge "abc"
     * with input {"12"} hashes "ABC12". When the map was already hashed, input[0] is that
     * 16-character hash.
     */
    private static ProcessResult hashChallenge(OtpView session, String challenge, String[] input) {
        if (challenge.length() > 1024) {
            return new ProcessResult(-4045, session, null, 0);
        }
        StringBuilder stringBuffer = new StringBuilder();
        stringBuffer.append(challenge.toUpperCase());
        if (!(input == null || input.length == 0)) {
            stringBuffer.append(input[0]);
        }
        return new ProcessResult(0, session, new String[]{hashToSixteenChars(stringBuffer.toString())}, 0);
    }

    /**
     * Builds one OTP. Errors from the input checks become an AuthResponse that still carries the
     * session's serial number and description. Failures of the CodedException kind keep their own
     * error code, and any other exception maps to -4999. The session is wiped on both the success
     * and the failure path.
     */
    public static AuthResponse generateOtp(byte[] acquisitionKey, byte[] privacyKey, long offset, int position, byte[] challenge, int challengeLength, byte[] extraKey, boolean useExtraKey, String input1, boolean useInput1, String[] input2, boolean useInput2, String challenge2, String hashInput, boolean useHashInput, byte digitOffset, boolean strict) {
        AuthResponse response;
        try {
            // Called before the session exists, so a length failure here leaves nothing to wipe.
            CryptoEngine.validateLengths(challenge, challengeLength);
            ProcessResult result = processInput(acquisitionKey, privacyKey, position, challenge, challengeLength, extraKey, useExtraKey, input1, useInput1, input2, useInput2, hashInput, useHashInput, challenge2, digitOffset, strict);
            if (result.getReturnCode() != 0) {
                OtpView session = result.session;
                // The session's description is taken before the wipe below, and extraCode carries
                // the remaining tries from challenge verification.
                AuthResponse failure = new AuthResponse(result.getReturnCode(), session.protocol.serialNumber, SessionFactory.getSession(session), result.extraCode, null, null);
                result.session.wipe();
                return failure;
            }
            // allowCounterUpdate is false here, unlike generateChallengeResponse; challenge2 is
            // the value handed to MacUtils.macFor.
            AuthResponse success = computeOtpResult(result.session, position, result.values, challenge2, offset, false, digitOffset);
            result.session.wipe();
            return success;
        } catch (CodedException e) {
            response = errorResult(e.getErrorCode());
        } catch (Exception e) {
            response = errorResultWithCause(-4999, e);
        }
        return response;
    }

    /**
     * Runs the checks in a fixed order: session readiness, position, slot validity, the AES
     * challenge requirement, challenge verification, key decryption, then input validation. The
     * strict and digitOffset checks come last and replace any input error code from
     * validateInputs. The slot key is decrypted into the session before the inputs are checked, so
     * every failure return still carries a session holding key material.
     */
    private static ProcessResult processInput(byte[] acquisitionKey, byte[] privacyKey, int position, byte[] challenge, int challengeLength, byte[] extraKey, boolean useExtraKey, String input1, boolean useInput1, String[] input2, boolean useInput2, String hashInput, boolean useHashInput, String challenge2, byte digitOffset, boolean strict) throws CodedException {
        OtpView session;
        if (useExtraKey) {
            session = SessionFactory.createWithExtra(acquisitionKey, privacyKey, extraKey);
            if (!session.isReady()) {
                return new ProcessResult(-4031, session, null, 0);
            }
            // With an extra key, the session state is updated with that key before any position or
            // challenge check.
            CryptoEngine.updateState(session, null, 0, null, 0, extraKey, null);
        } else {
            session = SessionFactory.createSession(acquisitionKey, privacyKey);
            if (!session.isReady()) {
                return new ProcessResult(-4031, session, null, 0);
            }
        }
        // Position 100 is accepted whatever the slot count; otherwise it must be within 1..count.
        // With 3 slots, positions 1, 2, 3 and 100 pass, while 0 and 4 give -4032.
        if (position != 100 && !(position >= 1 && position <= session.count)) {
            return new ProcessResult(-4032, session, null, 0);
        }
        RuntimeFlags flags = session.flagsAt(position);
        if (!flags.valid) {
            return new ProcessResult(-4033, session, null, 0);
        }
        if (session.protocol.aesMode && ByteUtils.isNullOrEmpty(challenge2)) {
            return new ProcessResult(-4064, session, null, 0);
        }
        byte[] responseToUse;
        if (!useExtraKey) {
            // On failure the remaining tries go into extraCode, which generateOtp passes on in its
            // AuthResponse.
            ChallengeResult crypt = CryptoEngine.verifyWithCounter(challenge, challengeLength, session, challenge2);
            if (crypt.getReturnCode() != 0) {
                return new ProcessResult(crypt.getReturnCode(), session, null, crypt.getRemainingTries());
            }
            responseToUse = crypt.getValue();
        } else {
            // extraKey must hold at least 16 bytes; these stand in for the verified challenge
            // value that storeDerivedKey decrypts.
            responseToUse = new byte[16];
            System.arraycopy(extraKey, 0, responseToUse, 0, 16);
        }
        // storeDerivedKey wipes responseToUse after use.
        storeDerivedKey(session, flags, responseToUse);
        ProcessResult result = validateInputs(session, flags, input1, useInput1, input2, useInput2, hashInput, useHashInput);
        // strict mode requires the slot to have Luhn enabled; the error code is -4080.
        if (strict && !flags.options.luhnEnabled) {
            return new ProcessResult(-4080, session, null, 0);
        }
        // digitOffset must be 0..7, because buildTimeBlock writes it into the last byte of a
        // segment and applyLuhnCheck adds it to the sum.
        if (digitOffset > (byte) 7 || digitOffset < (byte) 0) {
            return new ProcessResult(-4081, session, null, 0);
        }
        return result;
    }

    /**
     * Splits an OTP string into two pieces. When reversed, the first secondLen characters become
     * second and the rest become first; otherwise the first firstLen characters become first and
     * the rest become second. Example: firstLen 6 and "123456789" give ("123456", "789"); reversed
     * with secondLen 2, "12345678" gives ("345678", "12").
     */
    private static StringPair splitOtpParts(RuntimeFlags flags, String otp) {
        TokenOptions opts = flags.options;
        String part1;
        String part2;
        if (opts.reversed) {
            part1 = otp.substring(0, flags.secondLen);
            part2 = otp.substring(flags.secondLen);
        } else {
            part2 = otp.substring(0, flags.firstLen);
            part1 = otp.substring(flags.firstLen);
        }
        return new StringPair(part2, part1);
    }

    /**
     * Both length bounds are inclusive, and an empty value passes when the minimum for that field
     * is 0.
     */
    private static boolean accepts(RuntimeFlags flags, String fieldValue, int index) {
        if (fieldValue.length() >= flags.minLengths[index] && fieldValue.length() <= flags.maxLengths[index]) {
            return true;
        }
        return false;
    }

    /**
     * A slot in state 2 or 3 needs input1 or the map; the codes are -4034 and -4038. When both are
     * supplied, the map result replaces input1. In the per-field path, missing trailing fields
     * pass only if their minimum length is 0, and a non-empty field after an empty one gives
     * -4065. Example: {"12","","34"} fails at index 2, while {"12",""} passes. hashInput, when
     * present, replaces everything with one hash.
     */
    private static ProcessResult validateInputs(OtpView session, RuntimeFlags flags, String input1, boolean useInput1, String[] map, boolean useMap, String hashInput, boolean useHashInput) {
        ProcessResult inputResult;
        String[] valueArray = null;
        if (flags.state == 2 && !useInput1 && !useMap) {
            return new ProcessResult(-4034, session, null, 0);
        }
        if (flags.state == 3 && !useInput1 && !useMap) {
            return new ProcessResult(-4038, session, null, 0);
        }
        if (useInput1) {
            if (input1 == null) {
                return new ProcessResult(-4034, session, null, 0);
            }
            if (!accepts(flags, input1, 0)) {
                return new ProcessResult(-4035, session, null, 0);
            }
            if (!isValidInput(flags, input1)) {
                return new ProcessResult(-4044, session, null, 0);
            }
            valueArray = new String[]{input1};
        }
        if (useMap) {
            if (map == null) {
                return new ProcessResult(-4036, session, null, 0);
            }
            if (map.length > flags.fieldCount) {
                return new ProcessResult(-4037, session, null, 0);
            }
            if (useHashInput) {
                inputResult = validateAndHashStrings(session, map);
                if (inputResult.getReturnCode() != 0) {
                    return inputResult;
                }
                valueArray = inputResult.values;
            } else {
                boolean seenEmpty = false;
                for (int j = 0; j < flags.fieldCount; j++) {
                    if (j < map.length) {
                        if (map[j] == null) {
                            return new ProcessResult(-4038, session, null, 0);
                        }
                        if (!accepts(flags, map[j], j)) {
                            return new ProcessResult(-4039, session, null, 0);
                        }
                        if (!isValidInput(flags, map[j])) {
                            return new ProcessResult(-4044, session, null, 0);
                        }
                        if (seenEmpty && !ByteUtils.isNullOrEmpty(map[j])) {
                            return new ProcessResult(-4065, session, null, 0);
                        }
                        seenEmpty = ByteUtils.isNullOrEmpty(map[j]);
                    } else if (flags.minLengths[j] > 0) {
                        return new ProcessResult(-4037, session, null, 0);
                    }
                }
                valueArray = map;
            }
        }
        if (hashInput != null) {
            inputResult = hashChallenge(session, hashInput, valueArray);
            if (inputResult.getReturnCode() != 0) {
                return inputResult;
            }
            valueArray = inputResult.values;
        }
        return new ProcessResult(0, session, valueArray, 0);
    }

    /**
     * Selects the key slot the same way encryptBlocks does (secondary first, then keyType 100,
     * else primary), so the two must stay in step. It passes data and the stored encrypted value
     * to StringUtils.decrypt with codes 3 and 2, copies the first 16 output bytes into the
     * selected key, and wipes both the output and data.
     */
    private static void storeDerivedKey(OtpView session, RuntimeFlags flags, byte[] data) {
        KeyMaterial keys = session.state;
        byte[] targetKey = keys.primaryKey;
        byte[] targetSalt = keys.storageKey;
        if (flags.secondary) {
            targetKey = keys.secondaryKey;
            targetSalt = keys.secondStorageKey;
        } else if (flags.keyType == (byte) 100) {
            targetKey = keys.derivationKey;
            targetSalt = keys.encryptedDerivationKey;
        }
        byte[] out = StringUtils.decrypt((byte) 3, (byte) 2, data, null, targetSalt).getOutputData();
        System.arraycopy(out, 0, targetKey, 0, 16);
        ByteUtils.wipe(out);
        ByteUtils.wipe(data);
    }

    /**
     * Epoch seconds shifted by the caller's offset; an offset of -30 moves the time step back by
     * 30 seconds.
     */
    private static long currentTimeWithOffset(long offset) {
        return (System.currentTimeMillis() / 1000) + offset;
    }

    /**
     * Builds the header text that writeChallengeFields puts at the front of the message. It holds
     * a fixed label, firstLen, a counter or no-counter label, 'A' for encoding 1 or 'N' otherwise,
     * and the two-digit maximum length of field 0. With timestamps enabled it also holds a label
     * and the step length.
     */
    private static String buildHeader(RuntimeFlags flags) {
        StringBuilder headerBuilder = new StringBuilder();
        TokenOptions options = flags.options;
        headerBuilder.append(decodeLabelFour());
        headerBuilder.append(flags.firstLen);
        headerBuilder.append(options.hasCounter ? decodeLabelSix() : decodeLabelFive());
        headerBuilder.append(options.encoding == 1 ? 'A' : 'N');
        byte maxLength = flags.maxLengths[0];
        // Pads lengths below 10 to two digits, so 8 becomes "08"; the byte is appended as a
        // decimal number.
        if (maxLength < 10) {
            headerBuilder.append('0');
        }
        headerBuilder.append(maxLength);
        if (options.tsEnabled) {
            long stepSeconds;
            // Codes above 7 give 15 << (code % 8): code 8 is 15, code 9 is 30, code 10 is 60 and
            // code 11 is 120. Codes 0..2 give 8, 16 and 32. Codes 3..7 give 0.
            if (options.stepCode > 7) {
                stepSeconds = 15 << ((int) (options.stepCode % 8));
            } else if (options.stepCode < 3) {
                stepSeconds = 8L << ((int) options.stepCode);
            } else {
                stepSeconds = 0;
            }
            String stepString;
            // Step 30 is written as "30" followed by the seconds label, and step 60 as "1"
            // followed by the minutes label.
            if (stepSeconds == 0) {
                stepString = decodeLabelThree();
            } else if (stepSeconds < 60) {
                stepString = stepSeconds + decodeLabelSeven();
            } else {
                stepString = (stepSeconds / 60) + decodeLabelTwo();
            }
            headerBuilder.append(decodeLabelOne());
            headerBuilder.append(stepString);
        }
        return headerBuilder.toString();
    }

    /**
     * Message layout for rawInput. It writes the header, a zero byte, and with a counter four zero
     * bytes and the counter bytes. Then comes fields[0] alone as a 16-byte block (decimal turned
     * into hex for encoding 0, raw bytes for other encodings) followed by zeros up to 128 bytes.
     * With timestamps it adds four zero bytes and a copy of the first four bytes written. For
     * encodings other than 0, fields[0] may have at most 16 bytes.
     */
    private static void writeChallengeFields(RuntimeFlags flags, String[] fields, ByteArrayOutputStream output) {
        TokenOptions options = flags.options;
        String header = buildHeader(flags);
        output.write(header.getBytes(), 0, header.length());
        output.write(0);
        if (options.hasCounter) {
            byte[] counterBytes = LongCodec.toBytes(flags.counter);
            for (int i = 0; i < 4; i++) {
                output.write(0);
            }
            output.write(counterBytes, 0, counterBytes.length);
        }
        String primary = fields[0];
        byte[] block;
        if (options.encoding == 0) {
            block = encodeHexOperand(primary);
        } else {
            block = new byte[16];
            System.arraycopy(primary.getBytes(), 0, block, 0, primary.length());
        }
        output.write(block, 0, block.length);
        for (int i2 = 0; i2 < 128 - block.length; i2++) {
            output.write(0);
        }
        if (options.tsEnabled) {
            for (int i3 = 0; i3 < 4; i3++) {
                output.write(0);
            }
            output.write(output.toByteArray(), 0, 4);
        }
    }

    /**
     * When Luhn is enabled, adds the hex value of every character except the one at index 2, adds
     * digitOffset, and takes the total modulo 10 (formatMode 0 or 2) or modulo 16. The result
     * replaces the character at index 2 in uppercase hex. Example: "12X456" with offset 0 in mode
     * 0 gives 1+2+4+5+6=18, so the string becomes "128456". The OTP needs at least three
     * characters.
     */
    private static String applyLuhnCheck(String otpHex, byte digitOffset, RuntimeFlags flags) {
        if (!flags.options.luhnEnabled) {
            return otpHex;
        }
        int luhn = 0;
        for (int k = 0; k < otpHex.length(); k++) {
            if (k != 2) {
                luhn += Integer.parseInt(otpHex.substring(k, k + 1), 16);
            }
        }
        luhn += digitOffset;
        int luhn2 = (flags.formatMode == 0 || flags.formatMode == 2) ? luhn % 10 : luhn % 16;
        return otpHex.substring(0, 2) + Integer.toHexString(luhn2).toUpperCase() + otpHex.substring(3);
    }

    /**
     * Builds the message from the fields, chained through challengeBytes (the working block). The
     * first field is always processed even when empty, and later empty fields are skipped. In
     * packedMode, field bytes follow the leftovers of the previous field, and each full 8-byte
     * chunk is XORed into the block and written out. Otherwise each field is encoded to 16 bytes,
     * and its first or last four bytes are mixed into the block before the block is written. After
     * each write the block is wiped, so later chunks are combined with the wiped block and not the
     * time block.
     */
    private static void writeBlockChain(OtpView session, RuntimeFlags flags, byte[] challengeBytes, ByteArrayOutputStream output, String[] fields) {
        TokenOptions options = flags.options;
        byte[] leftovers = new byte[8];
        int leftoverLength = 0;
        for (int i = 0; i < fields.length; i++) {
            String field = fields[i];
            if (ByteUtils.isNullOrEmpty(field)) {
                if (i != 0) {
                    continue;
                }
                field = "";
            }
            field = field.toUpperCase();
            byte[] encoded = new byte[32];
            int j;
            int k;
            if (options.packedMode) {
                System.arraycopy(leftovers, 0, encoded, 0, leftoverLength);
                System.arraycopy(field.getBytes(), 0, encoded, leftoverLength, field.length());
                int total = leftoverLength + field.length();
                // The last non-empty field is padded with fill bytes to a multiple of 8; other
                // fields get paddingLength zero bytes as a separator. Example: "ABCDEFGHIJ" (10
                // bytes) as the last field gets 6 fill bytes and gives two chunks; as a middle
                // field with padding 1 it gives one chunk and carries 3 bytes to the next field.
                if (i == fields.length - 1 || ByteUtils.isNullOrEmpty(fields[i + 1])) {
                    for (j = 0; (j + total) % 8 != 0; j++) {
                        encoded[j + total] = (byte) ((options.fillHigh << 4) + options.fillLow);
                    }
                    // Covers an empty first field in stateful chaining without shiftMode or
                    // reversed: all 8 bytes become fillLow in both nibbles, and j = 8 makes one
                    // full filler chunk.
                    if (!options.shiftMode && !options.reversed && ((options.useChain || options.extraMac || !flags.legacy) && options.stateful && i == 0 && total == 0)) {
                        for (int pos = field.length(); pos < 16; pos++) {
                            if ((pos & 1) == 1) {
                                encoded[pos >> 1] = (byte) (encoded[pos >> 1] + options.fillLow);
                            } else {
                                encoded[pos >> 1] = (byte) (((byte) options.fillLow) << 4);
                            }
                        }
                        j = 8;
                    }
                } else {
                    for (j = 0; j < options.paddingLength; j++) {
                        encoded[j + total] = (byte) 0;
                    }
                }
                int encodedLength = total + j;
                // Bytes beyond the last full chunk are saved in leftovers and put in front of the
                // next field.
                leftoverLength = encodedLength % 8;
                j = encodedLength;
                while (j >= 8) {
                    for (k = 0; k < 8; k++) {
                        challengeBytes[k] = (byte) (challengeBytes[k] ^ encoded[k]);
                    }
                    for (k = 8; k < j; k++) {
                        encoded[k - 8] = encoded[k];
                    }
                    j -= 8;
                    output.write(challengeBytes, 0, 8);
                    ByteUtils.wipe(challengeBytes);
                }
                if (leftoverLength != 0) {
                    System.arraycopy(encoded, 0, leftovers, 0, j);
                }
                // If no chunk has been written and nothing is pending, the block is written once
                // so the message is never empty.
                if (output.size() == 0 && leftoverLength == 0) {
                    output.write(challengeBytes, 0, 8);
                    ByteUtils.wipe(challengeBytes);
                }
            } else {
                if (options.mixFirstHalf || options.mixSecondHalf) {
                    encoded = encodeInputString(options, field);
                }
                if (options.mixFirstHalf) {
                    k = 0;
                    while (k < 4) {
                        challengeBytes[k] = (byte) (challengeBytes[k] ^ encoded[k]);
                        k++;
                    }
                }
                if (options.mixSecondHalf) {
                    k = 4;
                    while (k < 8) {
                        challengeBytes[k] = (byte) (challengeBytes[k] ^ encoded[k]);
                        k++;
                    }
                }
                output.write(challengeBytes, 0, 8);
                ByteUtils.wipe(challengeBytes);
            }
        }
        // In stateful chaining, the last 8 bytes of the message are XORed with a mask. The mask
        // comes from encrypting an all-zero 8-byte block with the slot key and doubling the result
        // in GF(2^64): shift left one bit, and if the top bit was set, XOR 0x1B into the low byte.
        // Example: mask[0] = 0x80 sets the top bit, so 0x1B is applied. The message must hold at
        // least 8 bytes here.
        if (options.stateful && (options.packedMode || options.mixFirstHalf || options.mixSecondHalf) && (options.useChain || options.extraMac || !flags.legacy)) {
            byte[] mask = new byte[8];
            encryptBlocks(session, flags, mask, mask, false);
            byte firstByte = mask[0];
            // Shift the 64-bit value left by one bit
            long shifted = (((long) (firstByte & 255) << 56) + ((long) (mask[1] & 255) << 48) + ((long) (mask[2] & 255) << 40)
                    + ((long) (mask[3] & 255) << 32) + ((long) (mask[4] & 255) << 24) + ((long) (mask[5] & 255) << 16)
                    + ((long) (mask[6] & 255) << 8) + (mask[7] & 255)) << 1;
            mask[0] = (byte) (shifted >> 56);
            mask[1] = (byte) (shifted >> 48);
            mask[2] = (byte) (shifted >> 40);
            mask[3] = (byte) (shifted >> 32);
            mask[4] = (byte) (shifted >> 24);
            mask[5] = (byte) (shifted >> 16);
            mask[6] = (byte) (shifted >> 8);
            byte lowByte = mask[7] = (byte) shifted;
            if ((byte) (firstByte & 128) != 0) {
                mask[7] = (byte) (lowByte ^ 27);
            }
            byte[] current = output.toByteArray();
            byte[] lastBlock = new byte[8];
            System.arraycopy(current, current.length - 8, lastBlock, 0, 8);
            xorInto(lastBlock, mask, 0, 8);
            output.reset();
            output.write(current, 0, current.length - 8);
            output.write(lastBlock, 0, 8);
        }
    }

    /**
     * Encodes a field into 16 bytes, of which the chaining reads only the first 8. Encoding 0
     * packs the hex characters two per byte from the left, then fills the remaining nibble
     * positions up to 16 with fillLow; with fillLow 0xF, "12A" gives 12 AF FF FF... Encoding 3
     * puts the fill first and the characters at the right, so "12A" ends ... F1 2A. Encodings 1
     * and 2 use encodeAlphaField, and any other encoding gives zeros.
     */
    private static byte[] encodeInputString(TokenOptions options, String password) {
        byte[] binary = password.getBytes();
        byte[] result = new byte[16];
        int j;
        int index;
        if (options.encoding == 0) {
            for (j = 0; j < binary.length; j++) {
                index = j >> 1;
                result[index] = (byte) (result[index] ^ hexCharToNibble(binary[j], j));
            }
            for (j = binary.length; j < 16; j++) {
                index = j >> 1;
                result[index] = (byte) (result[index] ^ fillerNibble(options, j));
            }
        } else if (options.encoding == 1) {
            encodeAlphaField(result, binary, options, (byte) (options.fillLow << 4));
            return result;
        } else if (options.encoding == 2) {
            encodeAlphaField(result, binary, options, (byte) 48);
            return result;
        } else if (options.encoding == 3) {
            for (j = 0; j < 16 - binary.length; j++) {
                index = j >> 1;
                result[index] = (byte) (result[index] ^ fillerNibble(options, j));
            }
            for (j = 16 - binary.length; j < 16; j++) {
                index = j >> 1;
                result[index] = (byte) (result[index] ^ hexCharToNibble(binary[j - (16 - binary.length)], j));
            }
        }
        return result;
    }

    /**
     * fillLow goes in the high nibble at even positions and the low nibble at odd ones, matching
     * hexCharToNibble.
     */
    private static byte fillerNibble(TokenOptions options, int index) {
        return (byte) ((index & 1) == 0 ? options.fillLow << 4 : options.fillLow);
    }

    /**
     * Keeps the low 6 bits of each of the first eight characters ('A' gives 1, '0' gives 0x30),
     * and fills the remaining positions up to 8 with fillLow | highBits. With fillLow 13, encoding
     * 1 fills with 0xDD and encoding 2 with 0x3D.
     */
    private static void encodeAlphaField(byte[] result, byte[] binary, TokenOptions options, byte highBits) {
        for (int j = 0; j < binary.length; j++) {
            result[j] = (byte) (result[j] ^ (binary[j] & 63));
            if (j == 7) {
                break;
            }
        }
        for (int j = binary.length; j < 8; j++) {
            result[j] = (byte) (result[j] ^ ((byte) (options.fillLow | highBits)));
        }
    }

    /**
     * Computes the block from data using the slot key, chosen the same way as in storeDerivedKey.
     * binaryMode hashes through mixKeyMaterial, and shiftMode uses macBlock. Otherwise it chains
     * like CBC: data[0..8) is loaded, and for each 8-byte chunk the block is encrypted
     * (foldKeyHalves with useChain, else encryptKeyBlock and optionally doubleEncryptBlock), then
     * the next chunk is XORed in. With 24 bytes of data this gives three encryptions and two XORs.
     * intermediate is true for the calls from buildTimeBlock and skips the legacy final step.
     */
    private static void encryptBlocks(OtpView session, RuntimeFlags runtime, byte[] block, byte[] data, boolean intermediate) {
        TokenOptions options = runtime.options;
        KeyMaterial keys = session.state;
        byte[] key = keys.primaryKey;
        if (runtime.secondary) {
            key = keys.secondaryKey;
        } else if (runtime.keyType == (byte) 100) {
            key = keys.derivationKey;
        }
        if (options.binaryMode) {
            mixKeyMaterial(block, data, key);
            return;
        }
        if (options.shiftMode) {
            macBlock(block, data, key);
        } else {
            System.arraycopy(data, 0, block, 0, 8);
            for (int i = 8; i <= data.length; i += 8) {
                if (options.useChain) {
                    foldKeyHalves(block, key);
                } else {
                    encryptKeyBlock(block, key);
                    if (options.extraMac) {
                        doubleEncryptBlock(block, key);
                    }
                }
                if (i < data.length) {
                    xorInto(block, data, i, 8);
                }
            }
        }
        // The closing step runs only in the plain block mode: legacy slots on a final call get
        // doubleEncryptBlock, and other slots get one more encryptKeyBlock when swapHalves is set.
        if (options.extraMac || options.useChain || options.shiftMode) {
            return;
        }
        if (runtime.legacy && !intermediate) {
            doubleEncryptBlock(block, key);
        } else if (options.swapHalves) {
            encryptKeyBlock(block, key);
        }
    }

    /**
     * Builds a 4-byte value at block[4..8) from a MAC. The message is data after its first 8
     * bytes, or for 8-byte data its first four bytes placed after four zeros. The MAC key input is
     * block[4..8) followed by the key material; 16 key bytes fill the 20-byte buffer. The low
     * nibble of MAC byte 19 picks the offset, so 0x5A copies bytes 10..13. Clearing the top bit of
     * block[4] makes the big-endian value non-negative. The MAC output must have at least 20
     * bytes.
     */
    private static void macBlock(byte[] block, byte[] data, byte[] keyMaterial) {
        byte[] messageBuffer;
        if (data.length == 8) {
            messageBuffer = new byte[8];
            System.arraycopy(data, 0, messageBuffer, 4, 4);
        } else {
            messageBuffer = new byte[(data.length - 8)];
            System.arraycopy(data, 8, messageBuffer, 0, messageBuffer.length);
        }
        byte[] mixInput = new byte[20];
        System.arraycopy(block, 4, mixInput, 0, 4);
        System.arraycopy(keyMaterial, 0, mixInput, 4, keyMaterial.length);
        byte[] mixOutput = StringUtils.mac((byte) 2, messageBuffer, mixInput).getOutputData();
        ByteUtils.wipe(block);
        System.arraycopy(mixOutput, mixOutput[19] & 15, block, 4, 4);
        block[4] = (byte) (block[4] & 127);
        ByteUtils.wipe(mixInput);
    }

    /**
     * Needs 16 bytes of key material. It passes the key's second half and the block's first 8
     * bytes to StringUtils.decrypt, passes the first half and that output to StringUtils.encrypt,
     * and writes the result over the block.
     */
    private static void doubleEncryptBlock(byte[] block, byte[] keyMaterial) {
        byte[] first = ByteUtils.copyRange(keyMaterial, 0, 8);
        byte[] second = ByteUtils.copyRange(keyMaterial, 8, 8);
        byte[] key;
        if (block.length == 16) {
            key = ByteUtils.copyRange(block, 0, block.length / 2);
        } else {
            key = new byte[8];
            System.arraycopy(block, 0, key, 0, 8);
        }
        byte[] middle = StringUtils.decrypt((byte) 1, (byte) 2, second, null, key).getOutputData();
        byte[] out = StringUtils.encrypt((byte) 1, (byte) 2, first, null, middle).getOutputData();
        System.arraycopy(out, 0, block, 0, out.length);
        ByteUtils.wipe(first);
        ByteUtils.wipe(second);
    }

    /**
     * Turns the encrypted block into output bytes. useSlice first folds bytes 4..7 into 0..3.
     * formatMode 2 without text outputs returns the formatDigits bytes at once. In reversed mode
     * more XOR folding is done, the time digit is placed at byte 6, and six substitution rounds
     * are run. Otherwise the time digit and counter digit are written into the leading positions.
     */
    private static byte[] finalizeOtpBytes(RuntimeFlags flags, byte[] block, DigitResult tsBlock) {
        byte[] otpBytes;
        TokenOptions options = flags.options;
        if (options.useSlice) {
            block[0] = (byte) (block[0] ^ block[4]);
            block[1] = (byte) (block[1] ^ block[5]);
            block[2] = (byte) (block[2] ^ block[6]);
            block[3] = (byte) (block[3] ^ block[7]);
        }
        if (flags.formatMode == (byte) 2 && !options.textOutputB && !options.textOutputA) {
            return formatDigits(flags, block);
        }
        if (options.reversed) {
            block[2] = (byte) (block[2] ^ block[0]);
            block[3] = (byte) (block[3] ^ block[1]);
            block[4] = (byte) (block[4] ^ block[6]);
            block[5] = (byte) (block[5] ^ block[7]);
            otpBytes = formatDigits(flags, block);
            if (flags.formatMode == (byte) 2) {
                // Only text output reaches this point in mode 2; the 16 ASCII digits are shifted
                // left by two, so bytes 0..7 hold characters 2..9.
                System.arraycopy(otpBytes, 2, otpBytes, 0, 8);
            }
            // In reversed mode the digit is the raw byte buildTimeBlock took from result[7], so it
            // is stored as is and then mixed by permuteWithSbox.
            otpBytes[6] = tsBlock.digit;
            permuteWithSbox(otpBytes);
            return otpBytes;
        }
        otpBytes = formatDigits(flags, block);
        if (options.tsEnabled && (flags.formatMode != (byte) 2 || options.textOutputB)) {
            setDigitField(flags, otpBytes, tsBlock);
        }
        if (options.hasCounter && (flags.formatMode != (byte) 2 || options.textOutputA)) {
            setCheckDigit(flags, otpBytes);
        }
        return otpBytes;
    }

    /**
     * Subtracts arg from each nibble that is 10 or more, working on the 8 bytes in place. With arg
     * 10, hex A..F becomes 0..5, so 0xAF becomes 0x05. With arg 6 (reversed), A..F becomes 4..9,
     * so 0xAF becomes 0x49. Neither subtraction borrows across nibbles, because each runs only on
     * nibbles of 10 or more.
     */
    private static void adjustNibbles(byte[] block, int arg) {
        int i = 0;
        while (i < 8) {
            if ((block[i] & 255) >= 160) {
                block[i] = (byte) (block[i] - (arg * 16));
            }
            if ((block[i] & 15) >= 10) {
                block[i] = (byte) (block[i] - arg);
            }
            i++;
        }
    }

    /**
     * Returns 16 bytes, except in mode 2 with no text output. Mode 0 turns the 16 nibbles into
     * ASCII digits after decimalizing them. Mode 2 turns the first 8 block bytes into a digit
     * string with LongCodec and drops its first 4 characters; it then returns either those
     * characters as text or their hex reading as 8 raw bytes, so the string must keep at least 16
     * characters. Mode 1 copies 8 raw bytes. Any other mode gives zeros.
     */
    private static byte[] formatDigits(RuntimeFlags flags, byte[] block) {
        TokenOptions options = flags.options;
        byte[] bytes = new byte[16];
        int i;
        if (flags.formatMode == (byte) 0) {
            adjustNibbles(block, options.reversed ? 6 : 10);
            for (i = 0; i < 8; i++) {
                bytes[i * 2] = (byte) (((block[i] >> 4) & 15) + 48);
                bytes[(i * 2) + 1] = (byte) ((block[i] & 15) + 48);
            }
        } else {
            if (flags.formatMode == (byte) 2) {
                String otpString = LongCodec.toDigitString(ByteUtils.copyRange(block, 0, block.length / 2)).substring(4);
                if (!options.textOutputA && !options.textOutputB) {
                    byte[] saved = new byte[8];
                    System.arraycopy(ByteUtils.fromHex(otpString), 0, saved, 0, 8);
                    return saved;
                }
                System.arraycopy(otpString.getBytes(), 0, bytes, 0, 16);
                return bytes;
            }
            if (flags.formatMode == (byte) 1) {
                System.arraycopy(block, 0, bytes, 0, 8);
            }
        }
        return bytes;
    }

    /**
     * Six rounds over bytes 4..6 only: each byte is replaced through substitutionTable, indexed by
     * its unsigned value.
     */
    private static void permuteWithSbox(byte[] block) {
        for (int i = 0; i < 6; i++) {
            for (int base = 0; base < 3; base++) {
                int index = base + 4;
                byte value = block[index];
                byte[] nibblePair = {(byte) ((value & 240) >> 4), (byte) (value & 15)};
                block[index] = (byte) substitutionTable[(nibblePair[0] * 16) + nibblePair[1]];
            }
            // Rotate the nibbles of bytes 4..6
            byte sixth = block[6];
            byte fifth = block[5];
            block[6] = (byte) (((fifth & 15) << 4) + ((sixth & 240) >> 4));
            byte fourth = block[4];
            block[5] = (byte) (((fourth & 15) << 4) + ((fifth & 240) >> 4));
            block[4] = (byte) (((byte) (sixth & 15) << 4) + ((fourth & 240) >> 4));
        }
    }

    /**
     * Appends a checksum character from MacUtils.computeChecksum over the OTP's bytes. Modes other
     * than 1 are decimal: the result is read as an ASCII code, and subtracting 48 gives the
     * appended digit, so 55 appends "7". Mode 1 appends the unsigned byte in uppercase hex.
     */
    private static String appendCheckDigit(RuntimeFlags flags, String otp) {
        if (flags.hasCheckDigit) {
            boolean decimal = true;
            if (flags.formatMode == 1) {
                decimal = false;
            }
            byte[] bytes = otp.getBytes();
            int check = MacUtils.computeChecksum(bytes, bytes.length, decimal);
            if (decimal) {
                check -= 48;
                return otp + check;
            }
            return otp + Integer.toHexString(LongCodec.toUnsigned((byte) check)).toUpperCase();
        }
        return otp;
    }

    /**
     * The order of steps matters. updateStateFlags can switch on modes that buildTimeBlock and
     * buildMessage read. diversifyKey must replace primaryKey before any encryption.
     * buildTimeBlock advances the counter before buildMessage writes it. encryptBlocks overwrites
     * the block in place before finalizeOtpBytes reads it. The return code here is 0.
     */
    private static AuthResponse computeOtpResult(OtpView session, int position, String[] parameters, String challenge, long offset, boolean allowCounterUpdate, byte digitOffset) {
        RuntimeFlags flags = session.flagsAt(position);
        updateStateFlags(flags);
        diversifyKey(session, flags);
        byte[] mac = MacUtils.macFor(session, flags, challenge, allowCounterUpdate);
        DigitResult timeBlock = buildTimeBlock(session, flags, offset, mac, digitOffset);
        byte[] block = timeBlock.bytes;
        byte[] data = buildMessage(session, flags, mac, block, parameters);
        ByteUtils.wipe(mac);
        encryptBlocks(session, flags, block, data, false);
        ByteUtils.wipe(data);
        byte[] finalBytes = finalizeOtpBytes(flags, block, timeBlock);
        ByteUtils.wipe(block);
        StringPair parts = formatOtpParts(flags, finalBytes);
        ByteUtils.wipe(finalBytes);
        return errorResultWithInfo(0, session, appendCheckDigit(flags, applyLuhnCheck(parts.first, digitOffset, flags)), parts.second);
    }

    /**
     * Only a primary slot key (not secondary, keyType 1 or 100) is diversified, and only in
     * hashMode or aesMode. hashMode hashes the 16 key bytes, 10 bytes of deviceId and 12 bytes of
     * serial with code 3. aesMode passes the first 10 serial characters plus the two-digit session
     * counter to CryptoOps2.computeBlock, so counter 7 adds "07" and 42 adds "42". The first 16
     * bytes of the seed replace primaryKey, so running this twice on one session diversifies
     * twice.
     */
    private static void diversifyKey(OtpView session, RuntimeFlags flags) {
        if (!flags.secondary && flags.keyType != (byte) 1 && flags.keyType != (byte) 100) {
            if (session.protocol.hashMode || session.protocol.aesMode) {
                byte[] seed;
                if (!session.protocol.aesMode) {
                    ByteArrayOutputStream saltBuffer = new ByteArrayOutputStream();
                    saltBuffer.write(session.state.primaryKey, 0, 16);
                    saltBuffer.write(session.protocol.deviceId.getBytes(), 0, 10);
                    saltBuffer.write(flags.serial.getBytes(), 0, 12);
                    byte[] salt = saltBuffer.toByteArray();
                    seed = StringUtils.hash((byte) 3, salt).getOutputData();
                    saltBuffer.reset();
                    ByteUtils.wipe(salt);
                } else {
                    StringBuilder saltBuilder = new StringBuilder();
                    saltBuilder.append(flags.serial.substring(0, 10));
                    byte sessionCounter = session.state.sessionCounter;
                    if (sessionCounter < (byte) 10) {
                        saltBuilder.append('0');
                    }
                    byte[] salt = saltBuilder.append(sessionCounter).toString().getBytes();
                    seed = CryptoOps2.computeBlock(session.state.primaryKey, salt);
                }
                System.arraycopy(seed, 0, session.state.primaryKey, 0, 16);
                ByteUtils.wipe(seed);
            }
        }
    }

    /**
     * Builds the 16-byte block that the message is chained into, plus the digit that goes into the
     * output. Without binaryMode, Luhn slots start from an encrypted segment holding timeStep in
     * its last byte. The MAC (randomBytes, at least 4 bytes) is XORed into bytes 4..7, and
     * stateful time slots with copyLow encrypt the block once more. Reversed slots then take a GMT
     * time block, while the others take the counter and the time step. It advances runtime.counter
     * and sets runtime.lastTime even if a later step fails.
     */
    private static DigitResult buildTimeBlock(OtpView session, RuntimeFlags runtime, long currentTimeOffset, byte[] randomBytes, byte timeStep) {
        byte[] result = new byte[16];
        long currentTime = currentTimeWithOffset(currentTimeOffset);
        TokenOptions options = runtime.options;
        if (!options.binaryMode) {
            if (options.luhnEnabled) {
                byte[] segment = new byte[8];
                segment[7] = timeStep;
                encryptBlocks(session, runtime, result, segment, true);
            }
            if (randomBytes != null) {
                byte[] middle = new byte[4];
                System.arraycopy(result, 4, middle, 0, 4);
                xorInto(middle, randomBytes, 0, 4);
                System.arraycopy(middle, 0, result, 4, 4);
            }
            if (options.stateful && options.tsEnabled && options.copyLow) {
                byte[] copy = new byte[8];
                System.arraycopy(result, 0, copy, 0, 8);
                encryptBlocks(session, runtime, result, copy, true);
            }
        }
        byte tsDigit;
        if (options.reversed) {
            byte[] timeBlock = new byte[8];
            // Calendar fields 1, 2, 5, 11, 12 and 13 are YEAR, zero-based MONTH (hence +1),
            // DAY_OF_MONTH, HOUR_OF_DAY, MINUTE and SECOND.
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            calendar.setTime(new Date(currentTime * 1000));
            int year = calendar.get(1) - 1900;
            int month = calendar.get(2) + 1;
            int day = calendar.get(5);
            int hours = calendar.get(11);
            // Hundredths of an hour, 0..99: minute 30 second 0 gives 1800 / 36 = 50.
            int minutes = ((calendar.get(12) * 60) + calendar.get(13)) / 36;
            // Each value is stored as a tens digit times 16 plus a units digit, so hour 13 becomes
            // 0x13 and 50 hundredths become 0x50.
            timeBlock[3] = (byte) ((year % 10) + ((year / 10) * 16));
            timeBlock[4] = (byte) ((month % 10) + ((month / 10) * 16));
            timeBlock[5] = (byte) ((day % 10) + ((day / 10) * 16));
            timeBlock[6] = (byte) ((hours % 10) + ((hours / 10) * 16));
            timeBlock[7] = (byte) ((minutes % 10) + ((minutes / 10) * 16));
            // copyLow places month, day, hour and hundredths in bytes 4..7; copyHigh places three
            // zero bytes and the year in bytes 0..3.
            if (options.copyLow) {
                System.arraycopy(timeBlock, 4, result, 4, 4);
            }
            if (options.copyHigh) {
                System.arraycopy(timeBlock, 0, result, 0, 4);
            }
            if (options.copyLastByte) {
                result[7] = result[6];
            }
            tsDigit = result[7];
        } else {
            if (options.hasCounter) {
                long nextCounter = runtime.counter + 1;
                // The counter wraps to 0 at 2^32, so 4294967295 is followed by 0.
                if (nextCounter == 4294967296L) {
                    nextCounter = 0;
                }
                // rawInput and binaryMode slots don't get the counter here, because their message
                // writers add the counter bytes themselves.
                if (!(options.rawInput || options.binaryMode)) {
                    xorInto(result, LongCodec.toBytes(nextCounter), 0, 4);
                }
                runtime.counter = nextCounter;
            }
            if (options.tsEnabled) {
                long toBeMasked;
                // shiftMode: codes above 7 divide by 15 and shift by code % 8 (code 9 gives time /
                // 30), and lower codes shift by code + 3 (code 0 gives time / 8). The low 32 bits
                // go into bytes 0..3, where macBlock reads them.
                if (options.shiftMode) {
                    long mask;
                    if (options.stepCode > 7) {
                        currentTime /= 15;
                        mask = options.stepCode % 8;
                    } else {
                        mask = options.stepCode + 3;
                    }
                    toBeMasked = currentTime >> ((int) mask);
                    result[0] = (byte) (result[0] ^ ((byte) ((int) ((toBeMasked >> 24) & 255))));
                    result[1] = (byte) (result[1] ^ ((byte) ((int) ((toBeMasked >> 16) & 255))));
                    result[2] = (byte) (result[2] ^ ((byte) ((int) ((toBeMasked >> 8) & 255))));
                    result[3] = (byte) (result[3] ^ ((byte) ((int) (toBeMasked & 255))));
                } else if (options.binaryMode) {
                    long stepValue = stepSeconds(options.stepCode);
                    if (stepValue == 0) {
                        stepValue = 1;
                    }
                    toBeMasked = currentTime / stepValue;
                    result[4] = (byte) (result[4] ^ ((byte) ((int) ((toBeMasked >> 24) & 255))));
                    result[5] = (byte) (result[5] ^ ((byte) ((int) ((toBeMasked >> 16) & 255))));
                    result[6] = (byte) (result[6] ^ ((byte) ((int) ((toBeMasked >> 8) & 255))));
                    result[7] = (byte) (result[7] ^ ((byte) ((int) (toBeMasked & 255))));
                } else {
                    // Other slots shift by stepCode + 3; at time 1000 with code 0 the step is 125,
                    // so the digit is 5.
                    long timeValue = options.stepCode + 3;
                    toBeMasked = currentTime >> ((int) timeValue);
                    result[4] = (byte) (result[4] ^ ((byte) ((int) ((toBeMasked >> 24) & 255))));
                    result[5] = (byte) (result[5] ^ ((byte) ((int) ((toBeMasked >> 16) & 255))));
                    result[6] = (byte) (result[6] ^ ((byte) ((int) ((toBeMasked >> 8) & 255))));
                    result[7] = (byte) (result[7] ^ ((byte) ((int) (toBeMasked & 255))));
                }
                tsDigit = (byte) ((int) (toBeMasked % 10));
            } else {
                tsDigit = (byte) 0;
            }
        }
        // In stateful chaining slots that mixed time or copied data, the block is encrypted once
        // more before the fields are chained into it.
        if (options.stateful) {
            if (options.copyHigh || options.tsEnabled || options.copyLow) {
                if (options.packedMode || options.mixFirstHalf || options.mixSecondHalf) {
                    byte[] copy = new byte[8];
                    System.arraycopy(result, 0, copy, 0, 8);
                    encryptBlocks(session, runtime, result, copy, true);
                }
            }
        }
        // Records the wall-clock time without the caller's offset.
        runtime.lastTime = System.currentTimeMillis() / 1000;
        return new DigitResult(result, tsDigit);
    }

    /**
     * Picks the message layout. binaryMode writes raw fields for mixKeyMaterial. The mixing or
     * packed modes write chained fields (or the rawInput header layout), and a missing field list
     * becomes one empty field so the first field is still processed. All other slots send just the
     * 8-byte block. In shiftMode the block comes first, so macBlock can take the fields from byte
     * 8 on.
     */
    private static byte[] buildMessage(OtpView session, RuntimeFlags flags, byte[] mac, byte[] block, String[] fields) {
        boolean useChallenge;
        TokenOptions options = flags.options;
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        if (options.mixFirstHalf || options.mixSecondHalf || options.packedMode) {
            useChallenge = true;
        } else {
            useChallenge = false;
        }
        if (useChallenge && fields == null) {
            fields = new String[]{""};
        }
        if (options.binaryMode) {
            writeMessageFields(flags, mac, block, fields, byteStream);
        } else if (useChallenge) {
            if (options.shiftMode) {
                byteStream.write(block, 0, 8);
                ByteUtils.wipe(block);
            }
            if (options.rawInput) {
                writeChallengeFields(flags, fields, byteStream);
            } else {
                writeBlockChain(session, flags, block, byteStream, fields);
            }
        } else {
            byteStream.write(block, 0, 8);
            ByteUtils.wipe(block);
        }
        return byteStream.toByteArray();
    }

    /**
     * Writes the first 8 block bytes when timestamps are on, the counter (already advanced by
     * buildTimeBlock), and the MAC or four zeros when copyLow is set. Then the fields follow,
     * separated by single zero bytes and ending at the first empty field or at fieldCount.
     * Example: {"AB","CD",""} gives A B 0 C D.
     */
    private static void writeMessageFields(RuntimeFlags flags, byte[] mac, byte[] block, String[] fields, ByteArrayOutputStream output) {
        TokenOptions options = flags.options;
        if (options.tsEnabled) {
            output.write(block, 0, 8);
        }
        if (options.hasCounter) {
            byte[] counterBytes = LongCodec.toBytes(flags.counter);
            output.write(counterBytes, 0, counterBytes.length);
            ByteUtils.wipe(counterBytes);
        }
        if (options.copyLow) {
            if (mac != null) {
                output.write(mac, 0, mac.length);
            } else {
                output.write(new byte[4], 0, 4);
            }
        }
        // Fields are written zero-separated until the first empty one
        for (int i = 0; fields != null && i < fields.length && i < flags.fieldCount && fields[i].getBytes().length > 0; i++) {
            if (i != 0) {
                output.write(0);
            }
            output.write(fields[i].getBytes(), 0, fields[i].getBytes().length);
        }
    }

    /**
     * Used by computeOtpResult with code 0 as well: it packs the code, the session's serial
     * number, the SessionFactory session data, the OTP and the second part.
     */
    private static AuthResponse errorResultWithInfo(int code, OtpView session, String otp, String formattedValue) {
        return new AuthResponse(code, session.protocol.serialNumber, SessionFactory.getSession(session), 0, otp, formattedValue);
    }

    /**
     * The int slot carries the remaining tries from challenge verification when failed() passes
     * extraCode.
     */
    private static EngineResult errorResultWithCode(int code, OtpView session, String otp, int tsValue) {
        return new EngineResult(code, session.protocol.serialNumber, SessionFactory.getSession(session), tsValue, otp);
    }

    /** The failure with the session as it stands (a wrong PIN's count included), then the session wiped. */
    private static EngineResult failed(int code, OtpView session, int tsValue) {
        EngineResult result = errorResultWithCode(code, session, null, tsValue);
        session.wipe();
        return result;
    }

    /**
     * Carries no session, since it is built in the catch blocks of generateOtp.
     */
    private static AuthResponse errorResultWithCause(int code, Throwable cause) {
        return new AuthResponse(code, cause);
    }

    private static AuthResponse errorResult(int code) {
        return new AuthResponse(code);
    }

    /**
     * Runs processInput with input as the single input field (null becomes "", which passes only
     * if the first field's minimum length is 0), with no map, no hash input, digitOffset 0 and no
     * strict check. Responses are refused with -4063 for challenge type 5, and for type 3 with
     * more than one field. A missing challenge2 gives -4064. Otherwise it computes the OTP with
     * allowCounterUpdate on and mixes it with a MAC in computeResponseCode. It then marks the
     * session as having computed a response.
     */
    public static EngineResult generateChallengeResponse(byte[] acquisitionKey, byte[] privacyKey, long offset, int position, byte[] challenge, int challengeLength, byte[] extraKey, boolean useExtraKey, String input, String challenge2) {
        try {
            CryptoEngine.validateLengths(challenge, challengeLength);
            ProcessResult result = processInput(acquisitionKey, privacyKey, position, challenge, challengeLength, extraKey, useExtraKey, input == null ? "" : input, true, null, false, null, false, challenge2, (byte) 0, false);
            int returnCode = result.getReturnCode();
            String response = null;
            if (returnCode != 0) {
                return failed(result.getReturnCode(), result.session, result.extraCode);
            }
            OtpView session = result.session;
            RuntimeFlags flags = session.flagsAt(position);
            if (!MacUtils.isResponseAllowed(session, flags.secondary)) {
                return failed(-4063, session, 0);
            }
            byte challengeType = MacUtils.challengeType(flags);
            if (challengeType != 5 && (challengeType != 3 || flags.fieldCount <= 1)) {
                if (ByteUtils.isNullOrEmpty(challenge2)) {
                    return failed(-4064, session, 0);
                }
                AuthResponse otp = computeOtpResult(session, position, result.values, challenge2, offset, true, (byte) 0);
                if (result.getReturnCode() == 0) {
                    response = computeResponseCode(session, challenge2, otp.getOtp(), position);
                    session.state.responseComputed = true;
                }
                EngineResult engineResult = errorResultWithCode(result.getReturnCode(), session, response, 0);
                result.session.wipe();
                return engineResult;
            }
            return failed(-4063, session, 0);
        } catch (CodedException e) {
            return new EngineResult(e.getErrorCode());
        } catch (Exception e) {
            return new EngineResult(-4999, e);
        }
    }

    /**
     * Writes the MAC as a decimal number, left-padded with zeros to responseLength (longer values
     * are kept whole). Each digit is added modulo 10 to the OTP digit at the same position;
     * positions wrap over the OTP length, leaving out any trailing check digit, and mode 1 reads
     * OTP digits as hex. The OTP without its old check digit follows, and a new check digit is
     * appended. Example: digits "123" and OTP "907" give "020" + "907" = "020907".
     */
    private static String computeResponseCode(OtpView session, String challenge, String otp, int position) {
        RuntimeFlags flags = session.flagsAt(position);
        long value = LongCodec.toLong(MacUtils.macFor(session, flags, challenge, true));
        StringBuilder digits = new StringBuilder(Long.toString(value));
        byte responseLength = session.protocol.responseLength;
        if (responseLength != 0) {
            int missing = responseLength - digits.length();
            if (missing > 0) {
                for (int i = 0; i < missing; i++) {
                    digits.insert(0, "0");
                }
            }
        }
        StringBuilder combined = new StringBuilder();
        int otpLength;
        if (flags.hasCheckDigit) {
            otpLength = otp.length() - 1;
        } else {
            otpLength = otp.length();
        }
        // Each digit is added modulo 10 to the OTP digit at the same (wrapped) position
        for (int i = 0; i < digits.length(); i++) {
            int index;
            if (i < otpLength) {
                index = i;
            } else {
                index = i % otpLength;
            }
            String digit = otp.substring(index, index + 1);
            int digitValue = flags.formatMode == 1 ? LongCodec.parseHexDigit(digit) : Integer.parseInt(digit);
            combined.append((digits.charAt(i) - 48 + digitValue) % 10);
        }
        return appendCheckDigit(flags, combined + otp.substring(0, otpLength));
    }

    /**
     * Cuts the final bytes into the two OTP parts. Mode 1 writes each byte in uppercase hex,
     * padding to two characters except when reversed. Mode 0 reads the bytes as ASCII digits. In
     * both modes, reversed slots with fewer than 14 characters take the window ending at character
     * 14, e.g. characters 6..13 for a total of 8, and others take the first characters;
     * splitOtpParts then splits the text. Mode 2 takes the last total characters of the hex
     * string, or the leading characters of the text output.
     */
    private static StringPair formatOtpParts(RuntimeFlags runtime, byte[] block) {
        TokenOptions options = runtime.options;
        int firstLength = runtime.firstLen;
        int secondLength = runtime.secondLen;
        int totalLength = firstLength + secondLength;
        if (runtime.formatMode == (byte) 1) {
            StringBuilder builder = new StringBuilder();
            for (byte b : block) {
                String hexByte = Integer.toHexString(b & 255);
                if (!options.reversed && hexByte.length() == 1) {
                    builder.append('0');
                }
                builder.append(hexByte);
            }
            String hexStr = builder.toString().toUpperCase();
            return splitOtpParts(runtime, options.reversed && totalLength < 14 ? hexStr.substring(14 - totalLength, 14) : hexStr.substring(0, totalLength));
        }
        if (runtime.formatMode == (byte) 0) {
            return splitOtpParts(runtime, options.reversed && totalLength < 14 ? new String(block, 14 - totalLength, totalLength) : new String(block, 0, totalLength));
        }
        String secondPart;
        String firstPart;
        // Example: hex "0123456789ABCDEF" with firstLen 6 and secondLen 2 gives tail "89ABCDEF",
        // so second is "89" and first is "ABCDEF".
        if (!options.textOutputA && !options.textOutputB) {
            String hexStr = ByteUtils.toHex(block);
            String tail = hexStr.substring(hexStr.length() - totalLength);
            secondPart = tail.substring(0, secondLength);
            firstPart = tail.substring(secondLength);
        } else {
            String text = new String(block, 0, totalLength);
            if (options.reversed) {
                secondPart = text.substring(0, secondLength);
                firstPart = text.substring(secondLength);
            } else {
                firstPart = text.substring(0, firstLength);
                secondPart = text.substring(firstLength);
            }
        }
        return new StringPair(firstPart, secondPart);
    }

}
