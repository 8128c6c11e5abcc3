/*
 * Holds the artist, album and year tags of one track, filled by read from a MediaMetadataRetriever
 * whose data source the caller has already set. read always releases the retriever, even when a
 * lookup throws, so each retriever serves a single read.
 */
package com.dralerio.lagukenanganpanbers;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * A track's artist, album and year, as its tags give them (null where a tag is missing).
 */
final class TrackInfo {

    final String artist;
    final String album;
    final String year;

    private TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** Reads the tags of the retriever's data source and releases it; null when it has none of them. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        try {
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // Any one tag is enough to build a TrackInfo. The caller gets null only when all three
            // are missing, which listeners take as nothing read.
            if (artist == null && album == null && year == null) {
                return null;
            }
            return new TrackInfo(artist, album, year);
        } finally {
            release(retriever);
        }
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // released as far as it goes
        }
    }
}
