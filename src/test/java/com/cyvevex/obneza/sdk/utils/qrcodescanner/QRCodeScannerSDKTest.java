package com.cyvevex.obneza.sdk.utils.qrcodescanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;

import androidx.camera.core.ImageProxy;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class QRCodeScannerSDKTest {

    static BitMatrix qr(String text, int size) throws Exception {
        return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
    }

    @Test
    public void decodesTheQrCodeOfABitmapWhenAskedForCrontoOrQr() throws Exception {
        BitMatrix code = qr("otp=123456", 200);
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                bitmap.setPixel(x, y, code.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        QRCodeScannerSDK.QRCodeScannerSDKDecodingResultData result = QRCodeScannerSDK.decodeBitmap(bitmap, 3);
        assertEquals("otp=123456", result.getScannedImageData());
        assertEquals(QRCodeScannerSDKConstants.QR_CODE, result.getScannedImageFormat());
    }

    @Test
    public void findsNoCodeInABlankBitmap() throws Exception {
        Bitmap blank = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        QRCodeScannerSDK.QRCodeScannerSDKDecodingResultData result = QRCodeScannerSDK.decodeBitmap(blank, 1);
        assertNull(result.getScannedImageData());
        assertEquals(-1, result.getScannedImageFormat());
    }

    @Test
    public void rejectsAnImageOfAnotherFormatThanYuvOrRgba() {
        ImageProxy jpeg = (ImageProxy) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ImageProxy.class}, (proxy, method, args) -> ImageFormat.JPEG);
        try {
            QRCodeScannerSDK.decodeImage(jpeg, 1);
            fail("JPEG frame accepted");
        } catch (QRCodeScannerSDKException e) {
            assertEquals(QRCodeScannerSDKErrorCodes.INVALID_IMAGE_FORMAT, e.getErrorCode());
        }
    }

    @Test
    public void readsCrontoLengthPrefixesUnsigned() {
        byte[] oneByte = new byte[201];
        oneByte[0] = (byte) 200;
        assertEquals(200, QRCodeScannerSDKJNIWrapper.readLengthPrefixed(oneByte, 25).length);
        byte[] twoBytes = {(byte) 0x80, 0x00};
        assertEquals(0x8000, QRCodeScannerSDKJNIWrapper.readLengthPrefixed(twoBytes, 40).length);
        assertArrayEquals(new byte[] {7}, QRCodeScannerSDKJNIWrapper.readLengthPrefixed(new byte[] {0, 1, 7}, 40));
    }
}
