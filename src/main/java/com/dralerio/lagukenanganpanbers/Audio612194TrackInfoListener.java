/*
 * Listener that receives the tags read for an Audio612194 item. It closes dialog 3, writes the
 * title, tags and description into the activity's track-info fields, and opens dialog 2 on them.
 * Title and description always come from the item, never from the tags.
 */
package com.dralerio.lagukenanganpanbers;

/**
 * Fills the activity's track-info fields for item, then swaps dialog 3 for dialog 2.
 */
final class Audio612194TrackInfoListener implements TrackInfoListener {

    Audio612194TrackInfoListener(Audio612194 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    final Audio612194 activity;
    final AudioItem item;

    // Called with the track info read from the downloaded data (may be null).
    @Override
    public final void onTrackInfoReceived(TrackInfo ti) {
        activity.removeDialog(3);
        Audio612194.resetTrackInfo(activity);
        activity.trackInfoTitle = item.title;
        // A null ti still opens dialog 2, with artist, album and year set to empty strings rather
        // than null.
        if (ti != null) {
            activity.trackInfoArtist = ti.artist;
            activity.trackInfoAlbum = ti.album;
            activity.trackInfoYear = ti.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Shoutcast stays empty for a track whose tags were read.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio612194.refreshTrackInfoDisplay(activity);
        // The flag is set while the fields already hold this item's values, before dialog 2 opens.
        activity.showingTrackInfo = true;
        Audio612194.updateTrackInfoViews(activity);
        activity.showDialog(2);
    }
}
