package com.dralerio.lagukenanganpanbers;

/**
 * Fills the activity's track-info fields for mi, then swaps dialog 3 for dialog 2.
 */
final class Audio612194$17 implements TrackInfoListener {

    Audio612194$17(Audio612194 audio612194, AudioItem i) {
        super();
        this$0 = audio612194;
        mi = i;
    }
    final Audio612194 this$0;
    final AudioItem mi;

    // Called with the track info read from the downloaded data (may be null).
    @Override
    public final void onTrackInfoReceived(TrackInfo ti) {
        this$0.removeDialog(3);
        Audio612194.resetTrackInfo(this$0);
        this$0.trackInfoTitle = mi.title;
        // A null ti still opens dialog 2, with artist, album and year set to empty strings rather
        // than null.
        if (ti != null) {
            this$0.trackInfoArtist = ti.artist;
            this$0.trackInfoAlbum = ti.album;
            this$0.trackInfoYear = ti.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = mi.description;
        Audio612194.refreshTrackInfoDisplay(this$0);
        this$0.showingTrackInfo = true;
        Audio612194.updateTrackInfoViews(this$0);
        this$0.showDialog(2);
    }
}
