package app.collections;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

abstract class ArrayConversionsKt {
    public static final <T> T[] copyOfArray(final T[] array, final boolean b) {
        l2.d_2.e(array, "<this>");
        // Returns the same array only when allowed and its class is exactly Object[]. String[] is
        // copied.
        if (b && l2.d_2.a(array.getClass(), (Object)Object[].class)) {
            return array;
        }
        // The copy is always typed Object[], whatever the input's component type.
        final Object[] copy = Arrays.copyOf(array, array.length, (Class<? extends Object[]>)Object[].class);
        l2.d_2.d((Object)copy, "copyOf(...)");
        return (T[])copy;
    }

    public static <T> List<T> singletonListOf(final T t) {
        // Immutable list of one element, which may be null.
        final List singletonList = Collections.singletonList((T)t);
        l2.d_2.d(singletonList, "singletonList(...)");
        return singletonList;
    }
}
