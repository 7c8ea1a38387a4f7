package app.collections;

abstract class ArrayFunctionsKt extends ObjectArraysKt {
    public static final <T> boolean containsElement(final T[] array, final T t) {
        l2.d_2.e(array, "<this>");
        // A null t matches null slots.
        return indexOfElement(array, t) >= 0;
    }

    public static <T> T getOrNull(final T[] array, final int n) {
        l2.d_2.e(array, "<this>");
        // Negative or too-large indexes give null instead of throwing.
        if (n < 0 || n >= array.length) {
            return null;
        }
        return array[n];
    }

    public static final <T> int indexOfElement(final T[] array, final T t) {
        l2.d_2.e(array, "<this>");
        int i = 0;
        // Null is searched separately; the first null slot wins.
        if (t == null) {
            for (int length = array.length, j = 0; j < length; ++j) {
                if (array[j] == null) {
                    return j;
                }
            }
        }
        else {
            for (int length2 = array.length; i < length2; ++i) {
                if (l2.d_2.a(t, array[i])) {
                    return i;
                }
            }
        }
        // Also -1 for an empty array.
        return -1;
    }

    public static <T> T singleOrNull(final T[] array) {
        l2.d_2.e(array, "<this>");
        Object o;
        // Null for empty or multi-element arrays, and also when the single element is null.
        if (array.length == 1) {
            o = array[0];
        }
        else {
            o = null;
        }
        return (T)o;
    }
}
