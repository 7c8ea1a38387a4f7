/*
 * Read-only list view over an enum's values array. Membership and index queries take constant time
 * because each constant's ordinal is used as its expected position, so no scan is needed.
 */
package app.enums;

import java.io.Serializable;

import kotlin.collections.AbstractList;
import kotlin.collections.ArraysKt;
import kotlin.enums.EnumEntries;
import kotlin.jvm.internal.Intrinsics;

final class EnumEntryList<T extends Enum<T>> extends AbstractList<T> implements EnumEntries<T>, Serializable {
    /**
     * Lookups below assume the constant at index k has ordinal k, which holds for an enum's own
     * values array.
     */
    private final T[] entries;

    public EnumEntryList(T[] entries) {
        Intrinsics.checkNotNullParameter(entries, "entries");
        this.entries = entries;
    }

    @Override
    public final boolean contains(Object obj) {
        if (obj instanceof Enum) {
            return containsElement((T) obj);
        }
        return false;
    }

    @Override
    public int getSize() {
        return this.entries.length;
    }

    public boolean containsElement(T element) {
        Intrinsics.checkNotNullParameter(element, "element");
        // getOrNull gives null for an out-of-range ordinal, so a larger ordinal yields false
        // instead of throwing. The identity comparison rejects a constant from another enum type
        // that happens to share the ordinal.
        return ((Enum) ArraysKt.getOrNull(this.entries, element.ordinal())) == element;
    }

    @Override
    public T get(int index) {
        // Throws IndexOutOfBoundsException when index is negative or not below the array length.
        AbstractList.Companion.checkElementIndex$kotlin_stdlib(index, this.entries.length);
        return this.entries[index];
    }

    @Override
    public final int indexOf(Object obj) {
        if (obj instanceof Enum) {
            return indexOfElement((T) obj);
        }
        return -1;
    }

    public int indexOfElement(T element) {
        Intrinsics.checkNotNullParameter(element, "element");
        int ordinal = element.ordinal();
        // For example, a constant with ordinal 2 is found only if entries[2] is that same object;
        // otherwise the result is -1.
        return ((Enum) ArraysKt.getOrNull(this.entries, ordinal)) == element ? ordinal : -1;
    }

    @Override
    public final int lastIndexOf(Object obj) {
        if (obj instanceof Enum) {
            return lastIndexOfElement((T) obj);
        }
        return -1;
    }

    public int lastIndexOfElement(T element) {
        Intrinsics.checkNotNullParameter(element, "element");
        // Each constant appears once in an enum's values, so the last index always equals the
        // first.
        return indexOfElement(element);
    }
}
