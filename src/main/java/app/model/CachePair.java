/*
 * Holds two CacheEntry values set once by the constructor; no setters exist, so getFirst and
 * getSecond return them unchanged.
 */
package app.model;

public class CachePair {
    private CacheEntry first;
    private CacheEntry second;
    /**
     * Arguments are stored as given without null checks, so a null entry comes back as null.
     */
    public CachePair(CacheEntry firstCacheEntry,CacheEntry secondCacheEntry) {
        this.first=firstCacheEntry;
        this.second=secondCacheEntry;
    }

    public CacheEntry getSecond() {
        return second;
    }

    public CacheEntry getFirst() {
        return first;
    }
}
