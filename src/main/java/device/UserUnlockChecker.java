package device;

import android.content.Context;
import android.os.UserManager;

/**
 * Determines whether the device user is unlocked.
 */
public abstract class UserUnlockChecker {
    /**
     * Checks whether the current device user is unlocked.
     *
     * @param context application context
     * @return {@code true} when the user is unlocked
     */
    public static boolean isUserUnlocked2(Context context) {
        // A null UserManager from getSystemService would throw NullPointerException here.
        return context.getSystemService(UserManager.class).isUserUnlocked();
    }
}
