/*
 * Sets the Android priority of whichever thread runs it, then runs the wrapped task. The priority
 * stays set after the task ends.
 */
package app.thread;

import android.os.Process;

final class PriorityRunnable implements Runnable {
    private final Runnable runnable;
    private final int priority;

    public PriorityRunnable(Runnable runnable, int priority) {
        this.runnable = runnable;
        this.priority = priority;
    }

    @Override
    public final void run() {
        Process.setThreadPriority(priority);
        runnable.run();
    }
}
