/*
 * Builds per-process wake lock keys and replaces the GMS package name with null in event fields.
 */
package app.wakelock;

import android.os.PowerManager;
import android.text.TextUtils;

import java.util.List;

/**
 * Helpers for building wake lock keys and filtering package names.
 */
public abstract class WakeLockUtil {

    public static String createKey(PowerManager.WakeLock wakeLock, String tag) {
        long upperBits = (long) android.os.Process.myPid();
        // The process id fills the upper 32 bits and the wake lock's identity hash the lower bits;
        // pid 1 and hash 2 give 4294967298, with any non-empty tag appended.
        long pack = upperBits << 32 | (long) System.identityHashCode(wakeLock);
        String prefix = String.valueOf(pack);

        String suffix = TextUtils.isEmpty(tag) ? "" : tag;

        return suffix.length() != 0 ? prefix.concat(suffix) : new String(prefix);
    }

    static List nullIfGmsOnly(List names) {
        // Only a list whose single entry is the GMS package becomes null; longer lists pass
        // unchanged.
        if (names != null && names.size() == 1 && "com.google.android.gms".equals(names.get(0))) {
            return null;
        }
        return names;
    }

    static String nullIfGmsPackage(String pkg) {
        if ("com.google.android.gms".equals(pkg)) {
            return null;
        }
        return pkg;
    }
}
