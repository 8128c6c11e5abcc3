package com.dralerio.lagukenanganpanbers;

/**
 * Passes download events for one item to the activity.
 */
final class Audio612196DownloadCallback implements Downloader.DownloadCallback {

	final Audio612196 activity;
	final AudioItem item;

	Audio612196DownloadCallback(Audio612196 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onDownloaded(DownloadResult result) {
		activity.onDownloadFinished(item, result);
	}

	@Override
	public final void onDownloadFailed(String url, int downloadLength) {
		// Only the lengths -3 and -1 record the URL on the activity. All other values are ignored.
		if (downloadLength == -3 || downloadLength == -1) {
			activity.lastUrl = url;
		}
	}

}
