/*
 * Wraps an enum's values array in a read-only EnumEntries list and rejects a null array up front.
 */
package app.enums;

import kotlin.enums.EnumEntries;
import kotlin.jvm.internal.Intrinsics;

public abstract class EnumEntriesKt {
    public static final <T extends Enum<T>> EnumEntries<T> enumEntries(T[] entries) {
        Intrinsics.checkNotNullParameter(entries, "entries");
        return new EnumEntryList<>(entries);
    }
}
