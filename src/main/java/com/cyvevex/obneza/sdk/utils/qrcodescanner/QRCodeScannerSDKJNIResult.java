package com.cyvevex.obneza.sdk.utils.qrcodescanner;

/**
 * What the native predecoding of a Cronto image gives: the still encrypted payload and its number
 * of code points.
 */
public class QRCodeScannerSDKJNIResult {

    private final byte[] processedCrontoImage;
    private final int codePoints;

    public QRCodeScannerSDKJNIResult(byte[] processedCrontoImage, int codePoints) {
        this.processedCrontoImage = processedCrontoImage;
        this.codePoints = codePoints;
    }

    public byte[] getProcessedCrontoImage() {
        return processedCrontoImage;
    }

    public int getCodePoints() {
        return codePoints;
    }
}
