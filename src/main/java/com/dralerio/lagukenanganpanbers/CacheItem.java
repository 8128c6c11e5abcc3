/*
 * A mutable record of one cached audio file, made blank by empty() and then filled in field by
 * field: status follows CacheState and downloaded marks the finished file.
 */
package com.dralerio.lagukenanganpanbers;

/**
 * One entry of an AudioCacheMap: the name of its file in the cache directory, its status, and the
 * flag that marks its download as complete and kept.
 */
public class CacheItem {

    /**
     * Where an item stands in downloading and playing.
     */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED,
        STOPPED
    }

    /**
     * Name of the item's file in the cache directory; empty while it has none.
     */
    public String fileName = "";

    public CacheState status = CacheState.NONE;

    /**
     * Set once the item's file is completely downloaded.
     */
    public boolean downloaded;

    int size;

    /**
     * Each call gives a new item, so callers never share one.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
