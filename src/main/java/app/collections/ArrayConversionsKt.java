/*
 * Null-checked array and list helpers built on java.util calls; CollectionsBuilderKt inherits
 * them.
 */
package app.collections;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

abstract class ArrayConversionsKt {
    /**
     * When b is true and the array's runtime type is exactly Object[], the same array is returned
     * uncopied. Otherwise every element is copied into a new Object[] of equal length. For
     * example, a String[] always gets a copy, even when b is true.
     */
    public static final <T> T[] copyOfArray(final T[] array, final boolean b) {
        Intrinsics.checkNotNullParameter(array, "<this>");
        if (b && Intrinsics.areEqual(array.getClass(), (Object)Object[].class)) {
            return array;
        }
        final Object[] copy = Arrays.copyOf(array, array.length, (Class<? extends Object[]>)Object[].class);
        Intrinsics.checkNotNullExpressionValue((Object)copy, "copyOf(...)");
        return (T[])copy;
    }

    public static <T> List<T> singletonListOf(final T t) {
        final List singletonList = Collections.singletonList((T)t);
        Intrinsics.checkNotNullExpressionValue(singletonList, "singletonList(...)");
        return singletonList;
    }
}
