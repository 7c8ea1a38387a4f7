package app.resources;

/**
 * The fields are static but not final, so they are not compile-time constants: readers see the
 * current value at run time, and any code can reassign them.
 */
public abstract class DimenIds {
    public static int resA = 2131165184;
    public static int resB = 2131165185;
    public static int resC = 2131165186;
    /**
     * resC is followed by resD with a gap of 7 (2131165186 to 2131165193), so the ids are not one
     * unbroken run.
     */
    public static int resD = 2131165193;
    public static int resE = 2131165194;
    public static int resF = 2131165195;
}
