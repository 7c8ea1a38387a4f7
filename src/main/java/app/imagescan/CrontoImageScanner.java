/*
 * Decodes a Cronto code by turning the input into packed 3-byte-per-pixel RGB and passing it, with
 * its dimensions, to the native DecodeCrontoImage call. A null from that call becomes an UNKNOWN
 * result with null data, which is what CompositeImageScanner checks before it falls back.
 */
package app.imagescan;

import android.graphics.Bitmap;
import android.graphics.Rect;

import androidx.camera.core.ImageProxy;

import com.dorsadex.obneza.sdk.utils.imagescanner.ImageScanner;
import com.cyvevex.obneza.sdk.utils.qrcodescanner.QRCodeScannerSDKJNIWrapper;

public final class CrontoImageScanner implements ImageScanner {

    private final ScanResult decodeCronto(byte[] data, int width, int height) {
        String decoded = QRCodeScannerSDKJNIWrapper.DecodeCrontoImage(data, width, height);
        if (decoded == null) {
            return new ScanResult(CodeType.UNKNOWN, null);
        }
        return new ScanResult(CodeType.CRONTO, decoded);
    }

    @Override
    public ScanResult scan(ImageProxy image) {
        ImageConverter imageConverter = ImageConverter.INSTANCE;
        // The rect covers the whole frame, but a YUV frame may come back downscaled, so the size
        // passed on comes from the converted data and not from the image.
        RgbImageData rgbaImage = imageConverter.convertToRgb(image, new Rect(0, 0, image.getWidth(), image.getHeight()));
        return decodeCronto(rgbaImage.getData(), rgbaImage.getWidth(), rgbaImage.getHeight());
    }

    @Override
    public ScanResult scan(Bitmap bitmap) {
        // Bitmaps must be ARGB_8888 and are passed at full size with no downscaling.
        return decodeCronto(PixelConverter.INSTANCE.toRgb(bitmap), bitmap.getWidth(), bitmap.getHeight());
    }
}
