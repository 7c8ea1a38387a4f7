/*
 * Public, member-less end of the ArrayOpsBase → ArrayOps chain.
 */
package app.collections;

public abstract class ArrayUtils extends ArrayOpsBase {
}
