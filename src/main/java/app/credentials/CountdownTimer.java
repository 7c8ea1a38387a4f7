/*
 * A lazily created single countdown that measures remaining time against a timeout. Long.MAX_VALUE
 * in startTime marks it as not started, and the first getRemainingTime after creation or reset
 * starts the clock. isExpired restarts the clock when time has run out, so each timeout period
 * reports expiry once.
 */
package app.credentials;

public class CountdownTimer {

    private static CountdownTimer instance = null;
    private long startTime = Long.MAX_VALUE;
    private int timeoutMillis;

    private CountdownTimer() {
    }

    public static CountdownTimer getInstance() {
        if (instance == null) {
            instance = new CountdownTimer();
        }
        return instance;
    }

    public void setTimeoutMillis(int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    public long getRemainingTime() {
        if (this.startTime == Long.MAX_VALUE) {
            this.startTime = System.currentTimeMillis();
        }
        // Example: with a timeout of 5000 and 6000 ms elapsed this returns -1000, which isExpired
        // treats as expired.
        return ((long) this.timeoutMillis) - (System.currentTimeMillis() - this.startTime);
    }

    public boolean isExpired() {
        if (getRemainingTime() < 0) {
            this.startTime = System.currentTimeMillis();
            return true;
        }
        return false;
    }

    public void reset() {
        this.startTime = Long.MAX_VALUE;
    }
}
