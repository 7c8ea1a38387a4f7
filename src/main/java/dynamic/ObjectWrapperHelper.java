package dynamic;

import android.os.IBinder;

/**
 * Wraps an object of this process as an ObjectWrapper binder, and gets it back out of one.
 */
public final class ObjectWrapperHelper extends ObjectWrapper.ObjectWrapperStub {
    private final Object wrapped;

    private ObjectWrapperHelper(Object wrapped) {
        this.wrapped = wrapped;
    }

    public static ObjectWrapper wrap(Object object) {
        return new ObjectWrapperHelper(object);
    }

    /**
     * Only a wrapper made by wrap in this process can be opened; any other throws
     * IllegalArgumentException.
     */
    public static Object unwrap(ObjectWrapper wrapper) {
        IBinder binder = wrapper.asBinder();
        if (binder instanceof ObjectWrapperHelper) {
            return ((ObjectWrapperHelper) binder).wrapped;
        }
        throw new IllegalArgumentException("Cannot unwrap an object of another process");
    }
}
