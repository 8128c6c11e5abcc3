/*
 * Runnable that replaces the activity's track info with only the item's title and description,
 * then swaps dialog 3 for dialog 2.
 */
package com.dralerio.lagukenanganpanbers;

final class Audio612196InfoRunnable implements Runnable {

	final Audio612196 activity;
	final AudioItem item;

	Audio612196InfoRunnable(Audio612196 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.updateViews();

		activity.trackTitle = item.title;
		// Fields the item does not supply are set to empty strings before being applied.
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;

		activity.applyTrackInfo();
		activity.trackInfoShown = true;
		
		activity.showDialog(2);
	}

}
