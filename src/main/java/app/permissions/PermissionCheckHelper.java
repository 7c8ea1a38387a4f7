/*
 * Checks a permission in two stages: first the plain grant for a pid and uid, then the matching
 * app op, noted for a package. checkPermission applies this to the calling process and its own
 * package.
 */
package app.permissions;

import android.content.Context;

import android.app.AppOpsManager;

public abstract class PermissionCheckHelper {
    /**
     * Returns -1 when the permission is denied or the uid has no packages, and -2 when it is
     * granted but the app op is refused. Otherwise it returns 0, including when no app op maps to
     * the permission. A null packageName falls back to the first package listed for the uid.
     */
    public static int checkPermissionForPackage(final Context context, final String permission, final int pid, final int uid, String packageName) {
        if (context.checkPermission(permission, pid, uid) == -1) {
            return -1;
        }
        final String op = AppOpsManager.permissionToOp(permission);
        if (op == null) {
            return 0;
        }
        if (packageName == null) {
            final String[] packagesForUid = context.getPackageManager().getPackagesForUid(uid);
            if (packagesForUid == null || packagesForUid.length <= 0) {
                return -1;
            }
            packageName = packagesForUid[0];
        }
        if (context.getSystemService(AppOpsManager.class).noteProxyOpNoThrow(op, packageName) != 0) {
            return -2;
        }
        return 0;
    }

    public static int checkPermission(final Context context, final String permission) {
        return checkPermissionForPackage(context, permission, android.os.Process.myPid(), android.os.Process.myUid(), context.getPackageName());
    }
}
