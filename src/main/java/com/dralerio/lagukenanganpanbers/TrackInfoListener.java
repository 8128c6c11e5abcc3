package com.dralerio.lagukenanganpanbers;

/**
 * Told the tags that a metadata task read from a track.
 */
interface TrackInfoListener {

    /** trackInfo is null when nothing could be read. */
    void onTrackInfoReceived(TrackInfo trackInfo);
}
