/*
 * Null-checked lookups on object arrays; containsElement is answered by the linear scan in
 * indexOfElement.
 */
package app.collections;

import kotlin.jvm.internal.Intrinsics;

abstract class ArrayFunctionsKt extends ObjectArraysKt {
    public static final <T> boolean containsElement(final T[] array, final T t) {
        Intrinsics.checkNotNullParameter(array, "<this>");
        return indexOfElement(array, t) >= 0;
    }

    public static <T> T getOrNull(final T[] array, final int n) {
        Intrinsics.checkNotNullParameter(array, "<this>");
        // Out-of-range indexes give null instead of an exception: for a length-3 array, n = -1 or
        // n = 3 both return null.
        if (n < 0 || n >= array.length) {
            return null;
        }
        return array[n];
    }

    /**
     * Returns the first matching index, or -1. A null target is compared with ==, and any other
     * target with equals. For example, searching [a, null, b] for null returns 1.
     */
    public static final <T> int indexOfElement(final T[] array, final T t) {
        Intrinsics.checkNotNullParameter(array, "<this>");
        int i = 0;
        if (t == null) {
            for (int length = array.length, j = 0; j < length; ++j) {
                if (array[j] == null) {
                    return j;
                }
            }
        }
        else {
            for (int length2 = array.length; i < length2; ++i) {
                if (Intrinsics.areEqual(t, array[i])) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Returns null both for arrays whose length is not 1 and for a one-element array holding null.
     */
    public static <T> T singleOrNull(final T[] array) {
        Intrinsics.checkNotNullParameter(array, "<this>");
        Object o;
        if (array.length == 1) {
            o = array[0];
        }
        else {
            o = null;
        }
        return (T)o;
    }
}
