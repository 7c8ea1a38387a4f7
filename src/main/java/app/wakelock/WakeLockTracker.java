/*
 * Builds wake lock events and sends them to a fixed service component through startService.
 * recordEvent forwards to recordTimedEvent with stop time 0. recordTimedEvent returns early unless
 * tracking is enabled, the key is non-empty and the event type is one of four accepted values. In
 * this class the enabled cache is only ever set to FALSE, so recordTimedEvent returns at its first
 * check.
 */
package app.wakelock;

import app.state.DeviceState;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.stats.WakeLockEvent;

import java.util.List;

/**
 * Low-level wake lock event tracker. This is a singleton.
 */
public class WakeLockTracker {
    private static boolean initialized = false;

    private static WakeLockTracker instance = new WakeLockTracker();

    /**
     * Any failure to start the service is logged through Log.wtf and not propagated to the caller.
     */
    private static void sendEvent(Context ctx, WakeLockEvent event) {
        try {
            Intent intent = new Intent()
                    .setComponent(ServiceIntents.serviceComponent)
                    .putExtra("com.google.android.gms.common.stats.EXTRA_LOG_EVENT", event);
            ctx.startService(intent);
        } catch (Exception e) {
            Log.wtf("WakeLockTracker", e);
        }
    }

    private static Boolean enabledCache;

    private static boolean isEnabled() {
        if (enabledCache == null) {
            enabledCache = Boolean.FALSE;
        }
        return enabledCache;
    }

    public static WakeLockTracker getInstance() {
        return instance;
    }

    public void recordEvent(Context ctx, String wlId, int type, String caller, String callerPid, String exclude,
                            int totalWakeTime, List namespaces) {
        recordTimedEvent(ctx, wlId, type, caller, callerPid, exclude, totalWakeTime, namespaces, 0L);
    }

    public void recordTimedEvent(Context ctx, String wlId, int type, String caller, String callerPid, String exclude,
                                 int totalWakeTime, List namespaces, long stopTime) {
        if (!isEnabled()) return;

        String missing = "missing wakeLock key. ";
        // A null key logs "missing wakeLock key. null", because String.valueOf(null) yields
        // "null"; an empty key logs the prefix alone.
        if (TextUtils.isEmpty(wlId)) {
            String str = String.valueOf(wlId);
            String resolved = str.length() != 0 ? missing.concat(str) : new String(missing);
            Log.e("WakeLockTracker", resolved);
            return;
        }

        // Event types other than 7, 8, 10 and 11 are dropped silently.
        boolean shouldSend = (7 == type) || (8 == type) || (10 == type) || (11 == type);
        if (!shouldSend) return;

        long currentTimeMillis = System.currentTimeMillis();

        WakeLockEvent event = new WakeLockEvent(
                currentTimeMillis,
                type,
                caller,
                totalWakeTime,
                WakeLockUtil.nullIfGmsOnly(namespaces),
                wlId,
                SystemClock.elapsedRealtime(),
                DeviceState.getDeviceId(ctx),
                callerPid,
                WakeLockUtil.nullIfGmsPackage(ctx.getPackageName()),
                DeviceState.getDeviceState(ctx),
                stopTime,
                exclude,
                false
        );

        sendEvent(ctx, event);
    }
}
