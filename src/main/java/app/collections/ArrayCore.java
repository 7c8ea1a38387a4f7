package app.collections;

import java.util.Collections;
import java.util.List;

abstract class ArrayCore extends CollectionsBuilderKt {
    /**
     * Fixed-size list over the given array (writes to the array show), or the empty list.
     */
    public static <T> List<T> listOf(final T... elements) {
        return elements.length > 0 ? ObjectArraysKt.asList(elements) : Collections.emptyList();
    }
}
