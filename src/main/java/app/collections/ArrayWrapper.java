package app.collections;

import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Read-only collection view of an array; toArray hands out a copy typed Object[], or the array
 * itself when isVarargs says it is a fresh varargs array of that exact type.
 */
final class ArrayWrapper<T> extends AbstractCollection<T> {
    private final T[] values;
    private final boolean isVarargs;

    ArrayWrapper(T[] values, boolean isVarargs) {
        this.values = values;
        this.isVarargs = isVarargs;
    }

    @Override
    public int size() {
        return values.length;
    }

    @Override
    public Iterator<T> iterator() {
        return Arrays.asList(values).iterator();
    }

    @Override
    public Object[] toArray() {
        return ArrayConversionsKt.copyOfArray(values, isVarargs);
    }
}
