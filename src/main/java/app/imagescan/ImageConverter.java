/*
 * Converts a camera frame to packed RGB cropped to a rect, and picks the path by the frame's
 * format. YUV_420_888 goes through YuvToRgbConverter, which may also downscale and changes the
 * given Rect in place. RGBA_8888 is cropped straight from the frame's first plane at full
 * resolution. Any other format raises a QRCodeScannerSDKException.
 */
package app.imagescan;

import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.Image;

import androidx.camera.core.ImageProxy;

import com.cyvevex.obneza.sdk.utils.qrcodescanner.QRCodeScannerSDKErrorCodes;
import com.cyvevex.obneza.sdk.utils.qrcodescanner.QRCodeScannerSDKException;

public final class ImageConverter {
    public static final ImageConverter INSTANCE = new ImageConverter();

    private ImageConverter() {
    }

    public final RgbImageData convertToRgb(ImageProxy image, Rect rect) {
        int format = image.getFormat();
        switch (format) {
            case ImageFormat.YUV_420_888:
                Image plane = image.getImage();
                YuvToRgbConverter yuvToRgbConverter = new YuvToRgbConverter(plane, rect);
                byte[] rgbData = yuvToRgbConverter.getRgbBytes();
                return new RgbImageData(rgbData, yuvToRgbConverter.getWidth(), yuvToRgbConverter.getHeight());
            case PixelFormat.RGBA_8888:
                PixelConverter pixelConverter = PixelConverter.INSTANCE;
                // Source rows are read as width pixels of 4 bytes with no padding, and the fourth
                // byte of each pixel is dropped.
                byte[] croppedRgbData = pixelConverter.cropRgbaToRgb(pixelConverter.readYPlane(image), image.getWidth(), rect);
                return new RgbImageData(croppedRgbData, rect.width(), rect.height());
            default:
                // sneakyThrow never returns; the throw keyword only tells the compiler that this
                // branch ends.
                throw sneakyThrow(new QRCodeScannerSDKException(QRCodeScannerSDKErrorCodes.INVALID_IMAGE_FORMAT));
        }
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so no ClassCastException occurs and the checked
        // exception propagates unchanged.
        throw (T) thrown;
    }
}
