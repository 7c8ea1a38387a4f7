/*
 * Builds the JDK executors behind ExecutorProvider's default factory, each wrapped by Executors so
 * callers cannot cast it back and reconfigure the pool.
 */
package concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Default [ExecutorFactory] backed by [java.util.concurrent.Executors].
 */
final class DefaultExecutorFactory implements ExecutorFactory {
    @Override
    public final ScheduledExecutorService newScheduledExecutor(int poolSize, ThreadFactory tf, int statusCode) {
        // The scheduled pool is created with a single core thread.
        return Executors.unconfigurableScheduledExecutorService(Executors.newScheduledThreadPool(1, tf));
    }

    @Override
    public final ExecutorService newSingleThreadExecutor(ThreadFactory tf, int statusCode) {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue(), tf);
        // Letting the one core thread time out frees it after 60 idle seconds, and a later task
        // starts a fresh thread.
        executor.allowCoreThreadTimeOut(true);

        return Executors.unconfigurableExecutorService(executor);
    }

}
