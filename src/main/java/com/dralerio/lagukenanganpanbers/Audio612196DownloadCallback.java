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
	public final void onDownloadFailed(String url, int reason) {
		// Only a URL without a status page is recorded on the activity. All other reasons are ignored.
		if (reason == Downloader.NO_STATUS_PAGE || reason == Downloader.NOT_A_STATUS_PAGE) {
			activity.lastUrl = url;
		}
	}

}
