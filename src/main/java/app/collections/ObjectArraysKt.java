/*
 * Exposes Arrays.asList behind a Kotlin null check on the array.
 */
package app.collections;

import java.util.Arrays;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

abstract class ObjectArraysKt extends ArrayBuilderBase {
    public static <T> List<T> asList(final T[] array) {
        Intrinsics.checkNotNullParameter(array, "<this>");
        // The list is a fixed-size view backed by the array, so set writes through to the array,
        // and add or remove throw.
        final List list = Arrays.asList((T[])array);
        Intrinsics.checkNotNullExpressionValue(list, "asList(...)");
        return (List<T>)list;
    }
}
