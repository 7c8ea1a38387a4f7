/*
 * Static wrappers over Context calls for the current process's permission checks, device-protected
 * storage, color resources and the no-backup files directory.
 */
package app.permissions;

import android.content.Context;

import java.io.File;

public abstract class ContextHelper {
    private static final Object lock;

    public static int checkSelfPermission(final Context context, final String s) {
        // A null permission fails fast. Otherwise the result is 0 when this process's pid and uid
        // hold the permission, and -1 when they don't.
        if (s == null) {
            throw new IllegalArgumentException("permission is null");
        }
        return context.checkPermission(s, android.os.Process.myPid(), android.os.Process.myUid());
    }

    public static Context createDeviceProtectedContext(final Context context) {
        return context.createDeviceProtectedStorageContext();
    }

    public static int getColorValue(final Context context, final int n) {
        return context.getColor(n);
    }

    public static File getNoBackupDir(final Context context) {
        return context.getNoBackupFilesDir();
    }

    static {
        lock = new Object();
    }
}
