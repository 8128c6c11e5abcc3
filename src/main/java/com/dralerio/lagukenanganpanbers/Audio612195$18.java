package com.dralerio.lagukenanganpanbers;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast are
 * blank.
 */
final class Audio612195$18 implements Runnable {

    Audio612195$18(Audio612195 audio612194, AudioItem i) {
        super();
        this$0 = audio612194;
        mi = i;
    }
    final Audio612195 this$0;
    final AudioItem mi;

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio612195.resetTrackInfo(this$0);
        Audio612195.updateTrackInfoViews(this$0);
        this$0.trackInfoTitle = mi.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = mi.description;
        Audio612195.refreshTrackInfoDisplay(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
