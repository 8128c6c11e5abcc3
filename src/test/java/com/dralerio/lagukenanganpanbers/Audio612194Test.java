/*
 * Drives Audio612194 through the ScreenHost rule, which launches it, finishes its background work
 * through settle and exposes its bound services. The tests assert on the list, dialogs, cache
 * states and playback that follow each user action. Row numbers index the expanded playlist that
 * the first test lists, so row 1 is Kenangan, row 2 the live stream Panbers Radio and row 3 Kisah
 * Cinta.
 */
package com.dralerio.lagukenanganpanbers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Audio612194 started from its launcher entry and used as a user would: the paths it shares with Audio612195
 * are tested here or there, once.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio612194Test {

    @Rule
    public final ScreenHost host = new ScreenHost();

    private Audio612194 launch() {
        return host.launch(Audio612194.class).get();
    }

    /**
     * Reads titles from the adapter's items rather than from bound views, so rows not laid out
     * still count.
     */
    private static List<String> titles(Audio612194 screen) {
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        return titles;
    }

    private static boolean showsProgress(View view) {
        // The class is compared exactly, so subclasses of ProgressBar, such as a SeekBar on the
        // screen, do not count as progress.
        if (view.getClass() == ProgressBar.class && view.isShown()) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (showsProgress(((android.view.ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    private CacheItem.CacheState cacheStatus() {
        return host.service(AudioCacheService.class).getCacheItem(ScreenHost.KENANGAN).status;
    }

    @Test
    public void listsItsPlaylistExpandedFromTheM3uThroughItsManagerAndSavesIt() throws Exception {
        Audio612194 screen = launch();

        assertEquals(List.of("Gereja Tua", "Kenangan", "Panbers Radio", "Kisah Cinta", "Terlambat Sudah",
                "Kenangan (online)"), titles(screen));
        // The M3U entry expands into the titles listed; the manager records SAVED and writes the
        // same list to Audio612194_playlist.json in the files directory.
        assertEquals(PlaylistStatus.SAVED, Audio612194_PlaylistManager.readStatus(screen));
        String saved = new String(Files.readAllBytes(new File(screen.getFilesDir(), "Audio612194_playlist.json").toPath()));
        assertTrue(saved, saved.contains("Terlambat Sudah"));
    }

    @Test
    public void refreshExpandsAgainShowingProgressUntilItEnds() {
        Audio612194 screen = launch();
        View window = screen.getWindow().getDecorView();

        shadowOf(screen).clickMenuItem(R.id.refresh);
        // Only the main looper is idled here, not settle, so the refresh has started but not
        // finished when progress is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(showsProgress(window));

        host.settle();
        assertFalse(showsProgress(window));
        assertEquals(6, titles(screen).size());
    }

    @Test
    public void trackInfoShowsALiveStreamsListenerFiguresOfIts7HtmlThenTheNextRowsOwnTags() throws Exception {
        // Registers an artist tag for the Kenangan URI, which the second dialog must show.
        ShadowMediaMetadataRetriever.addMetadata(ScreenHost.KENANGAN, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Panbers");
        host.serveMedia();
        Audio612194 screen = launch();

        host.chooseFromContextMenu(screen, 2, R.string.audio_context_menu_track_info);
        host.settle();

        List<String> shown = ScreenHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // Row 2 is the live stream: its title is followed by a blank line and the current song,
        // and the second text holds the figures from the status page that serveMedia provides.
        assertTrue(shown.toString(), shown.containsAll(List.of("Panbers Radio\n\nPanbers - Gereja Tua",
                "Stream is online\nListeners: 3 (5 unique)\nPeak listeners: 12\nMax listeners: 100\nBitrate: 128 kbps")));

        ShadowDialog.getLatestDialog().dismiss();
        host.chooseFromContextMenu(screen, 1, R.string.audio_context_menu_track_info);
        host.settle();
        List<Dialog> showing = new ArrayList<>();
        // Counts only distinct dialogs still showing, so the dismissed stream dialog is excluded
        // and exactly one must remain.
        ShadowDialog.getShownDialogs().stream().distinct().filter(Dialog::isShowing).forEach(showing::add);
        assertEquals(1, showing.size());
        shown = ScreenHost.texts(showing.get(0).getWindow().getDecorView());
        assertTrue(shown.toString(), shown.containsAll(List.of("Kenangan", "Panbers")));
        // The Kenangan dialog must not carry over the stream's title text from the previous
        // request.
        assertFalse(shown.toString(), shown.contains("Panbers Radio\n\nPanbers - Gereja Tua"));
    }

    @Test
    public void downloadDeleteAndDownloadAndPlayGoThroughTheBoundCacheService() throws Exception {
        host.serveMedia();
        Audio612194 screen = launch();
        AudioCacheService cache = host.service(AudioCacheService.class);

        host.chooseFromContextMenu(screen, 1, R.string.audio_context_menu_download);
        host.settle();
        File file = new File(cache.getCachedFilePath(ScreenHost.KENANGAN));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cacheStatus());
        // The cached file must be as long as the stub served for it, so the whole body was
        // written.
        assertEquals(new File("stubs/media/kenangan.wav").length(), file.length());

        host.chooseFromContextMenu(screen, 1, R.string.audio_context_menu_delete_download);
        host.settle();
        assertFalse(file.exists());

        List<DataSource> played = new ArrayList<>();
        // Records every data source the player is given and reports each track as TRACK_MILLIS
        // long.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(ScreenHost.TRACK_MILLIS, 0);
        });
        host.chooseFromContextMenu(screen, 1, R.string.audio_context_menu_download_and_play);
        host.settle();
        assertTrue(file.exists());
        AudioService player = host.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, player.getPlaybackState());
        assertEquals(ScreenHost.KENANGAN, player.getCurrentItem().uri);
        // The only source played is the cached file's path, so after download-and-play the URI is
        // not streamed.
        assertEquals(List.of(DataSource.toDataSource(file.getPath())), played);
        assertFalse(player.isStreaming());
    }

    @Test
    public void withShuffleOnATrackPlayedFromItsRowComesFirstThenEveryOtherOnceThenPlaybackStops() {
        Audio612194 screen = launch();
        screen.findViewById(R.id.indicator_shuffle).performClick();
        host.chooseFromContextMenu(screen, 3, R.string.play);
        host.settle();
        AudioService player = host.service(AudioService.class);

        List<String> played = new ArrayList<>();
        // Each pass records the current title, then advances the clock by one track length so that
        // track ends. The cap of 12, twice the six tracks, stops the loop if playback never stops.
        while (player.isPlaying() && played.size() < 12) {
            played.add(player.getCurrentItem().title);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ScreenHost.TRACK_MILLIS));
            host.settle();
        }
        assertEquals("Kisah Cinta", played.get(0));
        assertEquals(new HashSet<>(titles(screen)), new HashSet<>(played));
        // Same set and same size means every track played exactly once, starting with the chosen
        // Kisah Cinta.
        assertEquals(titles(screen).size(), played.size());
        assertTrue(player.isStopped());
    }

    @Test
    public void cancelStopsADownloadThatRuns() throws Exception {
        host.serveMedia();
        // Set before launch and released only after the cancel, so the download is still in flight
        // when cancel is chosen.
        host.holdMedia = new CountDownLatch(1);
        Audio612194 screen = launch();

        host.chooseFromContextMenu(screen, 1, R.string.audio_context_menu_download);
        host.deliverStarted();
        host.chooseFromContextMenu(screen, 1, R.string.audio_context_menu_cancel_download);
        host.deliverStarted();
        host.holdMedia.countDown();
        host.settle();

        // The cancelled download ends as CANCELLED and leaves no file at its cache path.
        assertEquals(CacheItem.CacheState.CANCELLED, cacheStatus());
        assertFalse(new File(host.service(AudioCacheService.class).getCachedFilePath(ScreenHost.KENANGAN)).exists());
    }
}
