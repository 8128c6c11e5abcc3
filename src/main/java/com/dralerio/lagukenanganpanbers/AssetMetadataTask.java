/*
 * Task that points a MediaMetadataRetriever at the byte range of one asset descriptor and reads
 * the track's tags through TrackInfo.read. onPostExecute delivers the result to the listener, or
 * null when the data source cannot be set.
 */
package com.dralerio.lagukenanganpanbers;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track in the app's assets (its one parameter, an opened asset) and hands them to the
 * listener. It closes the asset.
 */
final class AssetMetadataTask extends PendingTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoListener listener;

    AssetMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... assets) {
        AssetFileDescriptor asset = assets[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit the retriever to this asset's bytes, since the
            // descriptor can point into a larger file.
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        } catch (RuntimeException unreadable) {
            TrackInfo.release(retriever);
            // A null result still reaches the listener, which then gets no tags.
            return null;
        } finally {
            try {
                asset.close();
            } catch (IOException e) {
                // nothing more to free
            }
        }
        return TrackInfo.read(retriever);
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfoReceived(trackInfo);
    }
}
