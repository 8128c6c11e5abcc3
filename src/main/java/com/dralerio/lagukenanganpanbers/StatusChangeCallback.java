/*
 * Implementers get the changed item's key and its new CacheState.
 */
package com.dralerio.lagukenanganpanbers;

/**
 * Told by an AudioCacheMap whenever the status of one of its items changes.
 */
public interface StatusChangeCallback {

    void onStatusChanged(String key, CacheItem.CacheState status);
}
