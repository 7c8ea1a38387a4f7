/*
 * Returns the device's API level, Build.VERSION.SDK_INT, through an instance method.
 */
package app.security;

import android.os.Build;

public final class SdkVersion {
    public static final SdkVersion instance = new SdkVersion();

    private SdkVersion() {
    }

    public final int getSdkInt() {
        return Build.VERSION.SDK_INT;
    }
}
