/*
 * Hands out one shared PermissionHelper, built lazily on the first call from the application
 * context, or from the given context when that is null; later calls return it and ignore their
 * context.
 */
package permissions;

import android.content.Context;

public class PermissionHelperProvider {
    private static PermissionHelperProvider s_instance;
    private PermissionHelper mHelper = null;

    static {
        s_instance = new PermissionHelperProvider();
    }

    public static PermissionHelper getHelper(Context context) {
        return s_instance.createHelper(context);
    }

    /**
     * Synchronized so that concurrent first calls still build only one helper.
     */
    private final synchronized PermissionHelper createHelper(Context context) {
        if (mHelper == null) {
            Context appContext = context.getApplicationContext();
            if(appContext == null) {
                appContext = context;
            }

            mHelper = new PermissionHelper(appContext);
        }

        return mHelper;
    }
}
