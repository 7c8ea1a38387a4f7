package app.fingerprint;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

/**
 * Configuration to build fingerprint auth dialog
 */
public class FingerprintDialog
{
	/**
	 * These default texts are built from the integer tables below when they are called, not stored
	 * as literals.
	 */
	static String getLabelOne()
    {
        return decodeLabelOne();
    }

    static String getLabelTwo()
    {
        return decodeLabelTwo();
    }

    static String getLabelThree()
    {
        return decodeLabelThree();
    }

    static String getLabelFour()
    {
        return decodeLabelFour();
    }

    private static String decodeLabelOne()
    {
        StringBuilder builder = new StringBuilder();
        // The loop bound of 22 must match this array's length; changing either alone causes an
        // index error or drops characters.
        int[] codes = {222, 82, 85, 73, 66, 75, 85, 70, 68, 62, 85, 70, 80, 75, 1, 67, 62, 70, 77, 66, 69, 11};
        for (int i = 0; i < 22; i++)
        {
            // Masking with 0xff keeps every result in 0..255 before the cast to char.
            builder.append((char) ((codes[i] - 154 ^ 0xa2) - 165 & 0xff));
        }
        return builder.toString();
    }

    private static String decodeLabelTwo()
    {
        StringBuilder builder = new StringBuilder();
        // Six entries, matching the loop bound of 6.
        int[] codes = {152, 118, 125, 120, 114, 123};
        for (int i = 0; i < 6; i++)
        {
            builder.append((char) (((codes[i] ^ 0xf1) + 46 ^ 0xd4) & 0xff));
        }
        return builder.toString();
    }

    private static String decodeLabelThree()
    {
        StringBuilder builder = new StringBuilder();
        int[] codes = {206, 235, 229, 226, 245, 232, 176, 165, 251, 250, 237, 169, 3, 250, 1, 255, 174, 245, 249, 255, 249,
                248, 6, 5, 8, 0, 6, 13, 186, 14, 255, 254, 12, 13, 5, 19, 194, 23, 19, 197, 7, 28, 28, 17, 15, 25, 32,
                22, 17, 16, 36, 22, 224};
        for (int i = 0; i < 53; i++)
        {
            // The offset below depends on the index i, so reordering or inserting codes changes
            // every later character.
            int shifted = codes[i] - 226;
            // The final 0xff mask keeps each character in 0..255.
            builder.append((char) (((shifted & 0xff | shifted << 8) & 0xff) - i + 100 & 0xff));
        }
        return builder.toString();
    }

    private static String decodeLabelFour()
    {
        StringBuilder builder = new StringBuilder();
        // Subtracting i makes each character depend on its position; eight entries match the loop
        // bound.
        int[] codes = {194, 230, 234, 235, 226, 226, 237, 246};
        for (int i = 0; i < 8; i++)
        {
            builder.append((char) ((codes[i] ^ 0x84) - i & 0xff));
        }
        return builder.toString();
    }

    /**
     * Holds the builder itself, not a copy, so setter calls made on the builder after build()
     * still change what this dialog returns.
     */
    private final FingerprintDialogBuilder config;
    public static class FingerprintDialogBuilder
    {
        /**
         * Defaults apply to any value that is never set; description stays null unless it is set.
         */
        private int backgroundColor = Color.BLACK;
        private int textColor = Color.WHITE;
        private int errorColor = Color.RED;
        /**
         * The default texts are built again for each new builder.
         */
        private String title = FingerprintDialog.getLabelThree();
        private String subtitle = FingerprintDialog.getLabelOne();
        private String cancelText = FingerprintDialog.getLabelTwo();
        private String negativeText = FingerprintDialog.getLabelFour();
        private boolean confirmationRequired = false;
        private String description = null;
        private boolean deviceCredentialAllowed = false;
        private final Context context;

        /**
         * @param ctx context to access system services
         */
        public FingerprintDialogBuilder(Context ctx)
        {
            context = ctx;
        }

        /**
         * Static accessors that take the builder let the dialog read the private fields without
         * exposing getters on the builder.
         */
        static int getBackgroundColor(FingerprintDialogBuilder builder)
        {
            return builder.backgroundColor;
        }

        static int getTextColor(FingerprintDialogBuilder builder)
        {
            return builder.textColor;
        }

        static int getErrorColor(FingerprintDialogBuilder builder)
        {
            return builder.errorColor;
        }

        static String getTitle(FingerprintDialogBuilder builder)
        {
            return builder.title;
        }

        static String getSubtitle(FingerprintDialogBuilder builder)
        {
            return builder.subtitle;
        }

        static String getCancelText(FingerprintDialogBuilder builder)
        {
            return builder.cancelText;
        }

        static String getNegativeText(FingerprintDialogBuilder builder)
        {
            return builder.negativeText;
        }

        static boolean isConfirmationRequired(FingerprintDialogBuilder builder)
        {
            return builder.confirmationRequired;
        }

        static String getDescription(FingerprintDialogBuilder builder)
        {
            return builder.description;
        }

        static boolean isDeviceCredentialAllowed(FingerprintDialogBuilder builder)
        {
            return builder.deviceCredentialAllowed;
        }

        private void requireNonEmpty(String value) throws FingerprintException
        {
            // Rejects both null and "", so each text setter either keeps a non-empty value or
            // throws -5203 and leaves the previous value.
            if (TextUtils.isEmpty(value))
            {
                throw new FingerprintException(-5203);
            }
        }

        /**
         * Final method after setting the dialog configuration
         * @return {@link FingerprintDialog}
         */
        public FingerprintDialog build()
        {
            // Performs no validation; the defaults and the setter checks are what ensure non-empty
            // texts.
            return new FingerprintDialog(this);
        }

        /**
         * @param text to display on cancel the fingerprint operation
         * @return current instance of the {@link FingerprintDialogBuilder} class
         */
        public FingerprintDialogBuilder setCancelText(String text) throws FingerprintException
        {
            requireNonEmpty(text);
            cancelText = text;
            return this;
        }

        /**
         * @param text subtitle text to display in fingerprint dialog
         * @return current instance of the {@link FingerprintDialogBuilder} class
         */
        public FingerprintDialogBuilder setSubtitle(String text) throws FingerprintException
        {
            requireNonEmpty(text);
            subtitle = text;
            return this;
        }

        /**
         * @param text title text to display in fingerprint dialog
         * @return current instance of the {@link FingerprintDialogBuilder} class
         */
        public FingerprintDialogBuilder setTitle(String text) throws FingerprintException
        {
            requireNonEmpty(text);
            title = text;
            return this;
        }

        /**
         * @param text negative button text to display
         * @return current instance of the {@link FingerprintDialogBuilder} class
         */
        public FingerprintDialogBuilder setNegativeText(String text) throws FingerprintException
        {
            requireNonEmpty(text);
            negativeText = text;
            return this;
        }

        /**
         * @param required if confirmation is required for fingerprint auth
         * @return current instance of the {@link FingerprintDialogBuilder} class
         */
        public FingerprintDialogBuilder setConfirmationRequired(boolean required)
        {
            confirmationRequired = required;
            return this;
        }
    }

    /**
     * Getter for {@link FingerprintDialog#getTextColor()}
     * @return text color
     */
    public int getTextColor()
    {
        return FingerprintDialogBuilder.getTextColor(config);
    }

    /**
     * Getter for {@link FingerprintDialog#getCancelText()}
     * @return cancelText text that would be set on cancel button
     */
    public String getCancelText()
    {
        return FingerprintDialogBuilder.getCancelText(config);
    }

    /**
     * Getter for {@link FingerprintDialog#getSubtitle()}
     * @return subtitle text that would be set on dialog
     */
    public String getSubtitle()
    {
        return FingerprintDialogBuilder.getSubtitle(config);
    }

    /**
     * Getter for {@link FingerprintDialog#getTitle()}
     * @return title text that would be set on dialog
     */
    public String getTitle()
    {
        return FingerprintDialogBuilder.getTitle(config);
    }

    /**
     * Getter for {@link FingerprintDialog#getErrorColor()}
     * @return error text color that would be set while showing error in auth
     */
    public int getErrorColor()
    {
        return FingerprintDialogBuilder.getErrorColor(config);
    }

    /**
     * Getter for {@link FingerprintDialog#getNegativeText()}
     * @return negative button text that would be set in dialog
     */
    public String getNegativeText()
    {
        return FingerprintDialogBuilder.getNegativeText(config);
    }

    /**
     * Getter for {@link FingerprintDialog#getDescription()}
     * @return description text that would be set in dialog
     */
    public String getDescription()
    {
        return FingerprintDialogBuilder.getDescription(config);
    }

    /**
     * Getter for {@link FingerprintDialog#getBackgroundColor()}
     * @return background color that would be is set in dialog
     */
    public int getBackgroundColor()
    {
        return FingerprintDialogBuilder.getBackgroundColor(config);
    }

    /**
     * Getter for {@link FingerprintDialog#isConfirmationRequired()}
     * @return true if confirmation is required from user before reading fingerprint
     */
    public boolean isConfirmationRequired()
    {
        return FingerprintDialogBuilder.isConfirmationRequired(config);
    }

    /**
     * Getter for {@link FingerprintDialog#isDeviceCredentialAllowed()}
     * @return true if device credentials are allowed
     */
    public boolean isDeviceCredentialAllowed()
    {
        return FingerprintDialogBuilder.isDeviceCredentialAllowed(config);
    }

    private FingerprintDialog(FingerprintDialogBuilder builder)
    {
        config = builder;
    }
}
