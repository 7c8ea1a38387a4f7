package permissions;

import com.google.android.gms.common.util.PlatformVersion;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;

/**
 * Thin wrapper over one Context; every call goes to its package manager or system services.
 */
public class PermissionHelper {

    private final Context context;

    public PermissionHelper(Context context) {
        this.context = context;
    }

    public int checkCallingPermission(String permission) {
        return context.checkCallingOrSelfPermission(permission);
    }

    public int checkPackagePermission(String permission, String packageName) {
        return context.getPackageManager().checkPermission(permission, packageName);
    }

    // PackageManager <> getApplicationInfo(String packageName, int flags)
    public ApplicationInfo getAppInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getApplicationInfo(packageName, flags);
    }

    // PackageManager <> getApplicationLabel(ApplicationInfo info)
    public CharSequence getAppLabel(String packageName) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getApplicationLabel(
                context.getPackageManager().getApplicationInfo(packageName, 0));
    }

    // PackageInfo getPackageInfo(String packageName, int flags);
    public PackageInfo getPackageInfo2(String packageName, int flags) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(packageName, flags);
    }

    /**
     * Return the names of all packages that are associated with a particular
     * user ID.
     *
     * @param uid The uid for which you require the list of associated packages
     * @return the names of all packages associated with the given
     * {@code uid}, as reported by the package manager.
     */
    public final String[] getPackagesForUid2(int uid) {
        return context.getPackageManager().getPackagesForUid(uid);
    }

    /**
     * Tests if the caller, can be CALLER or SELF, is an instant app.
     * - when the uid is of the application, then the cached check of this application is used
     * - otherwise the package name of the calling uid is asked from the package manager, where supported
     */
    public boolean isCallerInstantApp() {
        int callerAppUid = Binder.getCallingUid();
        // Calls from this process, including calls that are not binder calls, use the cached check
        // for this application.
        if (callerAppUid == android.os.Process.myUid()) {
            // the caller is this application itself
            return InstantAppChecker.isInstantApp2(context);
        }

        String callerAppPackageName;

        if (PlatformVersion.isAtLeastO()) {
            callerAppPackageName = context.getPackageManager().getNameForUid(callerAppUid);
            // getNameForUid can return null for an unknown uid; that case falls through to false.
            if(callerAppPackageName != null) {
                return context.getPackageManager().isInstantApp(callerAppPackageName);
            }
        }

        // Also reached when the instant app API is not available, so callers are then treated as
        // not instant apps.
        return false;
    }

    /* if the package is of the uid, then it can be true for a sharedUid*/
    public final boolean isPackageOfUid(int uid, String p) {
        if(PlatformVersion.isAtLeastKitKat()) {
            try {
                ((AppOpsManager)context.getSystemService(Context.APP_OPS_SERVICE)).checkPackage(uid, p);
                return true;
            } catch (SecurityException e) {
                return false;
            }
        }

        String[] packages = context.getPackageManager().getPackagesForUid(uid);
        // A null package name or a uid without packages never matches.
        if(p == null || packages == null) {
            return false;
        }
        for(int i = 0; i < packages.length; i++) {
            String pkg = packages[i];
            if(p.equals(pkg)) {
                return true;
            }
        }

        return false;
    }

    // the package info always contains the signatures; the other arguments are not used
    public final PackageInfo getSignedPackageInfo(String packageName, int host_api, int flags) throws PackageManager.NameNotFoundException {
        // host_api and flags are ignored; only signatures are requested.
        return context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
    }
}
