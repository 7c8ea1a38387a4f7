package app.collections;

/**
 * Declares no members; everything comes from CollectionOps.
 */
abstract class CollectionOpsBase extends CollectionOps {
}
