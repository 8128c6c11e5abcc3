/*
 * Fixed answers for the cache settings: every query returns true, so no check against them ever
 * blocks caching or downloading.
 */
package com.dralerio.lagukenanganpanbers;

/**
 * The cache's settings. The app offers no choice: caching and downloading are always allowed.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    public static boolean canDownload() {
        return true;
    }

    public static boolean isCacheEnabled() {
        return true;
    }

    public static boolean isDownloadAllowed() {
        return true;
    }
}
