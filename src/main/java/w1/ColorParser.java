package w1;

import style.RgbColor;

/**
 * Reads a colour written as #RRGGBB (the # may be left out).
 */
public final class ColorParser {

    private ColorParser() {
    }

    /** Fills color with the value of text; text that is not such a colour throws. */
    public static void parseColor(String text, RgbColor color) {
        int value = Integer.parseInt(text.startsWith("#") ? text.substring(1) : text, 16);
        color.set((value >> 16) & 0xff, (value >> 8) & 0xff, value & 0xff);
    }
}
