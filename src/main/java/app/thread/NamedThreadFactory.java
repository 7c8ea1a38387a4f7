/*
 * Creates threads from the platform's default ThreadFactory. Each thread gets the factory's fixed
 * name, and its task is wrapped in PriorityRunnable so the new thread sets its own priority when
 * it starts. All threads from one factory share the same name.
 */
package app.thread;

import android.os.Process;

import util.NullChecks;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class NamedThreadFactory implements ThreadFactory {

    private final ThreadFactory threadFactory = Executors.defaultThreadFactory();
    private final String name;
    private final int priority;

    public NamedThreadFactory(String name) {
        this(name, Process.THREAD_PRIORITY_DEFAULT);
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread thread = threadFactory.newThread(new PriorityRunnable(r, Process.THREAD_PRIORITY_DEFAULT));
        thread.setName(name);
        return thread;
    }

    // The priority argument is ignored; threads always run at the default priority.
    private NamedThreadFactory(String name, int priority) {
        this.name = (String) NullChecks.requireNonNull(name, "Name must not be null");
        this.priority = Process.THREAD_PRIORITY_DEFAULT;
    }

}
