/*
 * Base for key type managers. The constructor indexes the given factories by the primitive class
 * each one produces and takes the first factory's class as the primary primitive. Subclasses
 * supply the type URL.
 */
package keys;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class KeyTypeManager {

    public abstract static class KeyFactory {

        private final Class primitiveClass;

        public KeyFactory(Class primitiveClass) {
            this.primitiveClass = primitiveClass;
        }

        final Class getPrimitiveClass() {
            return this.primitiveClass;
        }
    }

    private final Class keyClass;
    private final Class primitiveClass;
    private final Map factories;

    protected KeyTypeManager(Class keyClass, KeyFactory... keyFactories) {
        this.keyClass = keyClass;
        Map factoryMap = new HashMap();

        // Two factories for the same primitive class are rejected with IllegalArgumentException.
        for(KeyFactory factory : keyFactories) {
            if (factoryMap.containsKey(factory.getPrimitiveClass())) {
                throw new IllegalArgumentException("KeyTypeManager constructed with duplicate factories for primitive " + factory.getPrimitiveClass().getCanonicalName());
            }

            factoryMap.put(factory.getPrimitiveClass(), factory);
        }

        // With no factories the primary primitive is Void.class, and the map wrapped as
        // unmodifiable is empty.
        if (keyFactories.length > 0) {
            this.primitiveClass = keyFactories[0].getPrimitiveClass();
        } else {
            this.primitiveClass = Void.class;
        }

        this.factories = Collections.unmodifiableMap(factoryMap);
    }

    /**
     * The type URL that binds key templates to this manager.
     */
    public abstract String getKeyType();

}
