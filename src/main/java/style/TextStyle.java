package style;

/**
 * How a text is drawn: alignment (1 centre, 8 right, else left), size in sp, font, weight and
 * colour.
 */
public class TextStyle {

    private final int alignment;
    private final float size;
    private final String fontName;
    private final boolean bold;
    private final boolean italic;
    private final boolean underlined;
    private final RgbColor color;

    public TextStyle(int alignment, float size, String fontName, boolean bold, boolean italic, boolean underlined,
                     RgbColor color) {
        this.alignment = alignment;
        this.size = size;
        this.fontName = fontName;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.color = color;
    }

    public int getAlignment() {
        return alignment;
    }

    public float getSize() {
        return size;
    }

    public String getFontName() {
        return fontName;
    }

    public boolean isBold() {
        return bold;
    }

    public boolean isItalic() {
        return italic;
    }

    public boolean isUnderlined() {
        return underlined;
    }

    public RgbColor getColor() {
        return color;
    }
}
