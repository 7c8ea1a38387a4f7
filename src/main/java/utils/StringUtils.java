package utils;

import android.util.Base64;

import com.cyvevex.obneza.sdk.obfuscated.ByteUtils;

/**
 * The app's string helpers: empty and character-class checks, hex and Base64 text. Where
 * ByteUtils already does the job the helper hands on to it, so hex text is uppercase and checks
 * that ByteUtils makes pass null and empty input.
 */
public abstract class StringUtils {

    public static boolean isEmpty(String s) {
        return ByteUtils.isNullOrEmpty(s);
    }

    public static boolean isNullOrEmpty(String s) {
        return ByteUtils.isNullOrEmpty(s);
    }

    // Null, empty or only whitespace.
    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    // Digits 0-9 only; null and empty pass, as in ByteUtils.
    public static boolean isNumeric(String s) {
        return ByteUtils.isNumeric(s);
    }

    // ASCII letters and digits only; null and empty pass, as in isNumeric.
    public static boolean isAlphanumeric(String s) {
        return s == null || s.matches("[A-Za-z0-9]*");
    }

    public static boolean isHexString(String s) {
        return ByteUtils.isHex(s);
    }

    // An activation code in its standard form is decimal digits, in its extended form hex.
    public static boolean isValidStandardCode(String s) {
        return ByteUtils.isNumeric(s);
    }

    public static boolean isValidExtendedCode(String s) {
        return ByteUtils.isHex(s);
    }

    public static byte[] hexToBytes(String hex) {
        return ByteUtils.fromHex(hex);
    }

    public static byte[] decode(String hex) {
        return ByteUtils.fromHex(hex);
    }

    public static byte[] decodeBytes(String hex) {
        return ByteUtils.fromHex(hex);
    }

    public static String bytesToHex(byte[] bytes) {
        return ByteUtils.toHex(bytes);
    }

    public static String encode(byte[] bytes) {
        return ByteUtils.toHex(bytes);
    }

    public static String encodeHex(byte[] bytes) {
        return ByteUtils.toHex(bytes);
    }

    public static String encodeBase64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
