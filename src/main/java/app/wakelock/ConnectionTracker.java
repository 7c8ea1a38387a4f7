/*
 * A lazily created singleton that wraps service binding. bind passes the context's class name as a
 * tag. Before binding to an intent with an explicit component, doBind checks whether that
 * component's package is stopped and refuses the bind if so.
 */
package app.wakelock;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.util.Log;

import app.state.StoppedPackageChecker;

import java.util.Collections;
import java.util.List;

/**
 * Binds and unbinds services on behalf of a context.
 */
public class ConnectionTracker {
    /**
     * volatile makes the double-checked creation in getInstance publish a fully constructed
     * instance to other threads.
     */
    private static volatile ConnectionTracker instance;
    private static final Object lock = new Object();

    private ConnectionTracker() {}

    public static ConnectionTracker getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new ConnectionTracker();
                }
            }
        }
        return instance;
    }

    private final List emptyList = Collections.EMPTY_LIST;
    private final List emptyListB = emptyList;
    private final List emptyListC = emptyListB;
    private final List emptyListD = emptyListC;

    public boolean bind(Context context, Intent intent, ServiceConnection connection, int flags) {
        return doBind(context, context.getClass().getName(), intent, connection, flags);
    }

    public void unbind(Context context, ServiceConnection connection) {
        context.unbindService(connection);
    }

    public final boolean doBind(Context context, String tag, Intent intent, ServiceConnection connection, int flags) {
        ComponentName component = intent.getComponent();
        boolean componentPresent = component != null;

        // Only intents with an explicit component are checked; implicit intents go straight to
        // bindService.
        if (componentPresent && StoppedPackageChecker.isStopped(context, component.getPackageName())) {
            Log.w("ConnectionTracker", "Attempted to bind to a service in a STOPPED package.");
            // Returning false matches what bindService returns on failure, so callers handle both
            // the same way.
            return false;
        }

        return context.bindService(intent, connection, flags);
    }
}
