/*
 * Holds a mutable static drawable resource id for a notification icon.
 */
package app.tracing;

import com.cyvevex.obneza.mobile.android.R;

public abstract class ResourceIds {
    public static int notificationIconResId = R.drawable.ic_lock_circle_overlay;
}
