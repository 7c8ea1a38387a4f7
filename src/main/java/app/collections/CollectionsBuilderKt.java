/*
 * Builds growable lists from arrays by wrapping the array in an ArrayWrapper collection and
 * copying it into an ArrayList.
 */
package app.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

abstract class CollectionsBuilderKt extends ArrayConversionsKt {
    public static final <T> Collection<T> asCollection(final T[] array, final boolean b) {
        Intrinsics.checkNotNullParameter(array, "<this>");
        return new ArrayWrapper<T>(array, b);
    }

    public static <T> List<T> listOfElements(final T... array) {
        Intrinsics.checkNotNullParameter(array, "elements");
        // An empty argument array skips the wrapper and yields a new empty ArrayList.
        if (array.length == 0) {
            return new ArrayList<T>();
        }
        return new ArrayList<T>(asCollection(array, true));
    }
}
