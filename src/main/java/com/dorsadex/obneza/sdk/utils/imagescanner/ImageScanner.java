package com.dorsadex.obneza.sdk.utils.imagescanner;

import android.graphics.Bitmap;

import androidx.camera.core.ImageProxy;

import app.imagescan.CompositeImageScanner;
import app.imagescan.CrontoImageScanner;
import app.imagescan.RgbFallbackScanner;

import protocol.ProtocolInfo;

import runtime.RuntimeFlags;

public interface ImageScanner {

    public static final class ImageScannerSDKDecodingResultData {
        private final CodeType scannedImageFormat;
        private final String scannedImageData;
        public ImageScannerSDKDecodingResultData(CodeType scannedImageFormat, String scannedImageData) {

            // Format must be non-null because hashCode calls its hashCode directly; the data
            // string may be null and hashes to 0.
            RuntimeFlags.checkNotNullParameter(scannedImageFormat, "scannedImageFormat");
            this.scannedImageFormat = scannedImageFormat;
            this.scannedImageData = scannedImageData;
        }
        public final String getScannedImageData() {
            return scannedImageData;
        }

        public final CodeType getScannedImageFormat() {
            return scannedImageFormat;
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (!(object instanceof ImageScannerSDKDecodingResultData)) {
                return false;
            }
            ImageScannerSDKDecodingResultData sdkDecodingResultData = (ImageScannerSDKDecodingResultData) object;
            if (this.scannedImageFormat != sdkDecodingResultData.scannedImageFormat) {
                return false;
            }
            // Formats are compared by identity, which is enough for enum constants; the data is
            // compared with the null-tolerant helper.
            if (!RuntimeFlags.areEqual(this.scannedImageData, sdkDecodingResultData.scannedImageData)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            int hashCode =this.scannedImageFormat.hashCode() * 31;
            String str =this.scannedImageData;
            return hashCode + (str == null ? 0 : str.hashCode());
        }

        @Override
        public String toString() {
            CodeType codeType =this.scannedImageFormat;
            String str =this.scannedImageData;
            return "ImageScannerSDKDecodingResultData(scannedImageFormat=" +codeType+ ", scannedImageData=" + str + ")";
        }
    }
    public static final class a_2 {
        static final ImageScanner.a_2 a = new ImageScanner.a_2();
        private a_2() {

        }

        public final ImageScanner a(CodeType codeType) {
            RuntimeFlags.checkNotNullParameter(codeType, "codeType");
            // Loads the native library on every call, before choosing a scanner, so every scanner
            // type depends on it.
            System.loadLibrary("QRCronto");
            // QR uses RgbFallbackScanner, CRONTO uses CrontoImageScanner and UNKNOWN uses
            // CompositeImageScanner; the default branch throws and only fires for a constant added
            // to CodeType without a matching case.
            switch (codeType) {
                case QR:
                    return new RgbFallbackScanner();
                case CRONTO:
                    return new CrontoImageScanner();
                case UNKNOWN:
                    return new CompositeImageScanner();
                default:
                    throw new ProtocolInfo();
            }
        }
    }
    enum CodeType {
        QR,
        CRONTO,
        UNKNOWN
    }

    ImageScanner.ImageScannerSDKDecodingResultData b(ImageProxy imageProxy);

    ImageScanner.ImageScannerSDKDecodingResultData c(Bitmap bitmap);


    /**
     * Single shared factory instance; the static a(CodeType) calls through it.
     */
    ImageScanner.a_2 a = a_2.a;
    static ImageScanner a(CodeType codeType) {
        return a.a(codeType);
    }
}
