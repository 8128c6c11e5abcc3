/*
 * An immutable bundle of the seven fields of a status line, made by Downloader's parser or shared
 * as the EMPTY instance when nothing could be read.
 */
package com.dralerio.lagukenanganpanbers;

/**
 * What a live stream's SHOUTcast status page tells: its listener figures, whether it is on air, its bitrate and
 * the song it plays.
 */
final class DownloadResult {

    /**
     * All fields are zero and the title is empty; only identity with empty() tells it apart from a
     * real page that reads all zeros.
     */
    private static final DownloadResult EMPTY = new DownloadResult(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** 1 while the stream is on air, 0 otherwise. */
    final int streamStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    /**
     * The parameters follow the order of the page's fields, current listeners first and song title
     * last.
     */
    DownloadResult(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one result that stands for "no status page read" (compare by identity). */
    static DownloadResult empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
