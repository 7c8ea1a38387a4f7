/*
 * Decodes a QR or Cronto code from a camera frame or a bitmap into a ScanResult holding the
 * detected format and the decoded text. Callers get an implementation from create, which delegates
 * to the shared a_2 instance. That instance loads the native QRCronto library and then picks a
 * scanner class based on the requested CodeType. UNKNOWN yields a composite scanner.
 */
package com.dorsadex.obneza.sdk.utils.imagescanner;

import android.graphics.Bitmap;

import androidx.camera.core.ImageProxy;

import app.imagescan.CompositeImageScanner;
import app.imagescan.CrontoImageScanner;
import app.imagescan.RgbFallbackScanner;

import kotlin.NoWhenBranchMatchedException;

import kotlin.jvm.internal.Intrinsics;

public interface ImageScanner {

    /**
     * Immutable result whose format must be non-null, while its data may be null; equals and
     * hashCode both use the two fields.
     */
    public static final class ScanResult {
        private final CodeType scannedImageFormat;
        private final String scannedImageData;
        public ScanResult(CodeType scannedImageFormat, String scannedImageData) {

            Intrinsics.checkNotNullParameter(scannedImageFormat, "scannedImageFormat");
            this.scannedImageFormat = scannedImageFormat;
            this.scannedImageData = scannedImageData;
        }
        public final String getData() {
            return scannedImageData;
        }

        public final CodeType getFormat() {
            return scannedImageFormat;
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (!(object instanceof ScanResult)) {
                return false;
            }
            ScanResult sdkDecodingResultData = (ScanResult) object;
            if (this.scannedImageFormat != sdkDecodingResultData.scannedImageFormat) {
                return false;
            }
            if (!Intrinsics.areEqual(this.scannedImageData, sdkDecodingResultData.scannedImageData)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // Uses the format hash times 31 plus the data hash, with null data contributing 0.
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
    /**
     * Stateless factory with a private constructor, so the static field a holds its only instance.
     */
    public static final class a_2 {
        static final ImageScanner.a_2 a = new ImageScanner.a_2();
        private a_2() {

        }

        public final ImageScanner a(CodeType codeType) {
            Intrinsics.checkNotNullParameter(codeType, "codeType");
            // Runs on each call before any scanner is built; System.loadLibrary throws
            // UnsatisfiedLinkError if the library cannot be found.
            System.loadLibrary("QRCronto");
            switch (codeType) {
                // QR maps to RgbFallbackScanner, CRONTO to CrontoImageScanner, and UNKNOWN to
                // CompositeImageScanner.
                case QR:
                    return new RgbFallbackScanner();
                case CRONTO:
                    return new CrontoImageScanner();
                case UNKNOWN:
                    return new CompositeImageScanner();
                default:
                    // Reached only if CodeType gains a constant that has no case here.
                    throw new NoWhenBranchMatchedException();
            }
        }
    }
    enum CodeType {
        QR,
        CRONTO,
        UNKNOWN
    }

    /**
     * Decodes a CameraX frame; the Bitmap overload below decodes a still image.
     */
    ImageScanner.ScanResult scan(ImageProxy imageProxy);

    ImageScanner.ScanResult scan(Bitmap bitmap);


    /**
     * Single shared factory instance; the static create(CodeType) calls through it.
     */
    ImageScanner.a_2 a = a_2.a;
    static ImageScanner create(CodeType codeType) {
        return a.a(codeType);
    }
}
