package permissions;

import com.google.android.gms.common.util.PlatformVersion;

import android.content.Context;

/**
 * The {@code InstantAppChecker} determines if the application is an Instant App.
 * Where the platform supports it, the package manager is asked; otherwise the
 * presence of the instant apps runtime class is probed.
 * The result is cached for the application context.
 */

public abstract class InstantAppChecker {
    /**
     * The cached answer belongs to the application context kept in appContext; both are reset
     * together.
     */
    private static Boolean instantAppCache = null;
    private static Context appContext = null;

    public synchronized static boolean isInstantApp2(Context context) {
        Context appContext = context.getApplicationContext();
        // The cache is reused only for the same application context object, compared by identity.
        if (InstantAppChecker.appContext != null && instantAppCache != null && InstantAppChecker.appContext == appContext) {
            return instantAppCache;
        }

        // Cleared first, so the null test below tells whether the package manager gave an answer.
        instantAppCache = null;

        // ask the package manager where the platform supports it
        {
            if (PlatformVersion.isAtLeastO()) {
                // Uses the application context, not the caller's context, for the package manager
                // query.
                instantAppCache = appContext.getPackageManager().isInstantApp();
            }
        }

        if (instantAppCache == null) {
            // otherwise probe for the instant apps runtime class
            try {
                // Only whether the class can be loaded matters; the loaded class is not used.
                context.getClassLoader().loadClass("com.google.android.instantapps.supervisor.InstantAppsRuntime");
                instantAppCache = true;
            } catch (ClassNotFoundException ex) {
                instantAppCache = false;
            }
        }

        // Stored last, so the cache and its context are updated together under the class lock.
        InstantAppChecker.appContext = appContext;
        return instantAppCache;
    }
}
