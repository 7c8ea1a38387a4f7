package style;

/**
 * A colour as red, green and blue from 0 to 255; ColorParser fills one in place.
 */
public class RgbColor {

    private int red;
    private int green;
    private int blue;

    public RgbColor() {
    }

    public RgbColor(int red, int green, int blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    public int getRed() {
        return red;
    }

    public int getGreen() {
        return green;
    }

    public int getBlue() {
        return blue;
    }

    public void set(int red, int green, int blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }
}
