/*
 * Parses hex strings into structured values: parseMessage splits a message into a three-byte
 * header and a query, parseVersion reads a four-digit protocol version, and parseMultiPart reads a
 * two-digit count followed by four length-prefixed text fields. For a message, parseHeader must
 * run first, because it stores the flag and encoding that parsePayload and the token parsing in
 * parseQuery read back from the same ParseState. The query then takes one of three shapes, chosen
 * by how many '&' parts it has and whether '=' appears after the first '&'. Failures surface as
 * CodedException with a negative code.
 */
package app.parser;

import app.charset.CodecRegistry;
import app.charset.CodecUtil;
import app.token.Attribute;
import app.token.Section;
import app.token.Token;
import errors.CodedException;

import java.io.UnsupportedEncodingException;

/**
 * Parsing logic for hex-encoded messages.
 */
@SuppressWarnings("UnusedReturnValue")
public abstract class MessageParser {

    /**
     * When header flag bit 2 is set, the query starts with a one-byte hex count n followed by n
     * payload bytes; the return value is how many hex characters were consumed, so the caller can
     * skip them. Without the flag, nothing is consumed and 0 is returned.
     */
    private static int parsePayload(ParseState ps, String message) throws CodedException {
        if (ps.isFlagBit2()) {
            if (message.length() < 2) {
                throw new CodedException(-4841);
            }

            // For example, "03aabbcc" gives offset 3, totalLen 2 + 6 = 8, and the payload is
            // decoded from characters 2 to 8, which is three bytes.
            int offset = Integer.parseInt(message.substring(0, 2), 16);
            int start = 2;
            int totalLen = (2 * offset) + start;

            ps.setPayload(CodecUtil.decodeHex(message.substring(start, totalLen)));
            return totalLen;
        }

        return 0;
    }

    /**
     * Reads a two-digit length, then decodes that many hex characters into text; any parse or
     * range failure becomes code -4836.
     */
    private static String decodeLengthPrefixed(String message) throws CodedException {
        try {
            // The length prefix is read as decimal, not hex, and counts hex characters, so "04"
            // covers two bytes.
            int len = Integer.parseInt(message.substring(0, 2));
            int end = len + 2;
            if (end > message.length()) {
                throw new CodedException(-4836);
            }
            return CodecUtil.toText(CodecUtil.decodeHex(message.substring(2, end)));
        } catch (UnsupportedEncodingException | NumberFormatException | IndexOutOfBoundsException e) {
            throw new CodedException(-4836);
        }
    }

    /**
     * Drops the two-digit prefix plus two hex characters per decoded character; this matches the
     * length read by decodeLengthPrefixed when each character came from one byte, e.g. text of
     * length 2 skips 2*2 + 2 = 6 characters.
     */
    private static String skipPrefix(String entire, String prefix) {
        return entire.substring((2 * prefix.length()) + 2);
    }

    /**
     * A query with no '&' is either a group section, stored as options, or a single token, stored
     * as the primary key; count 2 marks this shape.
     */
    private static void applySingle(ParseState ps, String[] args) throws CodedException {
        ps.setCount(2);
        int style = ps.getEncoding();
        String valueStr = args[0];

        if (Section.isGroup(valueStr)) {
            ps.setOptions(Section.parse(valueStr, style));
        } else {
            ps.setPrimaryKey(Token.parse(valueStr, style));
        }
    }

    /**
     * Count 1 marks the key and value shape; valueStr is everything after the first '&', so
     * further '&' characters stay inside the value.
     */
    private static void applyPair(ParseState ps, String[] args, String valueStr) throws CodedException {
        ps.setCount(1);
        int style = ps.getEncoding();
        ps.setKey(Token.parse(args[0], style));

        // The value is parsed with the header's encoding, like the key.
        ps.setValue(Token.parse(valueStr, style));
    }

    /**
     * The payload is removed before normalizing, so the query text starts right after the
     * payload's hex characters.
     */
    private static void parseQuery(ParseState ps, String hex) throws CodedException {
        int offset = parsePayload(ps, hex);
        String result = hex.substring(offset);
        String str = CodecUtil.normalize(result);

        // Only trailing whitespace is stripped; leading whitespace stays part of the first part.
        String trimmed = str.replaceAll("\\s+$", "");
        ps.setRawQuery(trimmed);

        String[] args = CodecUtil.split(trimmed, "&");
        if (args.length == 1) {
            applySingle(ps, args);
        } else if (args.length > 1) {
            // For "k&a=1&b", fullValue is "a=1&b", which contains '=', so attributes are parsed;
            // for "k&v&w", fullValue "v&w" has no '=' and becomes the single value. If the split
            // yields no parts, no count, key or options are set.
            String fullValue = trimmed.substring(trimmed.indexOf('&') + 1);
            boolean putEmpty = fullValue.contains("=");

            if (putEmpty) {
                parseAttributes(ps, args);
            } else {
                applyPair(ps, args, fullValue);
            }
        }
    }

    /**
     * Count 0 marks the attribute shape: the first part is the key and each later part becomes one
     * name/value attribute at index idx - 1.
     */
    private static void parseAttributes(ParseState ps, String[] args) throws CodedException {
        ps.setCount(0);
        int style = ps.getEncoding();
        ps.setKey(Token.parse(args[0], style));

        Attribute[] pairs = new Attribute[args.length - 1];
        for (int idx = 1; idx < args.length; idx++) {
            String[] kv = CodecUtil.split(args[idx], "=");
            // A part that splits into nothing leaves its slot in pairs as null, so the array can
            // hold nulls.
            if (kv.length == 0) {
                continue;
            }

            Token name = Token.parse(kv[0], style);
            Token value = new Token();
            // Only an exact "name=value" split gets a parsed value; a bare name, or a part that
            // splits into more than two pieces, keeps the empty Token.
            if (kv.length == 2){
                value = Token.parse(kv[1], style);
            }

            pairs[idx - 1] = new Attribute(name, value);
        }
        ps.setPairs(pairs);
    }

    /**
     * Unpacks six hex digits (24 bits): type, mode and length from the top byte; offset and flags
     * from the middle byte; six single flags and the encoding from the low byte. For example,
     * "C5A3F7" gives type 3, mode 0, length 6, offset 10, flags 3, bits 7 to 4 set, bit 3 clear,
     * bit 2 set, and encoding index 3.
     */
    private static void parseHeader(ParseState ps, String hex) throws CodedException {
        int bits = Integer.parseInt(hex, 16);
        int masked = (bits >> 16);

        int typeVal = (masked & 0xC0) >> 6;
        ps.setType(typeVal);
        int modeVal = (masked & 56) >> 3;
        ps.setMode((byte) modeVal);
        // Adding 1 maps the three bits 0 to 7 onto lengths 1 to 8.
        int lengthVal = (masked & 7) + 1;
        ps.setLength((byte) lengthVal);
        int offsetVal = ((bits >> 8) & 0xF0) >> 4;
        ps.setOffset((byte) offsetVal);
        int flagsVal = (bits >> 8) & 3;
        ps.setFlags((byte) flagsVal);
        byte maskedZero = (byte) ((bits >> 7) & 1);
        byte maskedOne = (byte) ((bits >> 6) & 1);
        byte maskedTwo = (byte) ((bits >> 5) & 1);
        byte maskedThree = (byte) ((bits >> 4) & 1);
        byte maskedFour = (byte) ((bits >> 3) & 1);
        byte maskedFive = (byte) ((bits >> 2) & 1);
        ps.setFlagBit7(maskedZero == 1);
        ps.setFlagBit6(maskedOne == 1);
        ps.setFlagBit5(maskedTwo == 1);
        ps.setFlagBit4(maskedThree == 1);
        ps.setFlagBit3(maskedFour == 1);
        ps.setFlagBit2(maskedFive == 1);
        // The low two bits are an index that CodecRegistry turns into the codec id later passed to
        // Token and Section parsing.
        int encodingVal = CodecRegistry.getCodecId((byte) (bits & 3));
        ps.setEncoding(encodingVal);
    }

    /**
     * Accepts exactly four hex digits, "00" followed by a minor version from 01 to 63 hex (1 to
     * 99).
     */
    public static ProtocolVersion parseVersion(String raw) throws CodedException {
        ProtocolVersion version = new ProtocolVersion();
        try {
            if (CodecUtil.isBlank(raw)) {
                throw new CodedException(-4842);
            }

            if (raw.length() != 4) {
                throw new CodedException(-4841);
            }

            if (!CodecUtil.isHex(raw)) {
                throw new CodedException(-4843);
            }

            try {
                int hi = Integer.parseInt(raw.substring(0, 2), 16);
                if (hi != 0) {
                    throw new CodedException(-4841);
                }
                version.setMajor(hi);
                int lo = Integer.parseInt(raw.substring(2, 4), 16);
                // For example, "0063" gives minor 99 and is accepted, while "0064" gives 100 and
                // is rejected.
                if (lo < 1 || lo > 99) {
                    throw new CodedException(-4841);
                }
                version.setMinor(lo);
                return version;
            } catch (CodedException ce) {
                throw ce;
            } catch (NumberFormatException | StringIndexOutOfBoundsException e) {
                throw new CodedException(-4841);
            } catch (Exception e) {
                throw new CodedException(-4800, e);
            }
        } catch (Throwable th) {
            // Every failure, coded or not, already reaches here as the exception to raise, and it
            // is rethrown unchanged.
            throw sneakyThrow(th);
        }
    }

    /**
     * Checks run in a fixed order, so a blank string reports -4842 before any hex check, and an
     * odd-length string reports -4844 before the minimum length check.
     */
    public static ParseState parseMessage(String raw) throws CodedException {
        ParseState ps = new ParseState();
        try {
            if (CodecUtil.isBlank(raw)) {
                throw new CodedException(-4842);
            }

            if (!CodecUtil.isHex(raw)) {
                throw new CodedException(-4843);
            }

            if (raw.length() % 2 != 0) {
                throw new CodedException(-4844);
            }

            // Six hex characters are the three header bytes; a message may consist of only the
            // header.
            if (raw.length() < 6) {
                throw new CodedException(-4845);
            }

            // The header must be parsed first, because parseQuery reads flag bit 2 and the
            // encoding from ps.
            parseHeader(ps, raw.substring(0, 6));
            parseQuery(ps, raw.substring(6));
            return ps;
        } catch (CodedException ce) {
            throw sneakyThrow(ce);
        } catch (Exception e) {
            throw sneakyThrow(new  CodedException(-4800, e));
        }
    }

    /**
     * Fields are read in a fixed order (key, value, error text, version), each consuming its
     * prefix and hex before the next is read.
     */
    public static ParsedMessage parseMultiPart(String raw) throws CodedException {
        try {
            if (CodecUtil.isBlank(raw)) {
                throw new CodedException(-4835);
            }

            if (raw.length() % 2 != 0) {
                throw new CodedException(-4836);
            }

            // The count is two decimal digits; a non-digit there surfaces as -4836 through the
            // NumberFormatException handler.
            int count = Integer.parseInt(raw.substring(0, 2));
            String rawNoCount = raw.substring(2);

            String keyString = decodeLengthPrefixed(rawNoCount);
            rawNoCount = skipPrefix(rawNoCount, keyString);

            String valueString = decodeLengthPrefixed(rawNoCount);
            rawNoCount = skipPrefix(rawNoCount, valueString);

            String err = decodeLengthPrefixed(rawNoCount);
            rawNoCount = skipPrefix(rawNoCount, err);

            String version = decodeLengthPrefixed(rawNoCount);
            rawNoCount = skipPrefix(rawNoCount, version);

            // Any characters left after the four fields make the whole input invalid.
            if (rawNoCount.length() != 0) {
                throw new CodedException(-4836);
            }

            ParsedMessage pm = new ParsedMessage(count, keyString, valueString, err, version);

            return pm;
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            throw new CodedException(-4836);
        } catch (CodedException ce) {
            throw ce;
        } catch (Exception e) {
            throw new  CodedException(-4800, e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original exception object propagates as is; the
        // RuntimeException return type only lets callers write "throw sneakyThrow(...)".
        throw (T) thrown;
    }
}
