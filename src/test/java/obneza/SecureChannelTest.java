package obneza;

import static com.cyvevex.obneza.sdk.obfuscated.TokenFixture.*;
import static org.junit.Assert.*;

import bank.SecureChannel;
import com.cyvevex.obneza.sdk.obfuscated.ByteUtils;
import com.cyvevex.obneza.sdk.obfuscated.KeyConstants;
import com.cyvevex.obneza.sdk.obfuscated.ObnezaCrypto;
import com.cyvevex.obneza.sdk.obfuscated.OtpView;
import com.cyvevex.obneza.sdk.obfuscated.SessionFactory;
import org.junit.Test;
import requests.AccountRequest;
import results.AuthResponse;
import results.FinishResult;
import results.ProcessResult;

// Secure-channel messages as the stand-in server builds them, read through ObnezaApi as the app
// calls it, with the PIN 1593 set at the activation.
public class SecureChannelTest {
    public static final String DEVICE_KEY = "device";
    public static final String PIN = "1593";
    public static final String SERIAL = "ABC" + SERIAL_DIGITS;
    public static final byte[] DERIVATION = "derivation key 1".getBytes();
    public static final byte[] OTP_KEY = "one-time pw key ".getBytes();
    public static final byte[] TOKEN_KEY = "the token's key ".getBytes();
    private static final String BODY = ByteUtils.toHex("1;pay;100.00".getBytes());

    private static AccountRequest load(String message) {
        return ObnezaApi.loadProfile(message).getAccountRequest();
    }

    // The app's configured static vector is given beside the one the message carries.
    private static ProcessResult firstStep(byte[] sv, byte[] configured) throws Exception {
        return ObnezaApi.createChallenge(load(SecureChannel.activation(sv, SERIAL, DERIVATION)), ByteUtils.toHex(configured), DEVICE_KEY, (byte) 0, 0);
    }

    // The static and dynamic vectors of a token through both activation steps, its PIN set in the second.
    public static byte[][] activated() throws Exception {
        return activated(channelToken(), DEVICE_KEY);
    }

    public static byte[][] activated(OtpView token, String deviceKey) throws Exception {
        byte[] sv = SessionFactory.toStaticVector(token);
        ProcessResult first = ObnezaApi.createChallenge(load(SecureChannel.activation(sv, SERIAL, DERIVATION)), ByteUtils.toHex(sv), deviceKey, (byte) 0, 0);
        String second = SecureChannel.activation(sv, SERIAL, DERIVATION, OTP_KEY, TOKEN_KEY);
        FinishResult result = ObnezaApi.generateResponseWithPin(first.getData(), first.getSignature(), load(second), PIN, deviceKey);
        assertEquals(0, result.getReturnCode());
        return new byte[][]{sv, result.getSignature()};
    }

    @Test
    public void twoActivationStepsEnableTheToken() throws Exception {
        byte[] sv = SessionFactory.toStaticVector(channelToken());
        ProcessResult first = firstStep(sv, sv);
        assertEquals(0, first.getReturnCode());
        assertEquals(4, first.getStatus());
        assertTrue(first.getOtp(), first.getOtp().matches("[0-9]{9,}"));
        OtpView other = channelToken();
        other.protocol.keyData[15] = 0;
        assertEquals(-4073, firstStep(sv, SessionFactory.toStaticVector(other)).getReturnCode());
        String second = SecureChannel.activation(sv, SERIAL, DERIVATION, OTP_KEY, TOKEN_KEY);
        FinishResult result = ObnezaApi.generateResponseWithPin(first.getData(), first.getSignature(), load(second), PIN, DEVICE_KEY);
        assertEquals(0, result.getReturnCode());
        OtpView token = SessionFactory.createSession(sv, result.getSignature());
        assertTrue(token.state.tokenEnabled);
        assertEquals(1, token.state.stage);
    }

    @Test
    public void messageOpensToItsBody() throws Exception {
        byte[][] token = activated();
        String message = SecureChannel.message(SERIAL, 3, BODY, TOKEN_KEY);
        assertEquals(BODY, ObnezaApi.createSequence(token[0], token[1], load(message), DEVICE_KEY).getValue());
        char last = message.charAt(message.length() - 1);
        String forged = message.substring(0, message.length() - 1) + (last == '0' ? '1' : '0');
        assertEquals(-4071, ObnezaApi.createSequence(token[0], token[1], load(forged), DEVICE_KEY).getReturnCode());
        // After the first step only: the token is not enabled yet.
        ProcessResult first = firstStep(token[0], token[0]);
        assertEquals(-4079, ObnezaApi.createSequence(first.getData(), first.getSignature(), load(message), DEVICE_KEY).getReturnCode());
        assertEquals(-4076, ObnezaApi.createSequence(token[0], token[1], load(SecureChannel.message("ABC7654321", 3, BODY, TOKEN_KEY)), DEVICE_KEY).getReturnCode());
    }

    private static AuthResponse sign(byte[][] token, String message) {
        return ObnezaApi.generateCounterResponse(token[0], token[1], load(message), PIN, 0, 4, DEVICE_KEY);
    }

    @Test
    public void signatureDependsOnTheMessage() throws Exception {
        byte[][] token = activated();
        String message = SecureChannel.message(SERIAL, 3, BODY, TOKEN_KEY);
        AuthResponse one = sign(token, message);
        assertEquals(0, one.getReturnCode());
        assertTrue(one.getOtp(), one.getOtp().matches("[0-9]{8}"));
        assertEquals(one.getOtp(), sign(token, message).getOtp());
        assertNotEquals(one.getOtp(), sign(token, SecureChannel.message(SERIAL, 3, BODY, TOKEN_KEY)).getOtp());
        assertEquals(-4070, sign(token, SecureChannel.activation(token[0], SERIAL, DERIVATION)).getReturnCode());
    }

    @Test
    public void keyRequestRoundTrips() throws Exception {
        byte[][] token = activated();
        AccountRequest request = ObnezaApi.createTokenInfo(token[0], token[1], "0123ABCD", (byte) 1, DEVICE_KEY).getAccount();
        AccountRequest back = load(request.mac);
        assertEquals(36, back.messageType);
        assertEquals(SERIAL, back.serialNumber);
        assertEquals(request.nonce, back.nonce);
        assertTrue(back.encrypted);
        ObnezaCrypto.verifyRecordMac(back, ObnezaCrypto.mixKeys(TOKEN_KEY, KeyConstants.keySaltF));
        assertEquals("0123ABCD", ObnezaCrypto.encryptAccount(false, back, ObnezaCrypto.mixKeys(TOKEN_KEY, KeyConstants.keySaltE)));
        assertEquals("0123ABCD", load(ObnezaApi.createTokenInfo(token[0], token[1], "0123ABCD", (byte) 0, DEVICE_KEY).getAccount().mac).body);
        assertEquals(-4084, ObnezaApi.createTokenInfo(token[0], token[1], "ASNFq80=", (byte) 1, DEVICE_KEY).getReturnCode());
    }

    @Test
    public void platformKeyDerivesAnotherKeyThanTheAssembledOne() throws Exception {
        OtpView token = channelToken();
        token.protocol.usePlatformKey = true;
        byte[] sv = SessionFactory.toStaticVector(token);
        assertEquals(-4074, firstStep(sv, sv).getReturnCode());
    }

    @Test
    public void malformedMessagesGiveTheParsersCodes() throws Exception {
        assertEquals(-4067, ObnezaApi.loadProfile(null).getReturnCode());
        assertEquals(-4068, ObnezaApi.loadProfile("ASNFq80=").getReturnCode());
        String message = SecureChannel.message(SERIAL, 3, BODY, null);
        assertEquals(-4069, ObnezaApi.loadProfile(message.substring(2)).getReturnCode());
    }
}
