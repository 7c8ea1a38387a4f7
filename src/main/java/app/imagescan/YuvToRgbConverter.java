/*
 * Converts YUV 4:2:0 data, taken from an Image or a raw byte array, into packed 3-byte RGB for a
 * rectangle. It shrinks by a power-of-two factor so that the whole frame at that scale has at most
 * 1,000,000 pixels. The constructor does all the work: YuvPlanes copies the planes and strides,
 * fillRgb picks the factor and walks the rect in blocks, and averageBlock averages yuvToRgbPixel
 * over each block. The getters then return the stored result.
 */
package app.imagescan;

import android.graphics.Rect;
import android.media.Image;

import java.nio.ByteBuffer;

public class YuvToRgbConverter {
    private static final int YUV_MAX_SIZE = 1000000;

    private byte[] rgbBytes;
    private int width;
    private int height;

    public YuvToRgbConverter(Image image, Rect rect) {
        fillRgb(new YuvPlanes(image), rect);
    }

    public YuvToRgbConverter(byte[] arr, int width, int height, Rect rect) {
        fillRgb(new YuvPlanes(arr, width, height), rect);
    }

    /**
     * Sums the RGB of a blockSize-by-blockSize square starting at row ys and column xs, then
     * divides with truncation; with a blockSize of 1 this is just one pixel.
     */
    private static int[] averageBlock(int ys, int xs, int blockSize, YuvPlanes planes) {
        int[] rgbSum = new int[3];

        for (int y = ys; y < (ys + blockSize); y++) {
            for (int x = xs; x < (xs + blockSize); x++) {
                int[] partialRgbBuff = yuvToRgbPixel(y, x, planes);
                rgbSum[0] += partialRgbBuff[0];
                rgbSum[1] += partialRgbBuff[1];
                rgbSum[2] += partialRgbBuff[2];
            }
        }

        int blockSizeSquared = blockSize * blockSize;
        int[] avgRgb = new int[3];
        avgRgb[0] = rgbSum[0] / blockSizeSquared;
        avgRgb[1] = rgbSum[1] / blockSizeSquared;
        avgRgb[2] = rgbSum[2] / blockSizeSquared;

        return avgRgb;
    }

    private static int[] yuvToRgbPixel(int y, int x, YuvPlanes planes) {
        int yIndex;
        int uvIndex;
        int vIndex;
        // One chroma sample covers a 2x2 luma block, so the row and column are halved before the
        // chroma strides apply, and U and V use the same index.
        int indexFromXY = ((y >> 1) * planes.chromaRowStride) + ((x >> 1) * planes.pixelStride);

        yIndex = y * planes.rowStride + x;
        uvIndex = indexFromXY;
        vIndex = indexFromXY;

        byte yByte = planes.yPlane[yIndex];
        byte vByte = planes.vPlane[uvIndex];
        byte uByte = planes.uPlane[vIndex];

        int yi = yByte;
        int ui = uByte;
        int vi = vByte;
        // Centres the chroma around zero. The signed byte -1, which is 255 unsigned, becomes 127.
        if (vi < 0) {
            vi += 128;
        } else {
            vi -= 128;
        }
        if (ui < 0) {
            ui += 128;
        } else {
            ui -= 128;
        }
        // Reinterprets the signed luma byte as unsigned; -1 becomes 255.
        if (yi < 0) {
            yi += 256;
        }

        // This is fixed-point red: v is scaled by 1 + 1/4 + 1/8 + 1/32 = 1.40625 using shifts. For
        // y 100 and a centred v of 64, that gives 100 + 64 + 16 + 8 + 2 = 190.
        int vi_div4 = vi >> 2;
        int vi_div8 = vi >> 3;
        int vi_div32 = vi >> 5;
        int r = yi + vi + vi_div4 + vi_div8 + vi_div32;

        if (r < 0) r = 0;
        else {
            if (r > 255) r = 255;
        }
        // Green subtracts u times 0.34375 and v times 0.71875, both built from shifts, and
        // arithmetic shifts round negative values toward minus infinity.
        int ui_div4 = ui >> 2;
        int ui_div16 = ui >> 4;
        int ui_div32 = ui >> 5;
        int ui_div64 = ui >> 6;
        int vi_div2 = vi >> 1;
        int vi_div16 = vi >> 4;
        int g = yi - ui_div4 - ui_div16 - ui_div32 - vi_div2 - vi_div8 - vi_div16 - vi_div32;

        if (g < 0) g = 0;
        else {
            if (g > 255) g = 255;
        }
        int ui_div2 = ui >> 1;
        // Blue adds u times 1 + 1/2 + 1/4 + 1/64 = 1.765625.
        int b = yi + ui + ui_div2 + ui_div4 + ui_div64;

        if (b < 0) b = 0;
        else {
            if (b > 255) b = 255;
        }

        return new int[]{r, g, b};
    }

    void fillRgb(YuvPlanes planes, Rect rect) {
        int factor = 1;
        // The factor depends on the full frame size, not on the rect.
        int rectSize = planes.width * planes.height;

        // A 1920x1080 frame has 2,073,600 pixels, which is over the limit at factor 1 but only
        // 518,400 at factor 2, so the factor is 2.
        while (rectSize / (factor * factor) > YUV_MAX_SIZE) {
            factor *= 2;
        }

        // Edges are rounded down to multiples of factor so the blocks align; the caller's Rect is
        // changed in place.
        rect.top -= rect.top % factor;
        rect.left -= rect.left % factor;
        rect.right -= rect.right % factor;
        rect.bottom -= rect.bottom % factor;

        height = rect.height() / factor;
        width = rect.width() / factor;
        rgbBytes = new byte[width * height * 3];

        int offset = 0;
        for (int y = rect.top; y < rect.bottom; y += factor) {
            for (int x = rect.left; x < rect.right; x += factor) {
                int[] block = averageBlock(y, x, factor, planes);

                // Averages of clamped values stay within 0..255, and the byte cast keeps their
                // bits, so 200 is stored as -56 and read back unsigned as 200.
                rgbBytes[3 * offset] = (byte) block[0];
                rgbBytes[3 * offset + 1] = (byte) block[1];
                rgbBytes[3 * offset + 2] = (byte) block[2];

                offset++;
            }
        }
    }

    public byte[] getRgbBytes() {
        return rgbBytes;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    /**
     * Holds copies of the three planes plus the strides needed to address them, and is read by the
     * static conversion helpers.
     */
    static class YuvPlanes {
        private final byte[] yPlane;
        private final byte[] uPlane;
        private final byte[] vPlane;
        private final int pixelStride;
        private final int rowStride;
        private final int width;
        private final int height;
        private final int chromaRowStride;

        private YuvPlanes(Image image) {
            ByteBuffer yBuffer = image.getPlanes()[0].getBuffer();
            ByteBuffer uBuffer = image.getPlanes()[1].getBuffer();
            ByteBuffer vBuffer = image.getPlanes()[2].getBuffer();
            yPlane = new byte[yBuffer.remaining()];
            yBuffer.rewind();
            yBuffer.get(yPlane);

            uPlane = new byte[uBuffer.remaining()];
            uBuffer.rewind();
            uBuffer.get(uPlane);

            vPlane = new byte[vBuffer.remaining()];
            vBuffer.rewind();
            vBuffer.get(vPlane);

            // The V plane's pixel and row strides are also used to address U.
            pixelStride = image.getPlanes()[2].getPixelStride();
            chromaRowStride = image.getPlanes()[2].getRowStride();
            rowStride = image.getPlanes()[0].getRowStride();
            width = image.getWidth();
            height = image.getHeight();
        }

        /**
         * The raw layout is width*height luma bytes followed by interleaved chroma pairs,
         * addressed with a pixel stride of 1 and a chroma row of width/2 samples.
         */
        private YuvPlanes(byte[] arr, int width, int height) {
            yPlane = new byte[width * height];
            uPlane = new byte[(width * height) / 2];
            vPlane = new byte[(width * height) / 2];
            System.arraycopy(arr, 0, yPlane, 0, width * height);
            pixelStride = 1;
            chromaRowStride = width / 2;
            rowStride = width;
            this.width = width;
            this.height = height;

            // Interleaved chroma after the luma plane: V first, then U
            int vOffset = 0;
            int uOffset = 0;
            // The loop stops at arr.length - 1 so that c + 1 stays in range; an odd trailing byte
            // is ignored.
            for (int c = width * height; c < arr.length - 1; c += 2) {
                vPlane[vOffset] = arr[c];
                uPlane[uOffset] = arr[c + 1];
                vOffset++;
                uOffset++;
            }
        }
    }
}
