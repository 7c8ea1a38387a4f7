/*
 * Reports milliseconds since boot via SystemClock.elapsedRealtime, so changing the device's wall
 * clock does not move it.
 */
package app.clock;

import com.google.android.datatransport.runtime.time.Clock;
import android.os.SystemClock;

public class ElapsedClock implements Clock {
    @Override
    public long getTime() {
        return SystemClock.elapsedRealtime();
    }
}
