package com.cyvevex.obneza.sdk.utils.qrcodescanner;

import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class QRCodeScannerSDKJNIWrapper {
    /**
     * Decodes a QR image.<br>
     * @param frameData A byte array holding the QR image
     * @param width Frame width in pixels
     * @param height Frame height in pixels
     * @return Returns the QR decoded bytes
     */
    public static native byte[] DecodeQRImage(byte[] frameData, int width, int height);

    /**
     * Performs the predecoding of a Cronto image.<br>
     * @param frameData A byte array holding the Cronto image
     * @param width Frame width in pixels
     * @param height Frame height in pixels
     * @return Returns a {@link QRCodeScannerSDKJNIResult}
     */
    public static native QRCodeScannerSDKJNIResult PredecodeCrontoImage(byte[] frameData, int width, int height);

    /**
     * Decodes a Cronto image.<br>
     * @param frameData A byte array holding the Cronto image
     * @param width Frame width in pixels
     * @param height Frame height in pixels
     * @return Returns the Cronto image decoded as a String converted to hexadecimal if the
     * predecoding was successful, null otherwise
     */
    public static String DecodeCrontoImage(byte[] frameData, int width, int height) {
        // Key and IV are all-zero 16-byte arrays, giving AES-128 in CTR mode.
        byte[] key = new byte[16];
        byte[] iv = new byte[16];

        QRCodeScannerSDKJNIResult parsingResult = PredecodeCrontoImage(frameData, width, height);
        // Returns null when predecoding finds no Cronto image.
        if (parsingResult != null) {
            byte[] decrypted = decryptAes(parsingResult.getProcessedCrontoImage(), key, iv);
            byte[] prunedToChallenge = readLengthPrefixed(decrypted, parsingResult.getCodePoints());

            return toHexString(prunedToChallenge);
        } else {
            return null;
        }
    }

    private static byte[] decryptAes(byte[] encryptedMessage, byte[] key, byte[] iv) {
        try {
            SecretKeySpec secretKeySpec = new SecretKeySpec(key, 0, key.length, "AES");
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
            return cipher.doFinal(encryptedMessage);
        } catch (Throwable $ex) {
            throw sneakyThrow($ex);
        }
    }

    // The plaintext starts with the length of the message, followed by the message itself.
    // The length takes ONE byte for code point 25 and TWO bytes for all other code points.
    static byte[] readLengthPrefixed(byte[] input, int codePoint) {
        // Code point 25 uses a one-byte length; all others use two bytes, big-endian.
        int start = 1;
        int length;

        if (codePoint == 25) {
            length = input[0] & 0xFF;
        } else {
            // For example bytes 0x01 0x2C give length 300, starting at index 2.
            length = ((input[0] & 0xFF) << 8) + (input[1] & 0xFF);
            start = 2;
        }

        // A length past the end of the input pads the copy with zeros.
        return Arrays.copyOfRange(input, start, start + length);
    }

    /**
     * @param data to generate hex string for
     * @return the hexstring
     */
    static String toHexString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            // Every byte becomes two uppercase hex digits; for example 0x0A gives "0A".
            String hex = Integer.toHexString(b & 0xFF).toUpperCase(java.util.Locale.ROOT);
            if (hex.length() % 2 == 1) {
                hex = "0" + hex;
            }
            sb.append(hex);
        }
        return sb.toString().toUpperCase(java.util.Locale.ROOT);
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
