package collections;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A collection that holds no elements itself. Every cursor and iterator it
 * creates is registered in a weak table.
 */
public class WeakCollection implements Iterable {

    /**
     * Keys are the cursors and iterators handed out; values are always FALSE. A weak table lets
     * them be collected once callers drop them.
     */
    private WeakHashMap entries;
    /**
     * Never changed after construction, so size() always returns zero.
     */
    private int size;

    public WeakCollection() {
	super();
	entries = new WeakHashMap();
	size = 0;
    }

    /**
     * Look up the first record.
     * 
     * @return Always null.
     */
    public Map.Entry firstEntry() {
	// No entries are ever stored, so there is no first record.
	return null;
    }

    /**
     * Create a cursor object that traverses the elements in the collection.
     * This cursor is registered to the collection's weak table.
     * 
     * @return The cursor for the collection.
     */
    public EmptyIterator createCursor() {
	// first construct the cursor
	EmptyIterator cursor = new EmptyIterator();
	// now register the cursor
	entries.put(cursor, Boolean.FALSE);
	// and finally return the cursor
	return cursor;
    }

    /**
     * Test if another collection equals this collection. This is the case if
     * the other collection has equal size, and all elements are equal. The
     * elements are compared in their sequence.
     * 
     * @param other
     *            The other collection.
     * @return true, if other is a collection with equal size and equal
     *         elements.
     */
    @Override
    public boolean equals(Object other) {
	// test if an object with the same identity is given
	if (other == this) {
	    // objects with same identity are equal
	    return true;
	}
	// test if other object is not a collection object
	if (!(other instanceof WeakCollection)) {
	    // objects of other type are not equal
	    return false;
	}
	// here other is definitely a collection
	WeakCollection list = (WeakCollection) other;
	// test if other list has same size
	if (size() != list.size()) {
	    // other list has different size
	    return false;
	}
	// now get the iterators to compare the elements
	Iterator moving = iterator();
	// Calling iterator() registers one more iterator in each collection's weak table.
	Iterator arriving = list.iterator();
	// Both iterators report no elements at once, so the loop body never runs for two
	// WeakCollection objects.
	while (moving.hasNext() && arriving.hasNext()) {
	    // get the next element
	    Map.Entry element = (Map.Entry) moving.next();
	    // get the element in the other list
	    Object secondElement = arriving.next();
	    // test if the elements are different
	    if ((element == null && secondElement != null)
		    || (element != null && !element.equals(secondElement))) {
		// the elements are different
		return false;
	    }
	}
	// here all elements are equal, and other collection has same size
	return !(moving.hasNext() || arriving.hasNext());
    }

    /**
     * Create hash code for this collection.
     * 
     * @return Hash value of the collection.
     */
    @Override
    public int hashCode() {
	// we just add the hashCodes of the elements
	int total = 0;
	// The loop never runs because the iterator is empty, so the hash is always zero, which matches
	// equals treating all instances alike.
	for (Iterator it = iterator(); it.hasNext();) {
	    Map.Entry element = (Map.Entry) it.next();
	    total += element.hashCode();
	}
	return total;
    }

    /**
     * Create an iterator and register it in the collection's weak table.
     * 
     * @return Iterator for sequential traversal of the collection.
     */
    @Override
    public Iterator iterator() {
	// new cursor with no current state
	WeakCollection.StartIterator startIterator = new WeakCollection.StartIterator(
		null, null);
	// register the iterator
	entries.put(startIterator, Boolean.FALSE);
	// and return the iterator
	return startIterator;
    }

    /**
     * Means to count the number of elements in the list.
     * 
     * @return int The length of the list.
     */
    public int size() {
	return size;
    }

    /**
     * Create a string describing this list.
     * 
     * @return The elements of the list, separated by commas and enclosed in
     *         brackets.
     */
    @Override
    public String toString() {
	// get a string buffer object
	StringBuilder result = new StringBuilder();
	// get a simple iterator
	Iterator elements = iterator();
	// With no elements the result is always "[]".
	result.append("[");
	// scan the elements
	while (elements.hasNext()) {
	    // get the next element
	    Map.Entry element = (Map.Entry) elements.next();
	    // output the element
	    result.append(element.toString());
	    // add a separator if there is something behind
	    if (elements.hasNext()) {
		result.append(", ");
	    }
	}
	result.append("]");
	return result.toString();
    }

    /**
     * Has no members of its own; Map.Entry methods are left to subclasses.
     */
    abstract static class AbstractEntry implements Map.Entry {
    }

    /**
     * Iterator that starts at the beginning of the collection.
     */
    static class StartIterator extends BaseIterator {

	/**
	 * Both arguments are passed on and not kept; iterator() passes null for each.
	 */
	StartIterator(AbstractEntry current, AbstractEntry next) {
	    super(current, next);
	}

    }

    /**
     * Cursor object that is handed out by createCursor. It never yields an
     * element.
     */
    private class EmptyIterator implements Iterator {

	/**
	 * Constructs a cursor for the collection.
	 */
	EmptyIterator() {
	    super();
	    // create empty cursor
	    this.first = true;
	}

	/**
	 * Set to true by the constructor and cleared by the first next(); nothing reads it.
	 */
	private boolean first;

	/**
	 * Get the record at the cursor position.
	 * 
	 * @return Always null.
	 */
	@Override
	public Map.Entry next() {
	    // Returns null rather than throwing NoSuchElementException, even though hasNext is always
	    // false.
	    if (first) {
		first = false;
	    }
	    return null;
	}

	/**
	 * Test if the cursor has a next element.
	 * 
	 * @return boolean Always false.
	 */
	@Override
	public boolean hasNext() {
	    return false;
	}
    }

    /**
     * The class defines basics methods that can be used for implementing an
     * iterator.
     */
    private static abstract class BaseIterator implements Iterator {
	/**
	 * Create basic iterator object.
	 * 
	 * @param current
	 *            The cursor's current record entry.
	 * @param next
	 *            The next record entry.
	 */
	BaseIterator(AbstractEntry current, AbstractEntry next) {
	    // The current and next entries are not stored.
	    super();
	}

	/**
	 * Find the current element.
	 * 
	 * @return Always null.
	 */
	private AbstractEntry currentEntry() {
	    return null;
	}

	/**
	 * Calls currentEntry only for its result, which is discarded; next always returns null.
	 */
	@Override
	public Map.Entry next() {
	    currentEntry();
	    return null;
	}

	/**
	 * Test if a next element exists.
	 * 
	 * @return boolean Always false.
	 */
	@Override
	public boolean hasNext() {
	    return false;
	}
    }

}
