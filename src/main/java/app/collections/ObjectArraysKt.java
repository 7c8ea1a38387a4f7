package app.collections;

import java.util.List;

abstract class ObjectArraysKt extends ArrayFunctionsBase {
    public static <T> List<T> asList(final T[] array) {
        l2.d_2.e(array, "<this>");
        // Unchecked cast; element types are not verified at runtime.
        final List list = ArrayAdapter.asList((T[])array);
        l2.d_2.d(list, "asList(...)");
        return (List<T>)list;
    }
}
