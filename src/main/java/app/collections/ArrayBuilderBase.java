/*
 * Empty abstract base that ObjectArraysKt and CollectionOpsBase extend.
 */
package app.collections;

abstract class ArrayBuilderBase {
}
