package app.imagescan;

import static org.junit.Assert.assertArrayEquals;

import android.graphics.Rect;

import java.util.Arrays;

import org.junit.Test;

public class YuvToRgbConverterTest {

    @Test
    public void convertsNv21WhiteAndBlackWithoutOffset() {
        // 2x2 frame: the top row white, the bottom row black, chroma neutral (128).
        byte[] nv21 = {(byte) 255, (byte) 255, 0, 0, (byte) 128, (byte) 128};
        byte[] rgb = new YuvToRgbConverter(nv21, 2, 2, new Rect(0, 0, 2, 2)).getRgbBytes();
        byte[] expected = new byte[12];
        Arrays.fill(expected, 0, 6, (byte) 255);
        assertArrayEquals(expected, rgb);
    }
}
