// Stands in for the native library libQRCronto (not served; built for Android only): a Robolectric
// shadow answering QRCodeScannerSDKJNIWrapper's two native entry points. QR is decoded with
// com.google.zxing:core; no open Cronto decoder exists, so Cronto predecoding says so and finds none.
// Registered in src/test/resources/robolectric.properties, where the classes that call
// System.loadLibrary("QRCronto") are instrumented (Robolectric turns that call into a no-op).
package com.cyvevex.obneza.sdk.utils.qrcodescanner;

import android.util.Log;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;

@Implements(QRCodeScannerSDKJNIWrapper.class)
public class ShadowQRCodeScannerSDKJNIWrapper {

    /** Reads the first width*height bytes as one luma byte per pixel; null when no QR code is found. */
    @Implementation
    protected static byte[] DecodeQRImage(byte[] frameData, int width, int height) {
        try {
            PlanarYUVLuminanceSource luma = new PlanarYUVLuminanceSource(frameData, width, height, 0, 0, width, height, false);
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(luma))).getText().getBytes(StandardCharsets.UTF_8);
        } catch (ReaderException e) {
            return null;
        }
    }

    @Implementation
    protected static QRCodeScannerSDKJNIResult PredecodeCrontoImage(byte[] frameData, int width, int height) {
        Log.w("QRCronto", "no Cronto decoder exists in this stand-in: Cronto codes are not recognised");
        return null;
    }
}
