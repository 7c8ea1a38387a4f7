/*
 * Empty abstract link between CollectionOpsBase and ArrayOpsBase.
 */
package app.collections;

abstract class ArrayOps extends CollectionOpsBase {
}
