package model;

import style.BackgroundStyle;
import style.RgbColor;

/**
 * A menu row (an item the user can start) or, as an image, the button beside the title; a tap
 * hands the command id to the flow.
 */
public class OtpEntry extends FormItem {

    private final int commandId;
    private final OtpDetails details;
    private final BackgroundStyle codeStyle;
    private final RgbColor labelStyle;
    private final Content content;

    /** A row of the form. */
    public OtpEntry(int commandId, OtpDetails details, BackgroundStyle codeStyle, RgbColor labelStyle) {
        this.commandId = commandId;
        this.details = details;
        this.codeStyle = codeStyle;
        this.labelStyle = labelStyle;
        this.content = null;
    }

    /** The image button beside the title. */
    public OtpEntry(int commandId, Content content) {
        this.commandId = commandId;
        this.details = null;
        this.codeStyle = null;
        this.labelStyle = null;
        this.content = content;
    }

    public boolean isImage() {
        return content != null;
    }

    public int getId() {
        return commandId;
    }

    public int getCommandId() {
        return commandId;
    }

    public OtpDetails getDetails() {
        return details;
    }

    /** The row's cell background. */
    public BackgroundStyle getCodeStyle() {
        return codeStyle;
    }

    /** The row's border colour. */
    public RgbColor getLabelStyle() {
        return labelStyle;
    }

    public Content getContent() {
        return content;
    }

    public static class Content {
        private final String iconPath;
        private final String description;

        public Content(String iconPath, String description) {
            this.iconPath = iconPath;
            this.description = description;
        }

        public String getIconPath() {
            return iconPath;
        }

        public String getDescription() {
            return description;
        }
    }
}
