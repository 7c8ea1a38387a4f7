package app.clock;

/**
 * Wall time in epoch milliseconds; it can jump when the user or the network sets the clock.
 */
public class WallClock implements Clock {
    @Override
    public long getTime() {
        return System.currentTimeMillis();
    }
}
