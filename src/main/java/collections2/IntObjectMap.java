/*
 * Maps int keys to objects using two parallel arrays whose used prefix is sorted by key, so
 * lookups, inserts and removals all start with SecurityInfo.binarySearch over the first size
 * slots. A negative search result is complemented to get the insertion point. Removal only marks
 * the value slot with the DELETED marker. Those slots are squeezed out later by compact(), which
 * runs before any index-based read, before size() answers, and in put when the arrays are full.
 */
package collections2;

public class IntObjectMap implements Cloneable {

    // Marks a removed entry; such slots are dropped by compact().
    private static final Object DELETED = new Object();
    /**
     * Number of used slots, counting DELETED ones until the next compact(); it is the search bound
     * for binarySearch.
     */
    private int size;

    /**
     * Set by remove and cleared by compact and clear, so compaction runs only after at least one
     * removal.
     */
    private boolean needsCompaction = false;

    /**
     * Ascending in the first size slots; a removed entry keeps its key here, so searches still
     * land on its slot.
     */
    private int[] keys;
    private Object[] values;


    public IntObjectMap() {
        this(10);
    }

    /**
     * Slides live entries left over DELETED ones in a single pass. For example, keys [1,3,5] with
     * values [a,DELETED,c] become keys [1,5] and values [a,c], with size 2.
     */
    private void compact() {
        int n = size;
        int i = 0; // read
        int j = 0; // write
        int[] keys2 = keys;
        Object[] values2 = values;
        for (; i < n; i++) {
            Object val = values2[i];
            if (val != DELETED) {
                if (i != j) {
                    keys2[j] = keys2[i];
                    values2[j] = val;
                    // Nulls the vacated value slot so it keeps no stale reference; the stale key
                    // past size is left and is never searched.
                    values2[i] = null;
                }
                j++;
            }
        }
        size = j;
        needsCompaction = false;
    }

    /**
     * Drops all entries but keeps the current arrays and capacity; only values are nulled, since
     * keys past size are never read.
     */
    public void clear() {
        int n = size;
        Object[] values2 = values;
        for (int i = 0; i < n; i++) {
            values2[i] = null;
        }
        size = 0;
        needsCompaction = false;
    }

    /**
     * Gives the clone its own arrays so later puts and removes do not affect the original; the
     * stored values themselves are shared.
     */
    public IntObjectMap clone() {
        try {
            IntObjectMap clone = (IntObjectMap)super.clone();
            clone.keys = keys.clone();
            clone.values = values.clone();
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public Object get(int key) {
        // Returns null both for an absent key and for a key mapped to null.
        return getOrDefault(key, null);
    }

    public Object getOrDefault(int key, Object valueIfKeyNotFound) {
        int i = SecurityInfo.binarySearch(keys, size, key);
        if (i >= 0) { // if i < 0, nothing has been found
            Object matchingObject = values[i];
            // A key that was found but removed is treated as absent.
            if (matchingObject != DELETED) {
                return matchingObject;
            }
        }
        return valueIfKeyNotFound;

    }

    /**
     * Compacts first so that index counts only live entries, in ascending key order.
     */
    public int keyAt(int index) {
        if (needsCompaction) {
            compact();
        }
        return keys[index];
    }


    public void put(int key, Object value) {
        int i = SecurityInfo.binarySearch(keys, size, key);

        if (i >= 0) {
            // Found, replace the value and return
            values[i] = value;
        } else {
            // The complement recovers the insertion point; for example, i = -3 gives insert = 2.
            int insert = ~i;

            // If the key's sorted position holds a removed entry, reusing it keeps the order with
            // no shifting and no change to size.
            if (insert < size && values[insert] == DELETED) {
                /*
                 * We found a tombstone -- we can immediately put it here.
                 */
                keys[insert] = key;
                values[insert] = value;
                return;
            }

            // When full, it first tries to reclaim removed slots rather than grow; the old
            // insertion point is stale after entries move.
            if (needsCompaction && size >= keys.length) {
                compact();

                // Compaction moved the entries, so search for the insertion point again.
                insert = ~SecurityInfo.binarySearch(keys, size, key);
            }

            if (size >= keys.length) {
                // Grows to SecurityInfo.idealIntArraySize(size + 1) and copies the old contents
                // over.
                int newLength = SecurityInfo.idealIntArraySize(size + 1);

                int[] newKeys = new int[newLength];
                Object[] newValues = new Object[newLength];

                System.arraycopy(keys, 0, newKeys, 0, keys.length);
                System.arraycopy(values, 0, newValues, 0, values.length);

                keys = newKeys;
                values = newValues;
            }

            // Shifts the tail right by one to open the slot; for example, size 4 and insert 1 move
            // three entries.
            if (size - insert != 0) {
                System.arraycopy(keys, insert, keys, insert + 1, size - insert);
                System.arraycopy(values, insert, values, insert + 1, size - insert);
            }

            keys[insert] = key;
            values[insert] = value;
            size++;
        }
    }


    /**
     * An absent or already removed key changes nothing; otherwise the slot stays until compaction.
     */
    public void remove(int key) {
        int i = SecurityInfo.binarySearch(keys, size, key);
        if (i >= 0) {
            if (values[i] != DELETED) {
                values[i] = DELETED;
                needsCompaction = true;
            }
        }
    }

    public int size() {
        if (needsCompaction) {
            compact();
        }
        return size;
    }

    public Object valueAt(int index) {
        if (needsCompaction) {
            compact();
        }
        return values[index];
    }

    public IntObjectMap(int capacity) {
        if (capacity == 0) {
            this.keys = SecurityInfo.EMPTY_INTS;
            this.values = SecurityInfo.EMPTY_OBJECTS;
        } else {
            capacity = SecurityInfo.idealIntArraySize(capacity);
            this.keys = new int[capacity];
            this.values = new Object[capacity];
        }
    }

    public String toString() {
        // size() compacts first, so the loop below walks only live entries.
        if (size() <= 0) {
            return "{}";
        }
        StringBuilder buffer = new StringBuilder(size * 28);
        buffer.append('{');
        for (int i = 0; i < size; ++i) {
            if (i > 0) {
                buffer.append(", ");
            }
            int key = keyAt(i);
            buffer.append(key);
            buffer.append('=');
            Object value = valueAt(i);
            // A map stored as its own value is printed as a label, which avoids endless recursion.
            if (value != this) {
                buffer.append(value);
            } else {
                buffer.append("(this Map)");
            }
        }
        buffer.append('}');
        return buffer.toString();
    }
}
