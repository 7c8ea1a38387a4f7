/*
 * Copies the first plane of an Image and can shrink a region of it by keeping every factor-th
 * pixel of every factor-th row, which keeps the result at or under 900,000 samples. Until
 * downscale runs, bytes keeps the plane's row-stride padding while width and height are the
 * image's own. After it runs, all three describe a tightly packed region.
 */
package app.imagescan;

import android.graphics.Rect;
import android.media.Image;

import java.nio.ByteBuffer;

public class LumaPlane {
    private static final int DOWNSCALED_MAX_SIZE = 900000;

    private byte[] bytes;
    private final int rowStride;
    private int width;
    private int height;

    public LumaPlane(Image image) {
        width = image.getWidth();
        height = image.getHeight();
        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
        buffer.rewind();
        bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        rowStride = image.getPlanes()[0].getRowStride();
    }

    public void downscale(Rect rect) {
        int factor = 1;
        int rectSize = rect.width() * rect.height();

        // The factor doubles until the area fits. A 1600x1200 rect (1,920,000) gives factor 2,
        // which leaves 480,000 samples laid out as 800x600.
        while (rectSize / (factor * factor) > DOWNSCALED_MAX_SIZE) {
            factor *= 2;
        }

        // Edges are rounded down to multiples of factor so that each step lands on a whole block;
        // this writes into the caller's Rect.
        rect.top -= rect.top % factor;
        rect.left -= rect.left % factor;
        rect.right -= rect.right % factor;
        rect.bottom -= rect.bottom % factor;

        width = rect.width() / factor;
        height = rect.height() / factor;
        byte[] downscaledBytes = new byte[width * height];
        int offset = 0;
        for (int y = rect.top; y < rect.bottom; y += factor) {
            int rowOffset = y * rowStride;
            for (int x = rect.left; x < rect.right; x += factor) {
                // Only the top-left sample of each block is kept, with no averaging.
                downscaledBytes[offset++] = bytes[rowOffset + x];
            }
        }

        bytes = downscaledBytes;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }
}
