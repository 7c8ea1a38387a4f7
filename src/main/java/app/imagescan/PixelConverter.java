/*
 * Stateless shared helpers that move pixel data between bitmaps, camera planes and byte arrays.
 * They unpack ARGB bitmaps into 3-byte RGB, copy a frame's first plane, turn RGBA into one-byte
 * gray, and crop RGBA into RGB. Each output is row-major with no row padding.
 */
package app.imagescan;

import android.graphics.Bitmap;
import android.graphics.Rect;

import androidx.camera.core.ImageProxy;

import java.nio.ByteBuffer;

public final class PixelConverter {
    public static final PixelConverter INSTANCE = new PixelConverter();

    private PixelConverter() {
    }

    public final byte[] toRgb(Bitmap bitmap) {
        // Other bitmap configs are rejected with IllegalArgumentException before anything is
        // allocated.
        if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            throw new IllegalArgumentException("Bitmap must be in ARGB_8888 format");
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int numPixels = width * height;
        int[] intArray = new int[numPixels];
        byte[] byteArray = new byte[numPixels * 3];
        bitmap.getPixels(intArray, 0, width, 0, 0, width, height);
        int byteIndex = 0;
        for (int i = 0; i < numPixels; i++) {
            int pixel = intArray[i];
            // Each int is 0xAARRGGBB. The shifts pick out red, green and blue and drop alpha, so
            // 0xFF102030 becomes 0x10, 0x20, 0x30.
            byteArray[byteIndex++] = (byte) ((pixel >> 16) & 0xFF);
            byteArray[byteIndex++] = (byte) ((pixel >> 8) & 0xFF);
            byteArray[byteIndex++] = (byte) (pixel & 0xFF);
        }
        return byteArray;
    }

    public final byte[] readYPlane(ImageProxy image) {
        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
        // Rewinding makes the copy start at position 0, whatever was read from the buffer before.
        buffer.rewind();
        byte[] bArr = new byte[buffer.remaining()];
        buffer.get(bArr);
        return bArr;
    }

    public final byte[] rgbaToGray(byte[] rgba, int width, int height) {
        // The buffer is sized at 1.5 bytes per pixel; only the first width*height bytes are
        // written, and the rest stay zero.
        byte[] gray = new byte[(width * height * 3) / 2];
        int rgbaIndex = 0;
        int grayIndex = 0;

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int red = rgba[rgbaIndex] & 0xFF;
                int green = rgba[rgbaIndex + 1] & 0xFF;
                int blue = rgba[rgbaIndex + 2] & 0xFF;
                rgbaIndex += 4;
                // These are BT.601 luma weights; pure red 255 gives 0.299*255 = 76.
                int grayValue = (int) (0.299 * red + 0.587 * green + 0.114 * blue);
                gray[grayIndex] = (byte) Math.min(Math.max(grayValue, 0), 255);
                grayIndex++;
            }
        }
        return gray;
    }

    public final byte[] cropRgbaToRgb(byte[] rgba, int width, Rect rect) {
        int left = rect.left;
        int top = rect.top;
        int right = rect.right;
        int bottom = rect.bottom;

        byte[] result = new byte[(bottom - top) * (right - left) * 3];
        int resultIndex = 0;

        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                // The input is assumed to have no row padding, and rect must lie inside the frame
                // or the index runs past the array.
                int index = (y * width + x) * 4;
                result[resultIndex++] = rgba[index];
                result[resultIndex++] = rgba[index + 1];
                result[resultIndex++] = rgba[index + 2];
            }
        }
        return result;
    }
}
