package concurrent;

/**
 * Holds the [ExecutorFactory] used to create executor instances.
 */
public abstract class ExecutorProvider {
    private static final ExecutorFactory DEFAULT_FACTORY = new DefaultExecutorFactory();

    /**
     * The field is volatile so every thread sees the current factory. It starts as the default
     * factory.
     */
    private static volatile ExecutorFactory factory = DEFAULT_FACTORY;

    /**
     * Returns the current executor factory.
     *
     * @return active factory
     */
    public static ExecutorFactory getFactory() {
        return factory;
    }

}
