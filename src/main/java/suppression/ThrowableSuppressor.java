package suppression;

import kotlin.collections.ArraysKt;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Objects;

/**
 * Base suppressor that adds suppressed throwables reflectively when supported.
 */
public abstract class ThrowableSuppressor {
    /**
     * Adds a suppressed throwable to the target exception when the runtime supports it.
     *
     * @param cause the primary throwable
     * @param exception the throwable to suppress
     * @throws IllegalAccessException if reflection access fails
     * @throws InvocationTargetException if the reflective call fails
     */
    public void addSuppressed(Throwable cause, Throwable exception) throws IllegalAccessException, InvocationTargetException {
        // Both arguments are checked before the cache is touched, so a null fails with the
        // parameter's name whatever the runtime supports.
        Objects.requireNonNull(cause, "cause");
        Objects.requireNonNull(exception, "exception");

        // The holder class is initialized on first use only, so the method lookup runs once and
        // its result is shared by every instance.
        var reflectionCache = ReflectionCache.INSTANCE;

        // When no matching method was found, this call does nothing: the exception is not attached
        // and no error is raised.
        if (null != reflectionCache.addSuppressedMethod) {
            reflectionCache.addSuppressedMethod.invoke(cause, exception);
        }
    }

    /**
     * Caches reflective throwable suppression methods.
     */
    private static final class ReflectionCache {
        public static final ReflectionCache INSTANCE = new ReflectionCache();

        public final Method addSuppressedMethod;
        public final Method getSuppressedMethod;

        private ReflectionCache() {
            // getMethods returns only public methods, including inherited ones, so the lookup sees
            // what any caller could invoke.
            var throwableMethods = Throwable.class.getMethods();
            Method tempAddSuppressedMethod = null;

            for (var throwableMethod : Objects.requireNonNull(throwableMethods)) {
                if (Objects.equals(throwableMethod.getName(), "addSuppressed")) {
                    var parameterTypes = throwableMethod.getParameterTypes();
                    if (Objects.equals(ArraysKt.singleOrNull(parameterTypes), Throwable.class)) {
                        tempAddSuppressedMethod = throwableMethod;
                        break;
                    }
                }
            }

            this.addSuppressedMethod = tempAddSuppressedMethod;

            Method tempGetSuppressedMethod = null;

            // The first method named getSuppressed is taken without checking its parameters.
            for (var throwableMethod : throwableMethods) {
                if (Objects.equals(throwableMethod.getName(), "getSuppressed")) {
                    tempGetSuppressedMethod = throwableMethod;
                    break;
                }
            }

            this.getSuppressedMethod = tempGetSuppressedMethod;
        }
    }
}
