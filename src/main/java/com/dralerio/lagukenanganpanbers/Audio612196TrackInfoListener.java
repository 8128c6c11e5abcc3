/*
 * Listener that copies received track info into the activity: title and description come from the
 * item, artist, album and year from the result, then dialog 2 replaces dialog 3.
 */
package com.dralerio.lagukenanganpanbers;

final class Audio612196TrackInfoListener implements TrackInfoListener {

	final Audio612196 activity;
	final AudioItem item;

	Audio612196TrackInfoListener(Audio612196 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoReceived(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.resetTrackInfo();

		activity.trackTitle = item.title;

		// A null result still opens the dialog, with artist, album and year as empty strings.
		if (trackInfo != null) {
			activity.trackArtist = trackInfo.artist;
			activity.trackAlbum = trackInfo.album;
			activity.trackYear = trackInfo.year;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}

		activity.trackShoutcast = "";
		activity.trackDescription = item.description;

		activity.applyTrackInfo();
		activity.trackInfoShown = true;
		activity.updateViews();
		activity.showDialog(2);
	}

}
