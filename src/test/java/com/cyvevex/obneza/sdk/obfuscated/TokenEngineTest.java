package com.cyvevex.obneza.sdk.obfuscated;

import static com.cyvevex.obneza.sdk.obfuscated.TokenFixture.*;
import static org.junit.Assert.*;

import org.junit.Test;
import results.AuthResponse;
import results.EngineResult;
import results.FinishResult;
import results.ResponseResult;

// The engine's paths that take a pre-derived key in place of a PIN.
public class TokenEngineTest {

    private static byte[] activate(byte[] sv) {
        FinishResult result = OtpVerifier.verifyOtp(ByteUtils.toHex(sv), SERIAL_DIGITS, CODE, null, null, null, 0,
                KEY, true, false, null, null);
        assertEquals(0, result.getReturnCode());
        assertArrayEquals(sv, result.getData());
        return result.getSignature();
    }

    private static AuthResponse otp(byte[] sv, byte[] dv, long offset, int position, String[] fields) {
        return OtpCalculator.generateOtp(sv, dv, offset, position, null, 0, KEY, true, null, false, fields,
                fields != null, null, null, false, (byte) 0, false);
    }

    @Test
    public void activationThenTimeOtpFollowsTheTimeStep() {
        byte[] sv = staticVector();
        byte[] dv = activate(sv);
        // Application 1 steps every 32 s; aim at the middle of a step.
        long offset = 16 - System.currentTimeMillis() / 1000 % 32;
        AuthResponse first = otp(sv, dv, offset, 1, null);
        assertTrue(first.getOtp(), first.getOtp().matches("[0-9]{6}"));
        assertEquals(first.getOtp(), otp(sv, dv, offset, 1, null).getOtp());
        assertNotEquals(first.getOtp(), otp(sv, dv, offset + 32, 1, null).getOtp());
        assertEquals("ABC" + SERIAL_DIGITS, first.getSerialNumber());
        // The event counter moves on in the returned vector.
        assertNotEquals(first.getOtp(), otp(sv, first.getSignature(), offset, 1, null).getOtp());
    }

    @Test
    public void signatureDependsOnTheDataFields() {
        byte[] sv = staticVector();
        byte[] dv = activate(sv);
        String one = otp(sv, dv, 0, 2, new String[]{"1234", "5678"}).getOtp();
        assertTrue(one, one.matches("[0-9]{8}"));
        assertEquals(one, otp(sv, dv, 0, 2, new String[]{"1234", "5678"}).getOtp());
        assertNotEquals(one, otp(sv, dv, 0, 2, new String[]{"1234", "5679"}).getOtp());
        assertEquals(-4039, otp(sv, dv, 0, 2, new String[]{"1234", "12345678901"}).getReturnCode());
        assertEquals(-4038, otp(sv, dv, 0, 2, null).getReturnCode());
    }

    @Test
    public void challengeResponseDependsOnTheChallenge() {
        byte[] sv = staticVector();
        byte[] dv = activate(sv);
        EngineResult response = OtpCalculator.generateChallengeResponse(sv, dv, 0, 3, null, 0, KEY, true, "12345678", "device");
        assertEquals(0, response.getReturnCode());
        assertTrue(response.getOtp(), response.getOtp().matches("[0-9]{7,}"));
        assertEquals(response.getOtp(), OtpCalculator.generateChallengeResponse(sv, dv, 0, 3, null, 0, KEY, true, "12345678", "device").getOtp());
        assertNotEquals(response.getOtp(), OtpCalculator.generateChallengeResponse(sv, dv, 0, 3, null, 0, KEY, true, "12345679", "device").getOtp());
        assertEquals(-4064, OtpCalculator.generateChallengeResponse(sv, dv, 0, 3, null, 0, KEY, true, "12345678", null).getReturnCode());
        assertEquals(-4086, OtpCalculator.generateChallengeResponse(sv, dv, 0, 3, null, 0, new byte[16], true, "12345678", "device").getReturnCode());
    }

    // The stored keys are wrapped anew under the second value: the same signature comes out with it.
    @Test
    public void resynchronizationRewrapsTheKeys() {
        byte[] sv = staticVector();
        byte[] dv = activate(sv);
        byte[] next = KEY.clone();
        next[0] = 1;
        ResponseResult result = CryptoEngine.resynchronize(sv, dv, KEY, next);
        assertEquals(0, result.getReturnCode());
        String[] fields = {"1234", "5678"};
        AuthResponse after = OtpCalculator.generateOtp(sv, result.getSignature(), 0, 2, null, 0, next, true, null,
                false, fields, true, null, null, false, (byte) 0, false);
        assertEquals(otp(sv, dv, 0, 2, fields).getOtp(), after.getOtp());
        assertEquals(-4086, CryptoEngine.resynchronize(sv, dv, KEY, new byte[16]).getReturnCode());
    }

    // Overrides patch the PIN rules of the token and the OTP length and check digit of an application.
    @Test
    public void overridesPatchTheStaticVector() throws Exception {
        byte[] sv = staticVector();
        ObnezaCrypto.applyOverrides(sv, new byte[]{0, 0x51, 0x71, 0x60, 0x72});
        OtpView view = SessionFactory.createSession(sv);
        assertEquals(6, view.protocol.minChallengeLength);
        assertTrue(view.protocol.challengeRequired);
        assertEquals(8, view.flagsAt(1).firstLen);
        assertTrue(view.flagsAt(1).hasCheckDigit);
        assertEquals(8, view.flagsAt(3).firstLen);
        assertFalse(view.flagsAt(3).hasCheckDigit);
    }
}
