// Stands in for zxing-cpp's Android wrapper zxingcpp.BarcodeReader (io.github.zxing-cpp:android is
// not served here and its native library does not load off Android): the members RgbFallbackScanner
// calls, with default options (every barcode format), handed on to com.google.zxing:core.
package zxingcpp;

import android.graphics.Bitmap;

import androidx.camera.core.ImageProxy;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.nio.ByteBuffer;
import java.util.List;

public class BarcodeReader {

    public static class Result {
        private final String text;

        Result(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }

    public List<Result> read(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return read(new RGBLuminanceSource(width, height, pixels));
    }

    /** Reads the luma plane of a YUV_420_888 frame. */
    public List<Result> read(ImageProxy image) {
        ImageProxy.PlaneProxy plane = image.getPlanes()[0];
        ByteBuffer buffer = plane.getBuffer();
        buffer.rewind();
        byte[] luma = new byte[buffer.remaining()];
        buffer.get(luma);
        return read(new PlanarYUVLuminanceSource(luma, plane.getRowStride(), image.getHeight(), 0, 0,
                image.getWidth(), image.getHeight(), false));
    }

    private List<Result> read(LuminanceSource source) {
        try {
            return List.of(new Result(new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText()));
        } catch (NotFoundException e) {
            return List.of();
        }
    }
}
