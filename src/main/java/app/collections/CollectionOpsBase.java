package app.collections;

/**
 * Declares no members.
 */
abstract class CollectionOpsBase extends ArrayBuilderBase {
}
