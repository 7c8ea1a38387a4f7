package obneza;

import static com.cyvevex.obneza.sdk.obfuscated.TokenFixture.*;
import static org.junit.Assert.*;

import com.cyvevex.obneza.sdk.obfuscated.ByteUtils;
import com.cyvevex.obneza.sdk.obfuscated.OtpView;
import com.cyvevex.obneza.sdk.obfuscated.SessionFactory;
import crypto.StringUtils;
import org.junit.Test;
import response.DigipassResponse;
import results.ChallengeResult;
import results.OperationResult;

// The engine as app/activation/ActivationUtils reaches it: static vector (payload), dynamic vector
// (signature), PIN and device key.
public class ObnezaApiTest {
    private static final String DEVICE_KEY = "device";

    // An activated token whose PIN 1593 has been set by a PIN change, with two tries left.
    public static byte[] dynamicVector(byte[] sv) throws Exception {
        OtpView view = SessionFactory.createSession(sv);
        view.state.authStatus = 1;
        view.state.retriesLeft = 2;
        view.state.keyVersion = 7;
        view.state.challengeUpdated = true;
        System.arraycopy(StringUtils.hash((byte) 3, "1593".getBytes()).getOutputData(), 0, view.state.checkValue, 0, 4);
        return SessionFactory.getSession(view);
    }

    @Test
    public void wrongPinCountsDownThenLocks() throws Exception {
        byte[] sv = staticVector();
        byte[] dv = dynamicVector(sv);
        int[] codes = {-4029, -4029, -4030, -4031};
        int[] tries = {1, 0, 0, 0};
        for (int i = 0; i < codes.length; i++) {
            ChallengeResult result = ObnezaApi.generateResponseFromChars(sv, dv, "2468", DEVICE_KEY);
            assertEquals(codes[i], result.getReturnCode());
            assertEquals(tries[i], result.getRemainingTries());
            dv = result.getSignature();
        }
        assertFalse(ObnezaApi.createSessionKeys(sv, dv).isActive());
    }

    @Test
    public void pinChangeWithAWrongCurrentPinCountsDown() throws Exception {
        byte[] sv = staticVector();
        OperationResult result = ObnezaApi.generateDualResponseFromChars(sv, dynamicVector(sv), "2468", "8642", DEVICE_KEY);
        assertEquals(-4029, result.getReturnCode());
        assertEquals(1, ObnezaApi.createSessionKeys(sv, result.getSignature()).getDigits());
    }

    // Activation data in the static vector's format, followed by the serial digits and the code.
    @Test
    public void activationRefusesAWeakPin() {
        String data = ByteUtils.toHex(staticVector());
        assertEquals(-4028, ObnezaApi.generateChallengeResponse(data, SERIAL_DIGITS, CODE, null, null, "1234", DEVICE_KEY, null).getReturnCode());
        assertEquals(-4026, ObnezaApi.generateChallengeResponse(data, SERIAL_DIGITS, CODE, null, null, "159", DEVICE_KEY, null).getReturnCode());
        assertEquals(-4010, ObnezaApi.generateChallengeResponse(data, "12345", CODE, null, null, "1593", DEVICE_KEY, null).getReturnCode());
        // The same data with the serial digits and the code appended to it.
        assertEquals(-4028, ObnezaApi.generateSignature(data + SERIAL_DIGITS + CODE, null, null, null, "1234", DEVICE_KEY, null).getReturnCode());
        assertEquals(-4018, ObnezaApi.generateSignature(data.substring(0, 200), null, null, null, "1234", DEVICE_KEY, null).getReturnCode());
    }

    @Test
    public void engineCodesReachTheResult() throws Exception {
        byte[] sv = staticVector();
        assertEquals(-4032, ObnezaApi.generateTimeOtp(sv, dynamicVector(sv), "1593", 0, 9, DEVICE_KEY, null).getReturnCode());
        assertEquals(-4005, ObnezaApi.generateTimeOtp(sv, new byte[]{0, 7, 0, 0}, "1593", 0, 1, DEVICE_KEY, null).getReturnCode());
        // The crypto facade's "not whole blocks" code.
        assertEquals(-4059, ObnezaApi.verifyCommand((byte) 3, (byte) 2, new byte[16], null, new byte[15]).getReturnCode());
    }

    @Test
    public void profileDescribesTheTokenAndItsApplications() throws Exception {
        byte[] sv = staticVector();
        DigipassResponse profile = ObnezaApi.createSessionKeys(sv, dynamicVector(sv));
        assertEquals(0, profile.getReturnCode());
        assertEquals("ABC0000000", profile.getSerialNumber());
        assertTrue(profile.isRetired());
        assertEquals(4, profile.getWindow());
        assertEquals(3, profile.getBlocks().length);
        assertTrue(profile.getBlocks()[0].isFlagged() && profile.getBlocks()[0].isCounterEnabled());
        assertEquals(2, profile.getBlocks()[1].getCount());
        assertEquals(-4003, ObnezaApi.createSessionKeys(new byte[]{0, 7, 0, 0}, null).getReturnCode());
        assertEquals(100, ObnezaApi.convertTimestamp(System.currentTimeMillis() / 1000 + 100), 1);
    }
}
