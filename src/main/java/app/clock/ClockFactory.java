/*
 * Makes a new WallClock or ElapsedClock on each call for the two clock factories in this package.
 */
package app.clock;

import com.google.android.datatransport.runtime.time.Clock;

public abstract class ClockFactory {

    static Clock createWallClock() {
        return new WallClock();
    }

    static Clock createElapsedClock() {
        return new ElapsedClock();
    }
}
