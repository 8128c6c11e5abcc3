/*
 * Forwards the outcome of a status-page download to Audio612195. A result goes to showTrackInfo
 * together with the stored item, while a failure only records the URL.
 */
package com.dralerio.lagukenanganpanbers;

/**
 * Download callback tied to one Audio612195 and to the item whose track info was requested.
 */
final class Audio612195DownloadCallback implements Downloader.DownloadCallback {
    final Audio612195 activity;
    final AudioItem item;

    Audio612195DownloadCallback(Audio612195 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    // Called if the download succeeds.
    @Override
    public final void onDownloaded(DownloadResult downloadResult) {
        // The item given at construction is passed on, so the info shown matches the row that
        // asked for it.
        activity.showTrackInfo(item, downloadResult);
    }

    // Called if the download fails; keeps the URL for some failure reasons.
    @Override
    public final void onDownloadFailed(String url, int reason) {
        // Only a URL without a status page is kept in lastBadHtml; other failures are dropped.
        if (reason == Downloader.NO_STATUS_PAGE || reason == Downloader.NOT_A_STATUS_PAGE) {
            activity.lastBadHtml = url;
        }
    }
}
