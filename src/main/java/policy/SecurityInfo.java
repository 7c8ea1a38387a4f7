package policy;

import model.ActionItem;
import model.FormItem;
import style.RgbColor;
import style.TextStyle;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen as the flow describes it to the view: its id, title and look, its form items and its
 * buttons, or a request for the scanner.
 */
public class SecurityInfo {

    private final int screenId;
    private String title;
    private TextStyle titleStyle;
    private TextStyle labelStyle;
    private TextStyle valueStyle;
    private RgbColor textColor = new RgbColor(255, 255, 255);
    private RgbColor backgroundColor = new RgbColor(0, 0, 0);
    private RgbColor backgroundInfo = new RgbColor(255, 255, 255);
    private String iconPath;
    private String subtitle;
    private String footerText;
    private final List<FormItem> items = new ArrayList<>();
    private final List<ActionItem> actions = new ArrayList<>();
    private boolean scannerRequired;
    private int codeType = 2;
    private boolean stacked;
    private boolean highlighted;

    public SecurityInfo(int screenId, String title) {
        this.screenId = screenId;
        this.title = title;
    }

    public int getScreenId() {
        return screenId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** Null draws the title bold and centred in the text colour. */
    public TextStyle getTitleStyle() {
        return titleStyle;
    }

    public TextStyle getLabelStyle() {
        return labelStyle;
    }

    public TextStyle getValueStyle() {
        return valueStyle;
    }

    public void setStyles(TextStyle titleStyle, TextStyle labelStyle, TextStyle valueStyle) {
        this.titleStyle = titleStyle;
        this.labelStyle = labelStyle;
        this.valueStyle = valueStyle;
    }

    /** The title's colour. */
    public RgbColor getTextColor() {
        return textColor;
    }

    /** The title bar's colour. */
    public RgbColor getBackgroundColor() {
        return backgroundColor;
    }

    /** The colour behind a background image in "logo" mode. */
    public RgbColor getBackgroundInfo() {
        return backgroundInfo;
    }

    public void setColors(RgbColor textColor, RgbColor backgroundColor, RgbColor backgroundInfo) {
        this.textColor = textColor;
        this.backgroundColor = backgroundColor;
        this.backgroundInfo = backgroundInfo;
    }

    /** The logo beside the title (under images/), or null. */
    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    /** The background image (under images/), or null. */
    public String getSubtitle() {
        return subtitle;
    }

    /** How the background image is laid: "wallpaper", "logo" or "stretch". */
    public String getFooterText() {
        return footerText;
    }

    public void setBackground(String imageName, String mode) {
        this.subtitle = imageName;
        this.footerText = mode;
    }

    public List getItems() {
        return items;
    }

    public SecurityInfo add(FormItem item) {
        items.add(item);
        return this;
    }

    public List getActions() {
        return actions;
    }

    public SecurityInfo add(ActionItem action) {
        actions.add(action);
        return this;
    }

    /** Whether the screen is the scanner, which hands back what it read. */
    public boolean isScannerRequired() {
        return scannerRequired;
    }

    /** 0 QR code, 1 Cronto image, else both. */
    public int getCodeType() {
        return codeType;
    }

    public void setScanner(int codeType) {
        this.scannerRequired = true;
        this.codeType = codeType;
    }

    /** Whether the form sits over the background image, centred. */
    public boolean isStacked() {
        return stacked;
    }

    public void setStacked(boolean stacked) {
        this.stacked = stacked;
    }

    /** Whether a shake or long press sends result 20. */
    public boolean isHighlighted() {
        return highlighted;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }
}
