/*
 * Runs token activation and transaction steps over a serialized session plus an AccountRequest
 * record. processChallenge builds a context from a type-0 key record and returns new session data
 * at stage 4. verifyResponse and finishTransaction reload a session through prepareSession, which
 * checks the record MAC and replaces the body in place; finishTransaction then requires stage 4,
 * stores the derived keys and sets stage 1. startTransaction and createKeyRequest work from a
 * loaded session. Each of these five methods turns a CodedException into its code and any other
 * exception into -4999, returning a result object rather than throwing.
 */
package com.cyvevex.obneza.sdk.obfuscated;

import app.errors.CodedException;
import java.util.Arrays;
import com.cyvevex.obneza.sdk.utils.utilities.UtilitiesSDKCryptoResponse;
import com.cyvevex.obneza.sdk.utils.utilities.wbc.Serializer;
import com.cyvevex.obneza.sdk.utils.utilities.wbc.WBCTable;
import crypto.StringUtils;
import requests.AccountRequest;
import results.AuthResponse;
import results.FinishResult;
import results.KeyRequestResult;
import results.EngineResult;
import results.ProcessResult;
import results.ServerResponse;

public abstract class SessionCrypto
{
    /**
     * Four 4-byte parts set in the static initializer, which wrapWithKeys concatenates in order A
     * to D into its 16-byte wrapping key.
     */
    private static final byte[] keyPartA;
    private static final byte[] keyPartB;
    private static final byte[] keyPartC;
    private static final byte[] keyPartD;
    
    /**
     * Activation step for a type-0 record: it validates the inputs, picks the key, derives and
     * checks the derivation key, then computes the challenge response and a fresh session.
     * applicationMode must be 0, 1 or 2.
     */
    public static ProcessResult processChallenge(final AccountRequest accountInfo, final String extKeyHex, final String extMacKeyHex, final byte applicationMode, final long timestamp) {
        ProcessResult response;
        try {
            if (accountInfo == null) {
                throw new CodedException(-4067);
            }
            if (accountInfo.messageType != 0) {
                throw new CodedException(-4070);
            }
            if (applicationMode < 0 || applicationMode > 2) {
                throw new CodedException(-4072);
            }
            final RecordParser.KeyParts parts = RecordParser.extractKeyParts(accountInfo);
            final byte[] otpKeyExt = parts.sessionKey;
            // The key must come from somewhere: from the record's type-1 tail or from extKeyHex.
            if (extKeyHex == null && otpKeyExt == null) {
                throw new CodedException(-4001);
            }
            // When both keys are present, they must agree except at bytes 6 to 8; a record key of
            // length 0 skips this comparison.
            if (extKeyHex != null && otpKeyExt != null && otpKeyExt.length > 0 && !matchesSkippingBytes(ByteUtils.fromHex(extKeyHex), otpKeyExt)) {
                throw new CodedException(-4073);
            }
            // The record's key takes precedence, and extKeyHex is used only when the record
            // carried no key or an empty one.
            final byte[] key = (otpKeyExt == null || otpKeyExt.length == 0) ? ByteUtils.fromHex(extKeyHex) : otpKeyExt;
            ObnezaCrypto.applyOverrides(key, parts.sessionMac);
            final OtpView v0 = OtpVerifier.createContext(key, null, accountInfo.serialNumber);
            if (!v0.protocol.channelEnabled) {
                throw new CodedException(-4075);
            }
            v0.state.activated = true;
            final byte[] otpc = v0.protocol.keyData;
            // The context's key data is either run through the table-based platform encryption or
            // wrapped with the built-in key parts. It is then mixed with the serial number into
            // the key that derives the derivation key from the record's seed.
            final byte[] plainKey = v0.protocol.usePlatformKey ? encryptWithPlatformKey(otpc) : wrapWithKeys(otpc);
            final byte[] otpDerivationKey = ObnezaCrypto.mixKeys(plainKey, v0.protocol.serialNumber.getBytes());
            ByteUtils.wipe(plainKey);
            v0.state.derivationKey = ObnezaCrypto.deriveBlock(false, otpDerivationKey, parts.seedValue, (byte)1);
            ByteUtils.wipe(otpDerivationKey);
            // Runs before anything is stored, so a wrong key or seed fails here with -4074.
            verifyKeyCheck(v0, parts);
            final byte[] sessionMac = ObnezaCrypto.macWithKeyParts(v0, extMacKeyHex);
            final KeyMaterial material = v0.state;
            // The derivation key is kept only in encrypted form under the session MAC; the plain
            // copy is wiped right after.
            material.encryptedDerivationKey = ObnezaCrypto.deriveBlock(true, sessionMac, material.derivationKey, (byte)2);
            ByteUtils.wipe(v0.state.derivationKey);
            v0.state.platform = detectPlatform(applicationMode);
            v0.state.stage = 1;
            // A nonzero return code from the challenge-response calculation is rethrown and
            // reported as that same code.
            final EngineResult otpResponse = OtpCalculator.generateChallengeResponse(key, SessionFactory.getSession(v0), timestamp, 100, null, 0, sessionMac, true, accountInfo.nonce, extMacKeyHex);
            ByteUtils.wipe(sessionMac);
            if (otpResponse.getReturnCode() != 0) {
                throw new CodedException(otpResponse.getReturnCode());
            }
            final String otp = otpResponse.getOtp();
            // The returned session is built anew from the key and the calculated signature, not
            // from v0. Its stage of 4 is the one finishTransaction insists on.
            final OtpView newV2 = SessionFactory.createSession(key, otpResponse.getSignature());
            newV2.state.stage = 4;
            final byte[] sessionData = SessionFactory.getSession(newV2);
            response = new ProcessResult(0, newV2.state.stage, key, sessionData, otp);
            newV2.wipe();
        }
        catch (CodedException e) {
            response = new ProcessResult(e.getErrorCode());
        }
        catch (Exception e2) {
            response = new ProcessResult(-4999, e2);
        }
        return response;
    }
    
    /**
     * Rejects records of message type 0 or 1. It then reloads the session through the branch of
     * prepareSession that needs the token enabled, and returns the body only when the context
     * reports ready.
     */
    public static ServerResponse verifyResponse(final byte[] sessionDataExt, final byte[] sessionKeyExt, final AccountRequest accountInfo, final String serverMAC) {
        ServerResponse response;
        try {
            if (accountInfo != null && (accountInfo.messageType == 0 || accountInfo.messageType == 1)) {
                throw new CodedException(-4070);
            }
            final OtpView v0 = prepareSession(sessionDataExt, sessionKeyExt, accountInfo, serverMAC, true);
            if (!v0.isReady()) {
                throw new CodedException(-4031);
            }
            // By this point prepareSession has already replaced accountInfo.body with its
            // unencrypted form.
            response = new ServerResponse(0, accountInfo.body);
            v0.wipe();
        }
        catch (CodedException e) {
            response = new ServerResponse(e.getErrorCode());
        }
        catch (Exception e2) {
            response = new ServerResponse(-4999, e2);
        }
        return response;
    }
    
    /**
     * Assembles a 32-character class name byte by byte from the code table; detectPlatform probes
     * for it with Class.forName.
     */
    static String decodeTableText() {
        final byte[] raw = new byte[32];
        final int[] codes = { 106, 97, 118, 97, 120, 46, 109, 105, 99, 114, 111, 101, 100, 105, 116, 105, 111, 110, 46, 109, 105, 100, 108, 101, 116, 46, 77, 73, 68, 108, 101, 116 };
        for (int i = 0; i < 32; ++i) {
            raw[i] = (byte)codes[i];
        }
        return new String(raw);
    }
    
    static {
        keyPartA = new byte[] { 0, 0, 0, 0 };
        keyPartB = new byte[] { 0, 0, 0, 0 };
        keyPartC = new byte[] { 0, 0, 0, 0 };
        keyPartD = new byte[] { 0, 0, 0, 0 };
    }
    
    /**
     * Deserializes the tables from the classpath resource on every call, holding the class lock
     * only for that step, and then runs one block through encryptAESBlock outside the lock.
     */
    private static byte[] encryptWithPlatformKey(final byte[] otpc) {
        final WBCTable table;
        synchronized (SessionCrypto.class) {
            final Serializer deserializer = new Serializer();
            table = deserializer.deserializeResource("/encrypt_platform_key_tables.dat");
        }
        return StringUtils.encryptAESBlock(table, otpc).getOutputData();
    }
    
    /**
     * Completes activation. It checks the server MAC against the record's counter, restores the
     * derivation key, lets the verifier derive key bytes from the card data, and stores the
     * resulting keys so the session comes back at stage 1. The locals are declared before the try
     * so the MAC buffers and the context can be wiped after any outcome.
     */
    public static FinishResult finishTransaction(final byte[] sessionData, final byte[] sessionKey, final AccountRequest accountInfo, final byte[] cardData, final int cardPinPos, final byte[] providedOtp, final boolean providedOtpEnabled, final String sessPwd) {
        FinishResult response = null;
        OtpView v0 = null;
        byte[] buffer = null;
        byte[] keySrvMac = null;
        byte[] macExpected = null;
        try {
            CryptoEngine.validateLengths(cardData, cardPinPos);
            if (accountInfo != null && accountInfo.messageType != 1) {
                throw new CodedException(-4070);
            }
            v0 = prepareSession(sessionData, sessionKey, accountInfo, sessPwd, false);
            if (v0.state.stage != 4) {
                throw new CodedException(-4031);
            }
            final RecordParser.SessionParts parsedData = RecordParser.extractSessionParts(accountInfo);
            keySrvMac = MacUtils.computeMac(v0, v0.macInput, sessPwd, false);
            // Arrays.equals also compares lengths, so only a computed MAC of exactly 4 bytes can
            // match the counter taken from body bytes 1 to 4.
            if (!Arrays.equals(keySrvMac, parsedData.counter)) {
                throw new CodedException(-4077);
            }
            buffer = ObnezaCrypto.macWithKeyParts(v0, sessPwd);
            final KeyMaterial material = v0.state;
            // Undoes the encryption processChallenge applied, using the MAC from the key parts, so
            // the derivation key is in plain form before the verifier runs.
            material.derivationKey = ObnezaCrypto.deriveBlock(false, buffer, material.encryptedDerivationKey, (byte)2);
            final CryptoEngine.ResponseWithBytes otpResponse = OtpVerifier.deriveKey(v0, cardData, cardPinPos, providedOtp, providedOtpEnabled, sessPwd);
            if (otpResponse.getReturnCode() != 0) {
                throw new CodedException(otpResponse.getReturnCode());
            }
            macExpected = otpResponse.data;
            final KeyMaterial material2 = v0.state;
            // The primary key is derived from the derivation key and the record seed, and it is
            // kept only encrypted under the verifier's output, as storageKey.
            material2.primaryKey = ObnezaCrypto.deriveBlock(false, material2.derivationKey, parsedData.seed, (byte)1);
            final KeyMaterial material3 = v0.state;
            material3.storageKey = ObnezaCrypto.deriveBlock(true, macExpected, material3.primaryKey, (byte)2);
            final KeyMaterial material4 = v0.state;
            // A PIN given to the verifier sets the password flag, from which on the key parts take
            // in the session password: the stored keys go under those parts.
            ByteUtils.wipe(buffer);
            buffer = ObnezaCrypto.macWithKeyParts(v0, sessPwd);
            material.encryptedDerivationKey = ObnezaCrypto.deriveBlock(true, buffer, material.derivationKey, (byte)2);
            // The assignment inside the condition both records whether the record carried a token
            // and branches on it. The token key derived from the record's token bytes is stored
            // only in encrypted form, under the same buffer.
            if (material4.tokenEnabled = parsedData.hasToken) {
                final KeyMaterial material5 = v0.state;
                material5.tokenKey = ObnezaCrypto.deriveBlock(false, material5.derivationKey, parsedData.token, (byte)1);
                final KeyMaterial material6 = v0.state;
                material6.encryptedTokenKey = ObnezaCrypto.deriveBlock(true, buffer, material6.tokenKey, (byte)2);
            }
            final KeyMaterial material7 = v0.state;
            // Stage 1 is the state startTransaction-era sessions are saved in. The key and format
            // versions come from the record's mode and index bytes, and the protocol version comes
            // from the context.
            material7.stage = 1;
            material7.keyVersion = parsedData.mode;
            material7.formatVersion = parsedData.index;
            material7.protocolVersion = v0.protocol.protocolVersion;
            // The card data is the PIN: an all-zero one is recorded as card data not present and the
            // token as activated without a PIN, which verifyWithCounter then does not ask for.
            material7.flag = material7.cardDataPresent = !ByteUtils.isEmptyOrZeroed(cardData);
            final byte[] nextSessionData = SessionFactory.getSession(v0);
            response = new FinishResult(0, v0.state.stage, nextSessionData, 0);
            response.setData(sessionData);
        }
        catch (CodedException e) {
            response = new FinishResult(e.getErrorCode());
        }
        catch (Exception e2) {
            response = new FinishResult(-4999, e2);
        }
        // These wipes run after success and after either catch; when the failure came early, some
        // of the buffers may still be null.
        ByteUtils.wipe(keySrvMac);
        ByteUtils.wipe(buffer);
        ByteUtils.wipe(macExpected);
        if (v0 != null) {
            v0.wipe();
        }
        return response;
    }
    
    /**
     * Requires a type 1 or 3 record with a nonzero protection type. It then hashes the record's
     * MAC and splits the first 32 bytes of the hash into four 8-byte keys for the OTP calculation.
     * The loaded session itself is only used for the checks inside loadSession.
     */
    public static AuthResponse startTransaction(final byte[] sessionData, final byte[] sessionKey, final AccountRequest accountInfo, final byte[] cardData, final int cardPinPos, final byte[] providedOtp, final boolean providedOtpEnabled, final long timestamp, final int digits, final String sessPwd, final byte applicationMode, final boolean HSMUsage) {
        AuthResponse response;
        try {
            CryptoEngine.validateLengths(cardData, cardPinPos);
            loadSession(sessionData, sessionKey, accountInfo, sessPwd);
            if (accountInfo.messageType != 3 && accountInfo.messageType != 1) {
                throw new CodedException(-4070);
            }
            if (accountInfo.protectionType == 0) {
                throw new CodedException(-4085);
            }
            final UtilitiesSDKCryptoResponse cryptoResults = StringUtils.hash((byte)3, ByteUtils.fromHex(accountInfo.mac));
            if (cryptoResults.getReturnCode() != 0) {
                // A failing hash is thrown as a plain Exception, so the caller sees -4999 with the
                // hash's return code as the message.
                throw new Exception("" + cryptoResults.getReturnCode());
            }
            final byte[] rawBytes = cryptoResults.getOutputData();
            final String[] keys = new String[4];
            final byte[] temp = new byte[8];
            // Example: bytes 0 to 7 become keys[0] and bytes 24 to 31 become keys[3], each as 16
            // hex characters. A hash output shorter than 32 bytes makes arraycopy throw.
            for (int i = 0; i < 4; ++i) {
                System.arraycopy(rawBytes, i * 8, temp, 0, 8);
                keys[i] = ByteUtils.toHex(temp);
            }
            response = OtpCalculator.generateOtp(sessionData, sessionKey, timestamp, digits, cardData, cardPinPos, providedOtp, providedOtpEnabled, null, false, keys, true, sessPwd, null, false, applicationMode, HSMUsage);
        }
        catch (CodedException e) {
            response = new AuthResponse(e.getErrorCode());
        }
        catch (Exception e2) {
            response = new AuthResponse(-4999, e2);
        }
        return response;
    }
    
    /**
     * Validates in this order: password, location 0 or 1, non-empty key, hex digits, then an even
     * length of at most 1024 hex characters, which is 512 bytes. It builds a type-36 request
     * carrying the key, with a random 8-byte challenge as nonce, and needs a session whose token
     * is enabled.
     */
    public static KeyRequestResult createKeyRequest(final byte[] sessionData, final byte[] sessionKey, final String inputKey, final byte keyLocation, final String sessPwd) {
        KeyRequestResult response;
        try {
            if (ByteUtils.isNullOrEmpty(sessPwd)) {
                throw new CodedException(-4064);
            }
            if (keyLocation != 0 && keyLocation != 1) {
                throw new CodedException(-4085);
            }
            if (ByteUtils.isNullOrEmpty(inputKey)) {
                throw new CodedException(-4082);
            }
            if (!ByteUtils.isHex(inputKey)) {
                throw new CodedException(-4084);
            }
            if (inputKey.length() % 2 != 0 || inputKey.length() > 1024) {
                throw new CodedException(-4083);
            }
            final OtpView v0 = SessionFactory.createSession(sessionData, sessionKey);
            if (!v0.state.tokenEnabled) {
                throw new CodedException(-4079);
            }
            final String challenge = ByteUtils.toHex(StringUtils.randomBytes(8).getOutputData());
            final AccountRequest req = new AccountRequest();
            req.version = 0;
            req.messageType = 36;
            req.serialNumber = v0.protocol.serialNumber;
            req.nonce = challenge;
            req.body = inputKey;
            req.encrypted = false;
            req.wrappedKey = null;
            if (keyLocation == 0) {
                req.protectionType = 0;
            }
            else {
                // With location 1, the body is encrypted under the master key mixed with salt E
                // and a MAC is taken. wrappedKey then changes from its initial value to a record
                // MAC under the master key mixed with salt F.
                req.protectionType = 1;
                req.wrappedKey = initialKeyValue();
                final byte[] derivationKey0 = ObnezaCrypto.computeMasterKey(v0, sessPwd);
                final byte[] technicalKey = ObnezaCrypto.mixKeys(derivationKey0, KeyConstants.keySaltE);
                req.body = ObnezaCrypto.encryptAccount(true, req, technicalKey);
                req.encrypted = true;
                ByteUtils.wipe(technicalKey);
                req.mac = ObnezaCrypto.computeAccountMac(req);
                final byte[] masterKey = ObnezaCrypto.mixKeys(derivationKey0, KeyConstants.keySaltF);
                ByteUtils.wipe(derivationKey0);
                req.wrappedKey = ObnezaCrypto.computeRecordMac(req, masterKey);
                ByteUtils.wipe(masterKey);
            }
            // Computed last, over the final wrappedKey and body. In the encrypted branch, it
            // replaces the MAC that was taken while wrappedKey still held its initial value.
            req.mac = ObnezaCrypto.computeAccountMac(req);
            response = new KeyRequestResult(0, req);
        }
        catch (CodedException e) {
            response = new KeyRequestResult(e.getErrorCode());
        }
        catch (Exception e2) {
            response = new KeyRequestResult(-4999, e2);
        }
        return response;
    }
    
    /**
     * Assembles a fixed 16-character string from the code table; createKeyRequest puts it in
     * wrappedKey while it encrypts the body and takes the first MAC.
     */
    static String initialKeyValue() {
        final byte[] raw = new byte[16];
        final int[] codes = { 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48 };
        for (int i = 0; i < 16; ++i) {
            raw[i] = (byte)codes[i];
        }
        return new String(raw);
    }
    
    /**
     * Encrypts one 16-byte zero block under the derivation key and keeps its first three bytes as
     * a check value. Those three bytes must equal the record's check bytes.
     */
    private static void verifyKeyCheck(final OtpView v0, final RecordParser.KeyParts parsedData) throws CodedException {
        final byte[] dataZeros = new byte[16];
        final byte[] checks = StringUtils.encrypt((byte)3, (byte)1, v0.state.derivationKey, null, dataZeros).getOutputData();
        final byte[] actual = new byte[3];
        System.arraycopy(checks, 0, actual, 0, 3);
        if (!Arrays.equals(actual, parsedData.checkBytes)) {
            throw new CodedException(-4074);
        }
    }
    
    /**
     * Probes for two classes by name. If the first loads, the result is 9 for applicationMode 2
     * and 7 otherwise; if only the second loads, it is 15; otherwise it is 1. Any failure of the
     * first probe other than ClassNotFoundException gives 1 without trying the second.
     */
    private static byte detectPlatform(final byte applicationMode) {
        try {
            Class.forName(decodeLookupName());
            return (byte)((applicationMode != 2) ? 7 : 9);
        }
        catch (ClassNotFoundException ex) {
            try {
                Class.forName(decodeTableText());
                return 15;
            }
            catch (Exception ex2) {
                return 1;
            }
        }
        catch (Exception e) {
            return 1;
        }
    }
    
    /**
     * Assembles the 20-character class name that detectPlatform tries first.
     */
    static String decodeLookupName() {
        final byte[] raw = new byte[20];
        final int[] codes = { 97, 110, 100, 114, 111, 105, 100, 46, 97, 112, 112, 46, 65, 99, 116, 105, 118, 105, 116, 121 };
        for (int i = 0; i < 20; ++i) {
            raw[i] = (byte)codes[i];
        }
        return new String(raw);
    }
    
    /**
     * With ivMaterialRequired, the token must be enabled, and the keys come from the master key
     * mixed with salts D and C; without it, from decryptAlternate with salts B and A. The record
     * MAC is checked under the first mixed key before the second rewrites the body, and the body
     * is then marked not encrypted. The caller's accountInfo is changed in place.
     */
    private static OtpView prepareSession(final byte[] sessionData, final byte[] sessionKey, final AccountRequest accountInfo, final String sessPwd, final boolean ivMaterialRequired) throws Exception {
        final OtpView v0 = loadSession(sessionData, sessionKey, accountInfo, sessPwd);
        if (ivMaterialRequired && !v0.state.tokenEnabled) {
            throw new CodedException(-4079);
        }
        byte[] key;
        byte[] accountKeyEncrKey;
        byte[] accountKeyWrapKey;
        if (ivMaterialRequired) {
            key = ObnezaCrypto.computeMasterKey(v0, sessPwd);
            accountKeyEncrKey = KeyConstants.keySaltD;
            accountKeyWrapKey = KeyConstants.keySaltC;
        }
        else {
            key = ObnezaCrypto.decryptAlternate(v0, sessPwd);
            accountKeyEncrKey = KeyConstants.keySaltB;
            accountKeyWrapKey = KeyConstants.keySaltA;
        }
        final byte[] technicalKey = ObnezaCrypto.mixKeys(key, accountKeyEncrKey);
        ObnezaCrypto.verifyRecordMac(accountInfo, technicalKey);
        ByteUtils.wipe(technicalKey);
        final byte[] masterKey = ObnezaCrypto.mixKeys(key, accountKeyWrapKey);
        ByteUtils.wipe(key);
        accountInfo.body = ObnezaCrypto.encryptAccount(false, accountInfo, masterKey);
        accountInfo.encrypted = false;
        ByteUtils.wipe(masterKey);
        return v0;
    }
    
    /**
     * Checks in this order: record present (-4067), password present (-4064), channel enabled
     * (-4075), and the session's serial number equal to the record's (-4076). A null record serial
     * number fails the last check.
     */
    private static OtpView loadSession(final byte[] sessionData, final byte[] sessionKey, final AccountRequest accountInfo, final String sessPwd) throws CodedException {
        if (accountInfo == null) {
            throw new CodedException(-4067);
        }
        if (ByteUtils.isNullOrEmpty(sessPwd)) {
            throw new CodedException(-4064);
        }
        final OtpView v0 = SessionFactory.createSession(sessionData, sessionKey);
        if (!v0.protocol.channelEnabled) {
            throw new CodedException(-4075);
        }
        if (!v0.protocol.serialNumber.equals(accountInfo.serialNumber)) {
            throw new CodedException(-4076);
        }
        return v0;
    }
    
    public static byte[] wrapWithKeys(final byte[] otpc) throws Exception {
        // the 16-byte wrapping key is assembled from four 4-byte parts
        final byte[] paddingKey = new byte[16];
        System.arraycopy(SessionCrypto.keyPartA, 0, paddingKey, 0, 4);
        System.arraycopy(SessionCrypto.keyPartB, 0, paddingKey, 4, 4);
        System.arraycopy(SessionCrypto.keyPartC, 0, paddingKey, 8, 4);
        System.arraycopy(SessionCrypto.keyPartD, 0, paddingKey, 12, 4);
        // Encrypts otpc under the assembled key and then wipes the local copy; the four parts
        // remain in their static fields.
        final byte[] result = ObnezaCrypto.deriveBlock(true, paddingKey, otpc, (byte)1);
        ByteUtils.wipe(paddingKey);
        return result;
    }
    
    /**
     * Arrays of different lengths never match. Example: two 16-byte arrays that differ only at
     * index 7 match, but a difference at index 9 does not. Both arguments must be non-null, which
     * processChallenge ensures before calling.
     */
    static boolean matchesSkippingBytes(final byte[] v1, final byte[] v2) {
        if (v1.length != v2.length) {
            return false;
        }
        // bytes 6 to 8 are not compared
        for (int i = 0; i < v1.length; ++i) {
            if (v1[i] != v2[i] && (i < 6 || i > 8)) {
                return false;
            }
        }
        return true;
    }
}
