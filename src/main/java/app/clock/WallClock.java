/*
 * Reports epoch milliseconds from System.currentTimeMillis, which moves whenever the device time
 * changes.
 */
package app.clock;

import com.google.android.datatransport.runtime.time.Clock;

public class WallClock implements Clock {
    @Override
    public long getTime() {
        return System.currentTimeMillis();
    }
}
