/*
 * Holds packed RGB bytes with their width and height, as produced by ImageConverter and read by
 * CrontoImageScanner. The array passed in is stored and returned by reference, so later changes to
 * it show through this object.
 */
package app.imagescan;

import java.util.Arrays;
import java.util.Objects;

public final class RgbImageData {
    private final byte[] data;
    private final int width;
    private final int height;

    public RgbImageData(byte[] imageData, int width, int height) {
        this.data = imageData;
        this.width = width;
        this.height = height;
    }

    public final int getHeight() {
        return height;
    }

    public final byte[] getData() {
        return data;
    }

    public final int getWidth() {
        return width;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RgbImageData)) {
            return false;
        }
        RgbImageData that = (RgbImageData) other;
        // Objects.equals compares arrays by reference, so two instances whose bytes are equal but
        // held in different arrays are not equal.
        if (!Objects.equals(this.data, that.data)) {
            return false;
        }
        if (this.width != that.width) {
            return false;
        }
        return this.height == that.height;
    }

    @Override
    public int hashCode() {
        int result = java.util.Arrays.hashCode(this.data);
        result = result * 31 + Integer.hashCode(this.width);
        result = result * 31 + Integer.hashCode(this.height);
        return result;
    }

    @Override
    public String toString() {
        // Prints every byte, which for a frame is width*height*3 numbers.
        return "RGBImageData(imageData=" + java.util.Arrays.toString(this.data) + ", width=" + this.width + ", height=" + this.height + ")";
    }
}
