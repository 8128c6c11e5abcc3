/*
 * Opens the URL with MediaMetadataRetriever in the background, lets TrackInfo.read turn it into a
 * TrackInfo, and passes the result to the listener on the main thread.
 */
package com.dralerio.lagukenanganpanbers;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track at a URL (its one parameter) and hands them to the listener.
 */
final class MetadataTask extends PendingTask<String, TrackInfo> {

    private final TrackInfoListener listener;

    MetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
        } catch (RuntimeException unreadable) {
            // When the source cannot be opened, the retriever goes to TrackInfo.release and the
            // listener receives null.
            TrackInfo.release(retriever);
            return null;
        }
        return TrackInfo.read(retriever);
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfoReceived(trackInfo);
    }
}
