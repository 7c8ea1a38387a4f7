package app.tracing;

/**
 * Not final, so any code may reassign this notification icon at runtime.
 */
public abstract class ResourceIds {
    public static int notificationIconResId = R.drawable.ic_lock_circle_overlay;
}
