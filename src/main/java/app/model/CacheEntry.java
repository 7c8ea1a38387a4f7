package app.model;

/**
 * One of the two entries a CachePair holds.
 */
public class CacheEntry {
}
