/*
 * Exposes the token SDK as a set of static calls, each returning the result object of one back-end
 * call in RecordParser, SessionCrypto, CryptoEngine, OtpVerifier, OtpCalculator, EmptyUtility or
 * StringUtils. Most operations come in pairs. A CharSequence overload turns the PIN or other text
 * into bytes with EmptyHelper.toBytes, hands them with the character count to the byte-array
 * overload, then passes the temporary bytes to ByteUtils.wipe before returning. The byte-array
 * overloads add the fixed trailing arguments, such as nulls, false flags and mode 0, that each
 * back-end call takes. Three command methods translate the utility layer's -42xx return codes into
 * this API's -40xx codes. No state is kept between calls.
 */
package obneza;

import com.cyvevex.obneza.sdk.obfuscated.OtpVerifier;
import com.cyvevex.obneza.sdk.obfuscated.EmptyHelper;
import com.cyvevex.obneza.sdk.obfuscated.EmptyUtility;
import com.cyvevex.obneza.sdk.obfuscated.OtpCalculator;
import com.cyvevex.obneza.sdk.obfuscated.CryptoEngine;
import com.cyvevex.obneza.sdk.obfuscated.SessionCrypto;
import com.cyvevex.obneza.sdk.obfuscated.RecordParser;
import com.cyvevex.obneza.sdk.obfuscated.ByteUtils;
import com.cyvevex.obneza.sdk.utils.utilities.UtilitiesSDKCryptoResponse;

import requests.AccountRequest;

import results.AuthResponse;
import results.ChallengeResult;
import results.CryptoResponse;
import results.EngineResult;
import results.FinishResult;
import results.InitResponse;
import results.ResponseResult;
import results.KeyRequestResult;
import results.ProcessResult;
import results.ServerResponse;

import response.DigipassResponse;

import crypto.StringUtils;

/**
 * Abstract with only static members, so it is used without creating instances.
 */
public abstract class ObnezaApi {

    /**
     * Passes the credential and user data unchanged to EmptyUtility.decodeProfile and returns its
     * response object as is.
     */
    public static DigipassResponse createSessionKeys(byte[] credential, byte[] userData) {
        return EmptyUtility.decodeProfile(credential, userData);
    }

    /**
     * Public entry to mapStatusCode; the result carries the translated code plus the utility
     * layer's output data.
     */
    public static CryptoResponse executeCommand(byte commandCode, byte[] arg1) {
        return mapStatusCode(commandCode, arg1);
    }

    /**
     * pinLength is pin.length(), the character count, not the length of the converted array. A
     * null pin is passed on as null bytes with length 0.
     */
    public static FinishResult generateResponseWithPin(byte[] keyMaterial, byte[] challenge, AccountRequest request, CharSequence pin, String appIdentifier) {
        byte[] pinBytes = pin != null ? EmptyHelper.toBytes(pin) : null;
        int pinLength = pin != null ? pin.length() : 0;
        FinishResult result = generateResponseRaw(keyMaterial, challenge, request, pinBytes, pinLength, appIdentifier);
        // Reached only after generateResponseRaw has returned, because the back end reads pinBytes
        // during that call.
        ByteUtils.wipe(pinBytes);
        return result;
    }

    /**
     * Fixes the sixth and seventh arguments of SessionCrypto.finishTransaction to null and false.
     * Unlike the text overload, this one never wipes pinBytes, so a caller that already holds PIN
     * bytes keeps ownership of the array and must clear it itself.
     */
    public static FinishResult generateResponseRaw(byte[] keyMaterial, byte[] challenge, AccountRequest request, byte[] pinBytes, int pinLength, String appIdentifier) {
        return SessionCrypto.finishTransaction(keyMaterial, challenge, request, pinBytes, pinLength, null, false, appIdentifier);
    }

    /**
     * Forwards to SessionCrypto.processChallenge with the same arguments in the same order.
     */
    public static ProcessResult createChallenge(AccountRequest request, String deviceId, String serverInfo, byte protocolVersion, long timestamp) {
        return SessionCrypto.processChallenge(request, deviceId, serverInfo, protocolVersion, timestamp);
    }

    /**
     * Parses the text form of a key record through RecordParser.loadKeyRecord.
     */
    public static InitResponse loadProfile(String tokenInfo) {
        return RecordParser.loadKeyRecord(tokenInfo);
    }

    /**
     * Adds no fixed arguments before calling CryptoEngine.authenticate, and leaves pinBytes for
     * the caller to clear.
     */
    public static ChallengeResult generateResponseFromBytes(byte[] keyMaterial, byte[] record, byte[] pinBytes, int pinLength, String appId) {
        return CryptoEngine.authenticate(keyMaterial, record, pinBytes, pinLength, appId);
    }

    /**
     * Text-PIN form of generateResponseFromBytes: it converts, forwards with the character count,
     * then wipes the temporary bytes.
     */
    public static ChallengeResult generateResponseFromChars(byte[] keyMaterial, byte[] record, CharSequence pin, String appId) {
        byte[] pinBytes = pin != null ? EmptyHelper.toBytes(pin) : null;
        int pinLength = pin != null ? pin.length() : 0;
        ChallengeResult result = generateResponseFromBytes(keyMaterial, record, pinBytes, pinLength, appId);
        ByteUtils.wipe(pinBytes);
        return result;
    }

    // Maps the utility layer's status codes to this API's codes.
    private static CryptoResponse mapStatusCode(byte commandCode, byte[] arg1) {
        // StringUtils.hash gets the command code and argument. Its output data is passed through
        // untouched, whatever return code comes back.
        UtilitiesSDKCryptoResponse response = StringUtils.hash(commandCode, arg1);
        int code;
        // Only 0, -4205 and -4201 are recognised here: -4205 becomes -4055 and -4201 becomes
        // -4051. Any other code falls to -4999, so -4203 gives -4999 here even though
        // verifyCommand maps it to -4053.
        switch (response.getReturnCode()) {
            case 0:
                code = 0;
                break;
            case -4205:
                code = -4055;
                break;
            case -4201:
                code = -4051;
                break;
            default:
                code = -4999;
                break;
        }
        return new CryptoResponse(code, response.getOutputData());
    }

    /**
     * Only the PIN is converted and wiped; the challenge stays a CharSequence all the way to
     * OtpVerifier.
     */
    public static FinishResult generateChallengeResponse(String deviceId, String userId, String serverInfo, String label, CharSequence challenge, CharSequence pin, String appId, byte[] storedData) {
        byte[] pinBytes = pin != null ? EmptyHelper.toBytes(pin) : null;
        int pinLength = pin != null ? pin.length() : 0;
        FinishResult result = generateChallengeResponseRaw(deviceId, userId, serverInfo, label, challenge, pinBytes, pinLength, appId, storedData);
        ByteUtils.wipe(pinBytes);
        return result;
    }

    /**
     * Calls OtpVerifier.verifyOtp with the eighth argument null and the next two flags false;
     * storedData goes last, after appId.
     */
    public static FinishResult generateChallengeResponseRaw(String deviceId, String userId, String serverInfo, String label, CharSequence challenge, byte[] pinBytes, int pinLength, String appId, byte[] storedData) {
        return OtpVerifier.verifyOtp(deviceId, userId, serverInfo, label, challenge, pinBytes, pinLength, null, false, false, appId, storedData);
    }

    /**
     * Text-PIN form of generateSignatureRaw. The context bytes are passed through without being
     * wiped.
     */
    public static FinishResult generateSignature(String deviceId, String userId, CharSequence challenge, String serverInfo, CharSequence pin, String appId, byte[] context) {
        byte[] pinBytes = pin != null ? EmptyHelper.toBytes(pin) : null;
        int pinLength = pin != null ? pin.length() : 0;
        FinishResult result = generateSignatureRaw(deviceId, userId, challenge, serverInfo, pinBytes, pinLength, appId, context);
        ByteUtils.wipe(pinBytes);
        return result;
    }

    /**
     * Uses the same fixed null and two false flags as generateChallengeResponseRaw, but calls
     * verifyOtpFromData, whose order puts challenge before serverInfo.
     */
    public static FinishResult generateSignatureRaw(String deviceId, String userId, CharSequence challenge, String serverInfo, byte[] pinBytes, int pinLength, String appId, byte[] context) {
        return OtpVerifier.verifyOtpFromData(deviceId, userId, challenge, serverInfo, pinBytes, pinLength, null, false, false, appId, context);
    }

    /**
     * Both lengths are passed as given, not taken from the arrays, so the caller must keep each
     * length consistent with its buffer.
     */
    public static ResponseResult generateDualResponse(byte[] keyMaterial, byte[] blob, byte[] inputData, int inputLength, byte[] context, int contextLength, String appId) {
        return CryptoEngine.verifyAndUpdate(keyMaterial, blob, inputData, inputLength, context, contextLength, appId);
    }

    /**
     * Each text input is converted separately, and each length is its character count. A null
     * input gives null bytes and length 0 independently of the other. Both converted arrays go to
     * wipe after the call.
     */
    public static ResponseResult generateDualResponseFromChars(byte[] keyMaterial, byte[] blob, CharSequence inputData, CharSequence context, String appId) {
        byte[] inputBytes = inputData != null ? EmptyHelper.toBytes(inputData) : null;
        int inputLength = inputData != null ? inputData.length() : 0;
        byte[] contextBytes = context != null ? EmptyHelper.toBytes(context) : null;
        ResponseResult result = generateDualResponse(keyMaterial, blob, inputBytes, inputLength, contextBytes, context != null ? context.length() : 0, appId);
        ByteUtils.wipe(inputBytes);
        ByteUtils.wipe(contextBytes);
        return result;
    }

    /**
     * Returns EmptyUtility.convertTimestamp's value unchanged.
     */
    public static long convertTimestamp(long timestamp) {
        return EmptyUtility.convertTimestamp(timestamp);
    }

    public static CryptoResponse verifyCommand(byte commandCode, byte arg1, byte[] arg2, byte[] arg3, byte[] arg4) {
        UtilitiesSDKCryptoResponse response = StringUtils.decrypt(commandCode, arg1, arg2, arg3, arg4);
        int code;
        // Codes -4201 through -4206 each rise by 150 (-4203 becomes -4053), while -4207 becomes
        // -4059. Zero stays 0 and every other code becomes -4999.
        switch (response.getReturnCode()) {
            case 0:
                code = 0;
                break;
            case -4207:
                code = -4059;
                break;
            case -4206:
                code = -4056;
                break;
            case -4205:
                code = -4055;
                break;
            case -4204:
                code = -4054;
                break;
            case -4203:
                code = -4053;
                break;
            case -4202:
                code = -4052;
                break;
            case -4201:
                code = -4051;
                break;
            default:
                code = -4999;
                break;
        }
        return new CryptoResponse(code, response.getOutputData());
    }

    /**
     * Forwards to SessionCrypto.verifyResponse without change.
     */
    public static ServerResponse createSequence(byte[] keyMaterial, byte[] recordData, AccountRequest request, String deviceId) {
        return SessionCrypto.verifyResponse(keyMaterial, recordData, request, deviceId);
    }

    public static CryptoResponse verifyCommandAlt(byte commandCode, byte arg1, byte[] arg2, byte[] arg3, byte[] arg4) {
        UtilitiesSDKCryptoResponse response = StringUtils.encrypt(commandCode, arg1, arg2, arg3, arg4);
        int code;
        // Repeats verifyCommand's table for StringUtils.encrypt. The switches are separate, so a
        // code added to one is not picked up by the other.
        switch (response.getReturnCode()) {
            case 0:
                code = 0;
                break;
            case -4207:
                code = -4059;
                break;
            case -4206:
                code = -4056;
                break;
            case -4205:
                code = -4055;
                break;
            case -4204:
                code = -4054;
                break;
            case -4203:
                code = -4053;
                break;
            case -4202:
                code = -4052;
                break;
            case -4201:
                code = -4051;
                break;
            default:
                code = -4999;
                break;
        }
        return new CryptoResponse(code, response.getOutputData());
    }

    /**
     * Text-PIN form of generateTimeOtpRaw: convert, forward, then wipe.
     */
    public static EngineResult generateTimeOtp(byte[] keyMaterial, byte[] blob, CharSequence pin, long timestamp, int digits, String hint, String appId) {
        byte[] pinBytes = pin != null ? EmptyHelper.toBytes(pin) : null;
        int pinLength = pin != null ? pin.length() : 0;
        EngineResult result = generateTimeOtpRaw(keyMaterial, blob, pinBytes, pinLength, timestamp, digits, hint, appId);
        ByteUtils.wipe(pinBytes);
        return result;
    }

    public static EngineResult generateTimeOtpRaw(byte[] keyMaterial, byte[] blob, byte[] pinBytes, int pinLength, long timestamp, int digits, String hint, String appId) {
        // OtpCalculator.generateChallengeResponse takes timestamp and digits before the PIN, and
        // appId before hint, unlike this method's parameter order. The extra slot after pinLength
        // is null and false.
        return OtpCalculator.generateChallengeResponse(keyMaterial, blob, timestamp, digits, pinBytes, pinLength, null, false, appId, hint);
    }

    public static AuthResponse generateTimeSignature(byte[] keyMaterial, byte[] blob, CharSequence pin, long timestamp, int digits, String hint) {
        byte[] pinBytes = pin != null ? EmptyHelper.toBytes(pin) : null;
        int pinLength = pin != null ? pin.length() : 0;
        AuthResponse result = generateTimeSignatureRaw(keyMaterial, blob, pinBytes, pinLength, timestamp, digits, hint);
        ByteUtils.wipe(pinBytes);
        return result;
    }

    public static AuthResponse generateTimeSignatureRaw(byte[] keyMaterial, byte[] blob, byte[] pinBytes, int pinLength, long timestamp, int digits, String hint) {
        // Every optional argument of generateOtp is left null or false, with mode 0 and a final
        // false. The event and list variants below change only those positions.
        return OtpCalculator.generateOtp(keyMaterial, blob, timestamp, digits, pinBytes, pinLength, null, false, null, false, null, false, hint, null, false, (byte) 0, false);
    }

    /**
     * Text-PIN form of generateEventSignatureRaw; mode passes through untouched.
     */
    public static AuthResponse generateEventSignature(byte[] keyMaterial, byte[] blob, CharSequence pin, long timestamp, int digits, String hint, byte mode) {
        byte[] pinBytes = pin != null ? EmptyHelper.toBytes(pin) : null;
        int pinLength = pin != null ? pin.length() : 0;
        AuthResponse result = generateEventSignatureRaw(keyMaterial, blob, pinBytes, pinLength, timestamp, digits, hint, mode);
        ByteUtils.wipe(pinBytes);
        return result;
    }

    public static AuthResponse generateEventSignatureRaw(byte[] keyMaterial, byte[] blob, byte[] pinBytes, int pinLength, long timestamp, int digits, String hint, byte mode) {
        // Same generateOtp call as generateTimeSignatureRaw, except that the caller's mode and a
        // final true are passed.
        return OtpCalculator.generateOtp(keyMaterial, blob, timestamp, digits, pinBytes, pinLength, null, false, null, false, null, false, hint, null, false, mode, true);
    }

    public static KeyRequestResult createTokenInfo(byte[] keyMaterial, byte[] recordData, String deviceId, byte protocolVersion, String serverInfo) {
        // Forwards to SessionCrypto.createKeyRequest unchanged.
        return SessionCrypto.createKeyRequest(keyMaterial, recordData, deviceId, protocolVersion, serverInfo);
    }

    /**
     * Forwards to generateListResponseRaw. The items array is passed on without conversion or
     * wiping.
     */
    public static AuthResponse generateListSignature(byte[] keyMaterial, byte[] blob, String[] items, CharSequence pin, long timestamp, int digits, String hint) {
        byte[] pinBytes = pin != null ? EmptyHelper.toBytes(pin) : null;
        int pinLength = pin != null ? pin.length() : 0;
        AuthResponse result = generateListResponseRaw(keyMaterial, blob, items, pinBytes, pinLength, timestamp, digits, hint);
        ByteUtils.wipe(pinBytes);
        return result;
    }

    /**
     * Text-PIN form of generateCounterResponseRaw: convert, forward, then wipe.
     */
    public static AuthResponse generateCounterResponse(byte[] keyMaterial, byte[] blob, AccountRequest request, CharSequence pin, long timestamp, int digits, String hint) {
        byte[] pinBytes = pin != null ? EmptyHelper.toBytes(pin) : null;
        int pinLength = pin != null ? pin.length() : 0;
        AuthResponse result = generateCounterResponseRaw(keyMaterial, blob, request, pinBytes, pinLength, timestamp, digits, hint);
        ByteUtils.wipe(pinBytes);
        return result;
    }

    public static AuthResponse generateCounterResponseRaw(byte[] keyMaterial, byte[] blob, AccountRequest request, byte[] pinBytes, int pinLength, long timestamp, int digits, String hint) {
        // Calls SessionCrypto.startTransaction with the slot after pinLength set to null and
        // false, and with mode 0 and a final false.
        return SessionCrypto.startTransaction(keyMaterial, blob, request, pinBytes, pinLength, null, false, timestamp, digits, hint, (byte) 0, false);
    }

    /**
     * Text-PIN form of generateCounterSignatureRaw; mode passes through untouched.
     */
    public static AuthResponse generateCounterSignature(byte[] keyMaterial, byte[] blob, AccountRequest request, CharSequence pin, long timestamp, int digits, String hint, byte mode) {
        byte[] pinBytes = pin != null ? EmptyHelper.toBytes(pin) : null;
        int pinLength = pin != null ? pin.length() : 0;
        AuthResponse result = generateCounterSignatureRaw(keyMaterial, blob, request, pinBytes, pinLength, timestamp, digits, hint, mode);
        ByteUtils.wipe(pinBytes);
        return result;
    }

    public static AuthResponse generateCounterSignatureRaw(byte[] keyMaterial, byte[] blob, AccountRequest request, byte[] pinBytes, int pinLength, long timestamp, int digits, String hint, byte mode) {
        // Same call as generateCounterResponseRaw, except that the caller's mode and a final true
        // are passed.
        return SessionCrypto.startTransaction(keyMaterial, blob, request, pinBytes, pinLength, null, false, timestamp, digits, hint, mode, true);
    }

    public static AuthResponse generateListResponseRaw(byte[] keyMaterial, byte[] blob, String[] items, byte[] pinBytes, int pinLength, long timestamp, int digits, String hint) {
        // Puts items in the eleventh position with its flag true. Otherwise it matches
        // generateTimeSignatureRaw, including mode 0 and a final false.
        return OtpCalculator.generateOtp(keyMaterial, blob, timestamp, digits, pinBytes, pinLength, null, false, null, false, items, true, hint, null, false, (byte) 0, false);
    }

    /**
     * Text-PIN form of generateListEventSignatureRaw: convert, forward, then wipe.
     */
    public static AuthResponse generateListEventSignature(byte[] keyMaterial, byte[] blob, String[] items, CharSequence pin, long timestamp, int digits, String hint, byte mode) {
        byte[] pinBytes = pin != null ? EmptyHelper.toBytes(pin) : null;
        int pinLength = pin != null ? pin.length() : 0;
        AuthResponse result = generateListEventSignatureRaw(keyMaterial, blob, items, pinBytes, pinLength, timestamp, digits, hint, mode);
        ByteUtils.wipe(pinBytes);
        return result;
    }

    public static AuthResponse generateListEventSignatureRaw(byte[] keyMaterial, byte[] blob, String[] items, byte[] pinBytes, int pinLength, long timestamp, int digits, String hint, byte mode) {
        // Combines the list and event forms: items with true, plus the caller's mode with a final
        // true.
        return OtpCalculator.generateOtp(keyMaterial, blob, timestamp, digits, pinBytes, pinLength, null, false, null, false, items, true, hint, null, false, mode, true);
    }
}
