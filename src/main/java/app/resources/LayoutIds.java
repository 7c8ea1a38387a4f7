package app.resources;

/**
 * Static and not final like the other id holders, so a new value set at run time is seen by every
 * reader.
 */
public abstract class LayoutIds {
    public static int inapp_otp_digits = 2131230720;
    public static int main = 2131230721;
    public static int progress_bar = 2131230722;
    public static int screen_c = 2131230723;
    public static int screen_eula = 2131230724;
    /**
     * The run 2131230720 to 2131230724 is contiguous, then jumps to 2131230732 and 2131230760, so
     * no id can be worked out from the one before it.
     */
    public static int splashscreen2 = 2131230732;
    public static int layoutG = 2131230760;
}
