package com.dralerio.lagukenanganpanbers;

/**
 * Download callback tied to one Audio612194 and to the item whose track info was requested.
 */
final class Audio612194$16 implements Downloader.DownloadCallback {
    final Audio612194 this$0;
    final AudioItem mi;

    Audio612194$16(Audio612194 audio612194, AudioItem i) {
        super();
        this$0 = audio612194;
        mi = i;
    }

    // Called if the download succeeds.
    @Override
    public final void onDownloaded(DownloadResult downloadResult) {
        this$0.showTrackInfo(mi, downloadResult);
    }

    // Called if the download fails; keeps the message for some failure reasons.
    @Override
    public final void onDownloadFailed(String message, int reason) {
        // Only reasons -3 and -1 keep the message in lastBadHtml; other failures are dropped.
        if (reason == -3 || reason == -1) {

            this$0.lastBadHtml = message;
        }
    }
}
