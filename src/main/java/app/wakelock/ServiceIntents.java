package app.wakelock;

import android.content.ComponentName;

/**
 * The service that receives logged wake lock events.
 */
abstract class ServiceIntents {
    static final ComponentName serviceComponent =
            new ComponentName("com.google.android.gms", "com.google.android.gms.common.stats.GmsCoreStatsService");
}
