package collections;

import java.util.HashMap;

/**
 * A weak collection that additionally holds a hash table.
 */
public class HashedCollection extends WeakCollection {
	/**
	 * Table by key.
	 */
	private HashMap table;

	/**
	 * Create this collection with an empty hash table.
	 */
	public HashedCollection() {
		// The table starts empty and nothing in this class fills it.
		this.table = new HashMap();
	}
}
