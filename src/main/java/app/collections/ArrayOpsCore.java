/*
 * Public abstract class extending ArrayCore; declares no members itself.
 */
package app.collections;

public abstract class ArrayOpsCore extends ArrayCore {
}
