package com.cyvevex.obneza.sdk.utils.qrcodescanner;

import android.graphics.Bitmap;

import androidx.camera.core.ImageProxy;

import com.dorsadex.obneza.sdk.utils.imagescanner.ImageScanner;

/**
 * This class provides some image decoding methods.<br>
 * Available public classes
 * <ul>
 *     <li>{@link QRCodeScannerSDKDecodingResultData} [class]</li>
 * </ul>
 * Available public methods
 * <ul>
 *     <li>{@link #decodeBitmap(Bitmap, int)} [throws {@link QRCodeScannerSDKException}]</li>
 *     <li>{@link #decodeImage(androidx.camera.core.ImageProxy, int)} [throws {@link QRCodeScannerSDKException}]</li>
 * </ul>
 */
@SuppressWarnings("WeakerAccess")
public class QRCodeScannerSDK {

    public static class QRCodeScannerSDKDecodingResultData {
        private final String scannedImageData;
        private final int scannedImageFormat;

        private QRCodeScannerSDKDecodingResultData(String scannedImageData, int scannedImageFormat) {
            this.scannedImageData = scannedImageData;
            this.scannedImageFormat = scannedImageFormat;
        }

        /**
         * Returns the scanned image data.
         * @return A String containing the scanned image data, or null if no code was found.<br>
         */
        @SuppressWarnings({"unused", "RedundantSuppression"})
        public String getScannedImageData() {
            return scannedImageData;
        }

        /**
         * Returns the scanned image format.
         * @return An int containing the scanned image format, either
         * {@link QRCodeScannerSDKConstants#QR_CODE}, {@link QRCodeScannerSDKConstants#CRONTO_CODE}
         * or -1 if no code was found.<br>
         */
        @SuppressWarnings({"unused", "RedundantSuppression"})
        public int getScannedImageFormat() {
            return scannedImageFormat;
        }

    }

    /**
     * Any format other than QR or CRONTO, including UNKNOWN, maps to -1.
     */
    private static int codeTypeValue(ImageScanner.CodeType format) {
        int retValue = -1;
        switch (format) {
            case QR:
                retValue = QRCodeScannerSDKConstants.QR_CODE;
                break;
            case CRONTO:
                retValue = QRCodeScannerSDKConstants.CRONTO_CODE;
                break;
        }
        return retValue;
    }

    /**
     * Decodes the {@link ImageProxy} to find the first occurrence of codes specified in
     * parameters.
     * @param image Must not be null
     * @param codeTypeFlags Sum of code types to search for. {@link QRCodeScannerSDKConstants#QR_CODE} and
     *                      {@link QRCodeScannerSDKConstants#CRONTO_CODE} are supported.
     *                      Invalid parameter error is handled if value is lower than 1 or greater
     *                      than 3
     * @return QRCodeScannerSDKDecodingResultData object; its data is null if no code was found.
     * @throws QRCodeScannerSDKException in case of error
     */
    @SuppressWarnings({"unused", "RedundantSuppression"})
    public static QRCodeScannerSDKDecodingResultData decodeImage(ImageProxy image, int codeTypeFlags) throws QRCodeScannerSDKException {
        try {
            // Flags are a bit sum: 1 is QR, 2 is Cronto, 3 is both; anything outside 1..3 is
            // rejected before the image is checked.
            if (codeTypeFlags < 1 || codeTypeFlags > 3) {
                throw new QRCodeScannerSDKException(QRCodeScannerSDKErrorCodes.INVALID_CODE_TYPE);
            }
            if (image == null) {
                throw new QRCodeScannerSDKException(QRCodeScannerSDKErrorCodes.INVALID_IMAGE);
            }

            // Starts as an empty UNKNOWN result, so if no scanner finds anything the caller gets
            // null data and format -1.
            ImageScanner.ScanResult result = new ImageScanner.ScanResult(ImageScanner.CodeType.UNKNOWN, null);

            // Cronto is tried first; with flags 3, QR is scanned only when Cronto found nothing.
            if ((codeTypeFlags & QRCodeScannerSDKConstants.CRONTO_CODE) == QRCodeScannerSDKConstants.CRONTO_CODE) {
                ImageScanner s = ImageScanner.create(ImageScanner.CodeType.CRONTO);
                result = s.scan(image);
            }

            if (result.getData() == null && (codeTypeFlags & QRCodeScannerSDKConstants.QR_CODE) == QRCodeScannerSDKConstants.QR_CODE) {
                ImageScanner s = ImageScanner.create(ImageScanner.CodeType.QR);
                result = s.scan(image);
            }

            return new QRCodeScannerSDKDecodingResultData(result.getData(), codeTypeValue(result.getFormat()));

        } catch (QRCodeScannerSDKException e) {
            // Keeps the specific error code instead of wrapping it as INVALID_IMAGE below.
            throw e; // Rethrow it straight away
        } catch (UnsatisfiedLinkError e) {
            // A native library that cannot be linked is reported as an unsupported device
            // architecture.
            throw new QRCodeScannerSDKException(QRCodeScannerSDKErrorCodes.DEVICE_ARCHITECTURE_UNSUPPORTED, e);
        } catch (Exception e) {
            throw new QRCodeScannerSDKException(QRCodeScannerSDKErrorCodes.INVALID_IMAGE, e);
        }
    }

    /**
     * Decodes the {@link Bitmap} to find the first occurrence of codes specified in
     * parameters.
     * @param image Must not be null
     * @param codeTypeFlags Sum of code types to search for. {@link QRCodeScannerSDKConstants#QR_CODE} and
     *                      {@link QRCodeScannerSDKConstants#CRONTO_CODE} are supported.
     *                      Invalid parameter error is handled if value is lower than 1 or greater
     *                      than 3
     * @return QRCodeScannerSDKDecodingResultData object; its data is null if no code was found.
     * @throws QRCodeScannerSDKException in case of error
     */
    @SuppressWarnings({"unused", "RedundantSuppression"})
    public static QRCodeScannerSDKDecodingResultData decodeBitmap(Bitmap image, int codeTypeFlags) throws QRCodeScannerSDKException {
        try {
            if (codeTypeFlags < 1 || codeTypeFlags > 3) {
                throw new QRCodeScannerSDKException(QRCodeScannerSDKErrorCodes.INVALID_CODE_TYPE);
            }
            if (image == null) {
                throw new QRCodeScannerSDKException(QRCodeScannerSDKErrorCodes.INVALID_IMAGE);
            }

            // Same order as decodeImage: Cronto first, then QR only if nothing was found.
            ImageScanner.ScanResult result = new ImageScanner.ScanResult(ImageScanner.CodeType.UNKNOWN, null);

            if ((codeTypeFlags & QRCodeScannerSDKConstants.CRONTO_CODE) == QRCodeScannerSDKConstants.CRONTO_CODE) {
                ImageScanner s = ImageScanner.create(ImageScanner.CodeType.CRONTO);
                result = s.scan(image);
            }

            if (result.getData() == null && (codeTypeFlags & QRCodeScannerSDKConstants.QR_CODE) == QRCodeScannerSDKConstants.QR_CODE) {
                ImageScanner s = ImageScanner.create(ImageScanner.CodeType.QR);
                result = s.scan(image);
            }

            return new QRCodeScannerSDKDecodingResultData(result.getData(), codeTypeValue(result.getFormat()));

        } catch (QRCodeScannerSDKException e) {
            throw e; // Rethrow it straight away
        } catch (Exception | UnsatisfiedLinkError e) {
            throw new QRCodeScannerSDKException(QRCodeScannerSDKErrorCodes.INVALID_IMAGE, e);
        }
    }
}
