package style;

/**
 * The fill of a cell or box: a colour and its opacity (0 to 255).
 */
public class BackgroundStyle extends RgbColor {

    private int alpha = 255;

    public BackgroundStyle() {
    }

    public BackgroundStyle(int red, int green, int blue, int alpha) {
        super(red, green, blue);
        this.alpha = alpha;
    }

    public int getAlpha() {
        return alpha;
    }
}
