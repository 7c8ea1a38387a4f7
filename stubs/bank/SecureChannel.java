// Stands in for the secure-channel side of the bank's server: builds, for a token's serial, the
// messages the app's engine reads (RecordParser, SessionCrypto), with the engine's own classes.
// Messages made here never ask for the platform key (white-box tables).
package bank;

import com.cyvevex.obneza.sdk.obfuscated.ByteUtils;
import com.cyvevex.obneza.sdk.obfuscated.KeyConstants;
import com.cyvevex.obneza.sdk.obfuscated.MacUtils;
import com.cyvevex.obneza.sdk.obfuscated.ObnezaCrypto;
import com.cyvevex.obneza.sdk.obfuscated.OtpView;
import com.cyvevex.obneza.sdk.obfuscated.RecordParser;
import com.cyvevex.obneza.sdk.obfuscated.SessionCrypto;
import com.cyvevex.obneza.sdk.obfuscated.SessionFactory;
import app.parser.MessageParser;
import crypto.StringUtils;
import requests.AccountRequest;
import java.nio.charset.StandardCharsets;
import results.FinishResult;
import results.ProcessResult;
import results.ServerResponse;

/**
 * Keys are the server's side of a token: the derivation key it hands over in the first activation
 * step, and the OTP and token keys it hands over in the second; later messages go under the token
 * key.
 */
public final class SecureChannel {

    private SecureChannel() {
    }

    /**
     * A message with the hex body: type 3 a transaction, 2 a deactivation. With the token key it is
     * encrypted and carries its MAC; without, it is plain and its MAC is zero.
     */
    public static String message(String serial, int type, String body, byte[] tokenKey) throws Exception {
        return build(serial, type, body, tokenKey, KeyConstants.keySaltC, KeyConstants.keySaltD);
    }

    /**
     * Activation step 1 (type 0): the static vector and the derivation key, encrypted under the
     * key the token's key data and the serial give, with its 3 check bytes.
     */
    public static String activation(byte[] sv, String serial, byte[] derivationKey) throws Exception {
        OtpView token = SessionFactory.createSession(sv);
        byte[] key = ObnezaCrypto.mixKeys(SessionCrypto.wrapWithKeys(token.protocol.keyData), serial.getBytes());
        byte[] body = new byte[39 + sv.length];
        body[0] = 1;
        System.arraycopy(ObnezaCrypto.deriveBlock(true, key, derivationKey, (byte) 1), 0, body, 17, 16);
        System.arraycopy(ObnezaCrypto.deriveBlock(true, derivationKey, new byte[16], (byte) 1), 0, body, 36, 3);
        System.arraycopy(sv, 0, body, 39, sv.length);
        return build(serial, 0, ByteUtils.toHex(body), null, null, null);
    }

    /**
     * Activation step 2 (type 1), under the derivation key: the MAC of the token's MAC input, the
     * OTP key and the token key, each encrypted under the derivation key; key and format version 7.
     */
    public static String activation(byte[] sv, String serial, byte[] derivationKey, byte[] otpKey, byte[] tokenKey) throws Exception {
        OtpView token = SessionFactory.createSession(sv);
        byte[] body = new byte[39];
        System.arraycopy(MacUtils.computeMac(token, token.macInput, null, false), 0, body, 1, 4);
        body[5] = 7;
        System.arraycopy(ObnezaCrypto.deriveBlock(true, derivationKey, otpKey, (byte) 1), 0, body, 6, 16);
        body[22] = 7;
        System.arraycopy(ObnezaCrypto.deriveBlock(true, derivationKey, tokenKey, (byte) 1), 0, body, 23, 16);
        return build(serial, 1, ByteUtils.toHex(body), derivationKey, KeyConstants.keySaltA, KeyConstants.keySaltB);
    }

    /**
     * The hex body of a message the token made for the serial (a key request, type 36), once its
     * MAC is checked under the token key; a bad MAC throws.
     */
    public static String open(String message, String serial, byte[] tokenKey) throws Exception {
        AccountRequest m = RecordParser.loadKeyRecord(message).getAccountRequest();
        if (m == null || m.messageType != 36 || !serial.equals(m.serialNumber)) {
            throw new IllegalArgumentException("not a key request of " + serial);
        }
        ObnezaCrypto.verifyRecordMac(m, ObnezaCrypto.mixKeys(tokenKey, KeyConstants.keySaltF));
        return ObnezaCrypto.encryptAccount(false, m, ObnezaCrypto.mixKeys(tokenKey, KeyConstants.keySaltE));
    }

    /** The key of the bank's own that stands in for the PIN in its copies of the tokens it activated. */
    private static final byte[] BANK_KEY = "the bank's copy ".getBytes();

    /**
     * The bank's copy of a token it activated with these keys for the device key the app bound it
     * to: its static and dynamic vectors, through both activation steps.
     */
    public static byte[][] copy(byte[] sv, String serial, byte[] derivationKey, byte[] otpKey, byte[] tokenKey, String deviceKey) throws Exception {
        ProcessResult first = SessionCrypto.processChallenge(load(activation(sv, serial, derivationKey)), ByteUtils.toHex(sv), deviceKey, (byte) 0, 0);
        FinishResult done = SessionCrypto.finishTransaction(first.getData(), first.getSignature(),
                load(activation(sv, serial, derivationKey, otpKey, tokenKey)), null, 0, BANK_KEY, true, deviceKey);
        return new byte[][] {sv, done.getSignature()};
    }

    /**
     * The response the token computes over a transaction message with the crypto application the
     * message names, as the bank's copy computes it; null when the copy cannot open the message.
     */
    public static String response(byte[][] copy, String message, String deviceKey, long time) throws Exception {
        ServerResponse opened = SessionCrypto.verifyResponse(copy[0], copy[1], load(message), deviceKey);
        if (opened.getReturnCode() != 0) {
            return null;
        }
        // A transaction's detail (six fields, the fourth its application) or a message to sign.
        String[] detail = new String(ByteUtils.fromHex(opened.getValue()), StandardCharsets.UTF_8).split(";");
        int application = detail.length == 6 ? Integer.parseInt(detail[3]) : MessageParser.parseMessage(opened.getValue()).getLength();
        return SessionCrypto.startTransaction(copy[0], copy[1], load(message), null, 0, BANK_KEY, true, time, application, deviceKey, (byte) 0, false).getOtp();
    }

    private static AccountRequest load(String message) {
        return RecordParser.loadKeyRecord(message).getAccountRequest();
    }

    private static String build(String serial, int type, String body, byte[] key, byte[] encryptSalt, byte[] macSalt) throws Exception {
        AccountRequest m = new AccountRequest();
        m.serialNumber = serial;
        m.messageType = (byte) type;
        m.protectionType = (byte) (type == 0 ? 0 : 1);
        m.nonce = ByteUtils.toHex(StringUtils.randomBytes(8).getOutputData());
        m.body = body;
        if (key != null) {
            m.body = ObnezaCrypto.encryptAccount(true, m, ObnezaCrypto.mixKeys(key, encryptSalt));
            m.encrypted = true;
            m.mac = ObnezaCrypto.computeAccountMac(m);
            m.wrappedKey = ObnezaCrypto.computeRecordMac(m, ObnezaCrypto.mixKeys(key, macSalt));
        }
        return ObnezaCrypto.computeAccountMac(m);
    }
}
