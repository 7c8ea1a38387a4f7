package com.cyvevex.obneza.sdk.obfuscated;

import app.errors.CodedException;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the static vector (SV, issued by the bank as activation data) and the dynamic vector (DV,
 * written by the engine) into an OtpView, and writes them back.
 * <p>
 * Both vectors have the same layout:
 * <pre>
 *   byte 0     0
 *   byte 1     8, the format version (OtpView.protocol.variant)
 *   bytes 2-3  big-endian length of what follows (total length - 4)
 *   bytes 4..  elements: a tag byte, a length byte, that many value bytes
 * </pre>
 * These are the header byte and length that ObnezaCrypto.applyOverrides checks, and its TLV walk
 * finds the elements it patches: tag 61 holds the token settings and tag 17 one application, each
 * as nested elements; inside an application tag 20 (one byte) comes first and gives its index
 * (1..n, or 100 for the secure-channel device code). Tags 41 and 43 carry one byte each and are
 * the values an override may replace: the minimum PIN length and "PIN required" in the token
 * settings, the OTP length and "check digit" in an application. Numbers are big-endian and as
 * long as their element; a flag is one byte, 0 or 1; text is ASCII. A missing element reads as
 * 0, false or null, and an unknown one is skipped. Tags 17, 20, 41, 43 and 61 mean nothing else
 * anywhere.
 * <p>
 * SV token settings (inside 61): 1 key seed (16 bytes, the 3DES key of the activation code), 2
 * serial number (10 characters), 3 device id, 4 secure-channel key data, 5 sequence number (with
 * the serial it gives each application its 12-character serial), 6
 * maximum PIN length, 7 weak-PIN check, 8 check value type (1 digit, 2 hash), 9 iteration count,
 * 10 iteration exponent, 11 maximum retries, 12 retry policy (0 locks), 13 retry window start, 14
 * challenge/response length, 15 secure-channel protocol version, 16 locked, 18 hex activation
 * code (else decimal), 19 double block, 21 double block when load balanced, 22 check character,
 * 23 and 24 second key half (both needed), 25 AES key diversification, 26 hash key
 * diversification, 27 secure channel, 28 platform key, 29 secure-channel MAC input.
 * <br>
 * SV application (inside 17): 1 valid, 2 primary, 3 secondary key, 4 legacy, 5 key type, 6 output
 * format (0 decimal, 1 hex, 2 decimal of 64 bits), 7 input state (2 one field, 3 a list), 8 field
 * count, 9 minimum field lengths and 10 maximum field lengths (one byte per field), 11 second part
 * length, 12 options (24 bits, bit 0 first: TokenOptions' flags in their declared order), 13
 * encoding, 14 time step code, 15 padding length, 16 fill nibble low, 18 fill nibble high.
 * <p>
 * DV elements (top level): 1 status (0 new, 1 ok, 2 locked, 3 over limit), 2 retries left, 3 retry
 * window start, 4 password in the key, 5 activated with a PIN, 6 PIN changed, 7 format version, 8
 * key version, 9 phase, 10 check value (4 bytes), 11 and 12 first and second stored key, 13
 * stored derivation key and 14 stored token key (16 bytes each, encrypted), 15 serial number, 16
 * response computed, 18 activated, 19 token enabled, 21 card data present, 22 platform, 23 stage,
 * 24 protocol version; and one 17 per application with 20 index, 1 event counter (4
 * bytes) and 2 last use time (8 bytes, epoch seconds). The serial number of the DV replaces the
 * SV's.
 * <p>
 * Only format version 8 is read: any other version byte is -4003, a wrong length -4002, an element
 * running past the end -4003; a missing SV is -4001 and a missing or bad DV -4005.
 * <p>
 * Activation data as the bank sends it is the SV in hex followed by the 7 serial digits and the
 * activation code (MacUtils.decode, OtpVerifier.verifyOtpFromData). The issuing side builds an
 * OtpView from fields and writes it with toStaticVector (and getSession for a DV).
 */
public abstract class SessionFactory {
    private static final int TOKEN = 61;
    private static final int APPLICATION = 17;
    private static final int INDEX = 20;
    private static final int FIRST = 41;
    private static final int SECOND = 43;

    // Token settings.
    private static final int KEY_SEED = 1, SERIAL = 2, DEVICE_ID = 3, KEY_DATA = 4, SEQUENCE = 5,
            MAX_PIN = 6, WEAK_PIN_CHECK = 7, CHECK_TYPE = 8, ITERATIONS = 9, EXPONENT = 10,
            MAX_RETRIES = 11, RETRY_POLICY = 12, RANGE_LOW = 13, RESPONSE_LENGTH = 14,
            PROTOCOL_VERSION = 15, LOCKED = 16, HEX_CODE = 18, DOUBLE_BLOCK = 19, DOUBLE_BLOCK_ALT = 21,
            CHECKSUM = 22, DUAL_MODE = 23, SECOND_KEY = 24, AES_MODE = 25, HASH_MODE = 26,
            CHANNEL = 27, PLATFORM_KEY = 28, MAC_INPUT = 29;
    // Applications.
    private static final int VALID = 1, PRIMARY = 2, SECONDARY = 3, LEGACY = 4, KEY_TYPE = 5,
            FORMAT = 6, STATE = 7, FIELDS = 8, MIN_LENGTHS = 9, MAX_LENGTHS = 10, SECOND_LEN = 11,
            OPTIONS = 12, ENCODING = 13, STEP = 14, PADDING = 15, FILL_LOW = 16, FILL_HIGH = 18;
    // Dynamic vector.
    private static final int STATUS = 1, RETRIES = 2, WINDOW_LOW = 3, PASSWORD = 4, PIN_SET = 5,
            CHANGED = 6, FORMAT_VERSION = 7, KEY_VERSION = 8, PHASE = 9, CHECK_VALUE = 10,
            STORAGE_KEY = 11, SECOND_STORAGE_KEY = 12, DERIVATION_KEY = 13, TOKEN_KEY = 14,
            DV_SERIAL = 15, RESPONSE = 16, ACTIVATED = 18, TOKEN_ENABLED = 19, CARD_DATA = 21,
            PLATFORM = 22, STAGE = 23, DV_PROTOCOL = 24;
    private static final int COUNTER = 1, LAST_TIME = 2;

    /**
     * A context with a new dynamic vector: nothing activated yet.
     */
    public static OtpView createSession(byte[] sv) throws CodedException {
        if (sv == null) {
            throw new CodedException(-4001);
        }
        OtpView view = new OtpView();
        List<byte[]> apps = new ArrayList<>();
        for (byte[] e : elements(sv, -4003, -4002)) {
            if (e[0] == TOKEN) {
                readToken(view, e);
            } else if (e[0] == APPLICATION) {
                apps.add(e);
            }
        }
        RuntimeFlags[] slots = new RuntimeFlags[apps.size()];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = readApplication(apps.get(i));
        }
        view.protocol.variant = sv[1];
        view.setSlots(slots);
        return view;
    }

    public static OtpView createSession(byte[] sv, byte[] dv) throws CodedException {
        OtpView view = createSession(sv);
        if (dv == null) {
            throw new CodedException(-4005);
        }
        KeyMaterial s = view.state;
        for (byte[] e : elements(dv, -4005, -4005)) {
            byte[] v = value(e);
            switch (e[0]) {
                case STATUS: s.authStatus = (byte) number(v); break;
                case RETRIES: s.retriesLeft = (byte) number(v); break;
                case WINDOW_LOW: s.windowLow = (byte) number(v); break;
                case PASSWORD: s.passwordEnabled = number(v) != 0; break;
                case PIN_SET: s.flag = number(v) != 0; break;
                case CHANGED: s.challengeUpdated = number(v) != 0; break;
                case FORMAT_VERSION: s.formatVersion = (byte) number(v); break;
                case KEY_VERSION: s.keyVersion = (byte) number(v); break;
                case PHASE: s.phase = (byte) number(v); break;
                case CHECK_VALUE: System.arraycopy(v, 0, s.checkValue, 0, Math.min(v.length, 4)); break;
                case STORAGE_KEY: s.storageKey = v; break;
                case SECOND_STORAGE_KEY: s.secondStorageKey = v; break;
                case DERIVATION_KEY: s.encryptedDerivationKey = v; break;
                case TOKEN_KEY: s.encryptedTokenKey = v; break;
                case DV_SERIAL: view.protocol.serialNumber = new String(v); break;
                case RESPONSE: s.responseComputed = number(v) != 0; break;
                case ACTIVATED: s.activated = number(v) != 0; break;
                case TOKEN_ENABLED: s.tokenEnabled = number(v) != 0; break;
                case CARD_DATA: s.cardDataPresent = number(v) != 0; break;
                case PLATFORM: s.platform = (byte) number(v); break;
                case STAGE: s.stage = (byte) number(v); break;
                case DV_PROTOCOL: s.protocolVersion = (byte) number(v); break;
                case APPLICATION: readCounters(view, e); break;
                default: break;
            }
        }
        // The serial of the dynamic vector renews the applications' serials.
        view.setSlots(view.getSlots());
        return view;
    }

    /**
     * As createSession, for a call that brings its own pre-derived key, which must pass
     * MacUtils.checkMac.
     */
    public static OtpView createWithExtra(byte[] sv, byte[] dv, byte[] extraKey) throws CodedException {
        int code = MacUtils.checkMac(extraKey);
        if (code != 0) {
            throw new CodedException(code);
        }
        return createSession(sv, dv);
    }

    /**
     * The dynamic vector of the context.
     */
    public static byte[] getSession(OtpView view) {
        KeyMaterial s = view.state;
        Writer w = new Writer();
        w.number(STATUS, s.authStatus, 1).number(RETRIES, s.retriesLeft, 1).number(WINDOW_LOW, s.windowLow, 1)
                .flag(PASSWORD, s.passwordEnabled).flag(PIN_SET, s.flag).flag(CHANGED, s.challengeUpdated)
                .number(FORMAT_VERSION, s.formatVersion, 1).number(KEY_VERSION, s.keyVersion, 1)
                .number(PHASE, s.phase, 1).bytes(CHECK_VALUE, s.checkValue).bytes(STORAGE_KEY, s.storageKey)
                .bytes(SECOND_STORAGE_KEY, s.secondStorageKey).bytes(DERIVATION_KEY, s.encryptedDerivationKey)
                .bytes(TOKEN_KEY, s.encryptedTokenKey).text(DV_SERIAL, view.protocol.serialNumber)
                .flag(RESPONSE, s.responseComputed).flag(ACTIVATED, s.activated).flag(TOKEN_ENABLED, s.tokenEnabled)
                .flag(CARD_DATA, s.cardDataPresent).number(PLATFORM, s.platform, 1).number(STAGE, s.stage, 1)
                .number(DV_PROTOCOL, s.protocolVersion, 1);
        for (RuntimeFlags app : view.getSlots()) {
            w.bytes(APPLICATION, new Writer().number(INDEX, app.index, 1).number(COUNTER, app.counter, 4)
                    .number(LAST_TIME, app.lastTime, 8).body());
        }
        return w.vector();
    }

    /**
     * The static vector of the context, as the bank issues it.
     */
    public static byte[] toStaticVector(OtpView view) {
        OtpView.Protocol p = view.protocol;
        Writer token = new Writer().bytes(KEY_SEED, p.keySeed).text(SERIAL, p.serialNumber)
                .text(DEVICE_ID, p.deviceId).bytes(KEY_DATA, p.keyData).number(SEQUENCE, view.state.sessionCounter, 1)
                .number(FIRST, p.minChallengeLength, 1).flag(SECOND, p.challengeRequired)
                .number(MAX_PIN, p.maxChallengeLength, 1).flag(WEAK_PIN_CHECK, p.checkChallengeValue)
                .number(CHECK_TYPE, p.checkValueType, 1).number(ITERATIONS, p.iterationCount, 4)
                .number(EXPONENT, p.iterationExponent, 1).number(MAX_RETRIES, p.maxRetries, 1)
                .number(RETRY_POLICY, p.retryPolicy, 1).number(RANGE_LOW, p.rangeLow, 1)
                .number(RESPONSE_LENGTH, p.responseLength, 1).number(PROTOCOL_VERSION, p.protocolVersion, 1)
                .flag(LOCKED, p.locked).flag(HEX_CODE, p.numeric).flag(DOUBLE_BLOCK, p.doubleBlock)
                .flag(DOUBLE_BLOCK_ALT, p.doubleBlockAlt).flag(CHECKSUM, p.checksum).flag(DUAL_MODE, p.dualMode)
                .flag(SECOND_KEY, p.secondKey).flag(AES_MODE, p.aesMode).flag(HASH_MODE, p.hashMode)
                .flag(CHANNEL, p.channelEnabled).flag(PLATFORM_KEY, p.usePlatformKey).bytes(MAC_INPUT, view.macInput);
        Writer w = new Writer().bytes(TOKEN, token.body());
        for (RuntimeFlags a : view.getSlots()) {
            TokenOptions o = a.options;
            w.bytes(APPLICATION, new Writer().number(INDEX, a.index, 1).number(FIRST, a.firstLen, 1)
                    .flag(SECOND, a.hasCheckDigit).flag(VALID, a.valid).flag(PRIMARY, a.primary)
                    .flag(SECONDARY, a.secondary).flag(LEGACY, a.legacy).number(KEY_TYPE, a.keyType, 1)
                    .number(FORMAT, a.formatMode, 1).number(STATE, a.state, 1).number(FIELDS, a.fieldCount, 1)
                    .bytes(MIN_LENGTHS, a.minLengths).bytes(MAX_LENGTHS, a.maxLengths)
                    .number(SECOND_LEN, a.secondLen, 1).number(OPTIONS, optionBits(o), 3)
                    .number(ENCODING, o.encoding, 1).number(STEP, o.stepCode, 1).number(PADDING, o.paddingLength, 1)
                    .number(FILL_LOW, o.fillLow, 1).number(FILL_HIGH, o.fillHigh, 1).body());
        }
        return w.vector();
    }

    private static void readToken(OtpView view, byte[] token) throws CodedException {
        OtpView.Protocol p = view.protocol;
        for (byte[] e : elements(token, 2, token.length, -4003)) {
            byte[] v = value(e);
            long n = number(v);
            switch (e[0]) {
                case KEY_SEED: p.keySeed = v; break;
                case SERIAL: p.serialNumber = new String(v); break;
                case DEVICE_ID: p.deviceId = new String(v); break;
                case KEY_DATA: p.keyData = v; break;
                case SEQUENCE: view.state.sessionCounter = (byte) n; break;
                case FIRST: p.minChallengeLength = (int) n; break;
                case SECOND: p.challengeRequired = n != 0; break;
                case MAX_PIN: p.maxChallengeLength = (int) n; break;
                case WEAK_PIN_CHECK: p.checkChallengeValue = n != 0; break;
                case CHECK_TYPE: p.checkValueType = (byte) n; break;
                case ITERATIONS: p.iterationCount = (int) n; break;
                case EXPONENT: p.iterationExponent = (int) n; break;
                case MAX_RETRIES: p.maxRetries = (byte) n; break;
                case RETRY_POLICY: p.retryPolicy = (byte) n; break;
                case RANGE_LOW: p.rangeLow = (byte) n; break;
                case RESPONSE_LENGTH: p.responseLength = (byte) n; break;
                case PROTOCOL_VERSION: p.protocolVersion = (byte) n; break;
                case LOCKED: p.locked = n != 0; break;
                case HEX_CODE: p.numeric = n != 0; break;
                case DOUBLE_BLOCK: p.doubleBlock = n != 0; break;
                case DOUBLE_BLOCK_ALT: p.doubleBlockAlt = n != 0; break;
                case CHECKSUM: p.checksum = n != 0; break;
                case DUAL_MODE: p.dualMode = n != 0; break;
                case SECOND_KEY: p.secondKey = n != 0; break;
                case AES_MODE: p.aesMode = n != 0; break;
                case HASH_MODE: p.hashMode = n != 0; break;
                case CHANNEL: p.channelEnabled = n != 0; break;
                case PLATFORM_KEY: p.usePlatformKey = n != 0; break;
                case MAC_INPUT: view.macInput = v; break;
                default: break;
            }
        }
    }

    private static RuntimeFlags readApplication(byte[] app) throws CodedException {
        RuntimeFlags a = new RuntimeFlags();
        TokenOptions o = a.options;
        for (byte[] e : elements(app, 2, app.length, -4003)) {
            byte[] v = value(e);
            long n = number(v);
            switch (e[0]) {
                case INDEX: a.index = (byte) n; break;
                case FIRST: a.firstLen = (int) n; break;
                case SECOND: a.hasCheckDigit = n != 0; break;
                case VALID: a.valid = n != 0; break;
                case PRIMARY: a.primary = n != 0; break;
                case SECONDARY: a.secondary = n != 0; break;
                case LEGACY: a.legacy = n != 0; break;
                case KEY_TYPE: a.keyType = (byte) n; break;
                case FORMAT: a.formatMode = (byte) n; break;
                case STATE: a.state = (int) n; break;
                case FIELDS: a.fieldCount = (int) n; break;
                case MIN_LENGTHS: a.minLengths = v; break;
                case MAX_LENGTHS: a.maxLengths = v; break;
                case SECOND_LEN: a.secondLen = (int) n; break;
                case OPTIONS: setOptions(o, (int) n); break;
                case ENCODING: o.encoding = n; break;
                case STEP: o.stepCode = n; break;
                case PADDING: o.paddingLength = (int) n; break;
                case FILL_LOW: o.fillLow = (int) n; break;
                case FILL_HIGH: o.fillHigh = (int) n; break;
                default: break;
            }
        }
        return a;
    }

    private static void readCounters(OtpView view, byte[] app) throws CodedException {
        List<byte[]> list = elements(app, 2, app.length, -4005);
        RuntimeFlags a = null;
        for (byte[] e : list) {
            if (e[0] == INDEX) {
                a = view.flagsAt(e[2]);
            }
        }
        for (byte[] e : list) {
            if (e[0] == COUNTER && a != null) {
                a.counter = number(value(e));
            } else if (e[0] == LAST_TIME && a != null) {
                a.lastTime = number(value(e));
            }
        }
    }

    private static int optionBits(TokenOptions o) {
        boolean[] flags = {o.rawInput, o.binaryMode, o.packedMode, o.mixFirstHalf, o.mixSecondHalf, o.stateful,
                o.textOutputA, o.textOutputB, o.luhnEnabled, o.reversed, o.hasCounter, o.tsEnabled, o.shiftMode,
                o.useChain, o.extraMac, o.swapHalves, o.useSlice, o.copyLow, o.copyHigh, o.copyLastByte};
        int bits = 0;
        for (int i = 0; i < flags.length; i++) {
            bits |= flags[i] ? 1 << i : 0;
        }
        return bits;
    }

    private static void setOptions(TokenOptions o, int bits) {
        o.rawInput = (bits & 1) != 0;
        o.binaryMode = (bits & 1 << 1) != 0;
        o.packedMode = (bits & 1 << 2) != 0;
        o.mixFirstHalf = (bits & 1 << 3) != 0;
        o.mixSecondHalf = (bits & 1 << 4) != 0;
        o.stateful = (bits & 1 << 5) != 0;
        o.textOutputA = (bits & 1 << 6) != 0;
        o.textOutputB = (bits & 1 << 7) != 0;
        o.luhnEnabled = (bits & 1 << 8) != 0;
        o.reversed = (bits & 1 << 9) != 0;
        o.hasCounter = (bits & 1 << 10) != 0;
        o.tsEnabled = (bits & 1 << 11) != 0;
        o.shiftMode = (bits & 1 << 12) != 0;
        o.useChain = (bits & 1 << 13) != 0;
        o.extraMac = (bits & 1 << 14) != 0;
        o.swapHalves = (bits & 1 << 15) != 0;
        o.useSlice = (bits & 1 << 16) != 0;
        o.copyLow = (bits & 1 << 17) != 0;
        o.copyHigh = (bits & 1 << 18) != 0;
        o.copyLastByte = (bits & 1 << 19) != 0;
    }

    // The elements of a whole vector, after its header checks.
    private static List<byte[]> elements(byte[] vector, int versionCode, int lengthCode) throws CodedException {
        if (vector.length < 4) {
            throw new CodedException(lengthCode);
        }
        if (vector[1] != 8) {
            throw new CodedException(versionCode);
        }
        if (((vector[2] & 0xff) << 8) + (vector[3] & 0xff) != vector.length - 4) {
            throw new CodedException(lengthCode);
        }
        return elements(vector, 4, vector.length, versionCode);
    }

    // Each element as its tag byte, its length byte and its value.
    private static List<byte[]> elements(byte[] data, int from, int to, int code) throws CodedException {
        List<byte[]> list = new ArrayList<>();
        while (from < to) {
            if (from + 1 >= to || from + 2 + (data[from + 1] & 0xff) > to) {
                throw new CodedException(code);
            }
            int end = from + 2 + (data[from + 1] & 0xff);
            byte[] e = new byte[end - from];
            System.arraycopy(data, from, e, 0, e.length);
            list.add(e);
            from = end;
        }
        return list;
    }

    private static byte[] value(byte[] element) {
        byte[] v = new byte[element.length - 2];
        System.arraycopy(element, 2, v, 0, v.length);
        return v;
    }

    private static long number(byte[] value) {
        long n = 0;
        for (byte b : value) {
            n = n << 8 | b & 0xff;
        }
        return n;
    }

    private static class Writer {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Writer bytes(int tag, byte[] value) {
            if (value != null) {
                out.write(tag);
                out.write(value.length);
                out.write(value, 0, value.length);
            }
            return this;
        }

        Writer text(int tag, String value) {
            return bytes(tag, value == null ? null : value.getBytes());
        }

        Writer number(int tag, long value, int size) {
            byte[] v = new byte[size];
            for (int i = size - 1; i >= 0; i--, value >>>= 8) {
                v[i] = (byte) value;
            }
            return bytes(tag, v);
        }

        Writer flag(int tag, boolean value) {
            return number(tag, value ? 1 : 0, 1);
        }

        byte[] body() {
            return out.toByteArray();
        }

        byte[] vector() {
            byte[] body = body();
            byte[] v = new byte[body.length + 4];
            v[1] = 8;
            v[2] = (byte) (body.length >> 8);
            v[3] = (byte) body.length;
            System.arraycopy(body, 0, v, 4, body.length);
            return v;
        }
    }
}
