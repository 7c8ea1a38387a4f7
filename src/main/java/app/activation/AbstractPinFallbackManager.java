/*
 * Holds the platform's fallback PIN generator behind a static instance that a subclass must set;
 * getInstance throws IllegalStateException until then.
 */
package app.activation;

import java.util.Map;

public abstract class AbstractPinFallbackManager {

    protected static AbstractPinFallbackManager instance;

    public static AbstractPinFallbackManager getInstance() {
        if (instance != null) {
            return instance;
        }

        throw new IllegalStateException("AbstractPinFallbackManager not initialized");
    }

    public abstract Map.Entry generateFallbackPin(String value, String key, String context, int mode);
}
