package view.compat;

import android.view.ViewGroup;

public abstract class ViewGroupCompat {
    /**
     * Calls the platform method directly, with no version check.
     */
    public static boolean isTransitionGroup(ViewGroup viewGroup) {
        return viewGroup.isTransitionGroup();
    }
}
