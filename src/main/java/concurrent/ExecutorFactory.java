package concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

/**
 * Abstraction over the JDK [java.util.concurrent.Executors] factory methods.
 */
public interface ExecutorFactory {
    /**
     * Creates a new single scheduled thread executor.
     *
     * @param poolSize scheduled pool size (ignored by some implementations)
     * @param tf thread factory
     * @param statusCode status code
     * @return scheduled executor instance
     */
    public ScheduledExecutorService newScheduledExecutor(int poolSize, ThreadFactory tf, int statusCode);

    /**
     * Creates a new single-thread executor.
     *
     * @param tf thread factory
     * @param statusCode status code
     * @return executor instance
     */
    public ExecutorService newSingleThreadExecutor(ThreadFactory tf, int statusCode);

}
