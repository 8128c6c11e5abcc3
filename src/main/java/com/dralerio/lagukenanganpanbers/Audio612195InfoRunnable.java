/*
 * Runnable that closes dialog 3 and opens dialog 2 on Audio612195 with just the item's own fields,
 * for when there are no fetched tags.
 */
package com.dralerio.lagukenanganpanbers;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast are
 * blank.
 */
final class Audio612195InfoRunnable implements Runnable {

    Audio612195InfoRunnable(Audio612195 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    final Audio612195 activity;
    final AudioItem item;

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio612195.resetTrackInfo(activity);
        Audio612195.updateTrackInfoViews(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // All fields are set before showingTrackInfo and showDialog(2), so dialog 2 opens on this
        // item's values.
        Audio612195.refreshTrackInfoDisplay(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
