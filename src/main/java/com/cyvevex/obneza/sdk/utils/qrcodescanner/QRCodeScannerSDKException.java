package com.cyvevex.obneza.sdk.utils.qrcodescanner;

/**
 * Error of the QR Code Scanner SDK; it carries one of {@link QRCodeScannerSDKErrorCodes} and
 * travels back to the caller in the {@link QRCodeScannerSDKConstants#OUTPUT_EXCEPTION} extra.
 */
public class QRCodeScannerSDKException extends Exception {

    private final int errorCode;

    public QRCodeScannerSDKException(int errorCode) {
        this(errorCode, null);
    }

    public QRCodeScannerSDKException(int errorCode, Throwable cause) {
        super("ErrorCode=" + errorCode, cause);
        this.errorCode = errorCode;
    }

    /**
     * @return One of {@link QRCodeScannerSDKErrorCodes}
     */
    public int getErrorCode() {
        return errorCode;
    }
}
