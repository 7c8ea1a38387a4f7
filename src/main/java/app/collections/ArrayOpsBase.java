/*
 * Empty abstract link between ArrayOps and the public ArrayUtils.
 */
package app.collections;

abstract class ArrayOpsBase extends ArrayOps {
}
