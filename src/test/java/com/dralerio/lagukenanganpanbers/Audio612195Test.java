/*
 * Drives Audio612195 through the ScreenHost rule: rows are clicked or chosen from their context
 * menu, and settle lets the background work finish. The assertions then read the bound
 * AudioService and AudioCacheService, toasts, dialogs and started intents. Row 0 is Kisah Cinta,
 * row 1 Kenangan and row 2 the live stream Panbers Radio, as the first test lists them.
 */
package com.dralerio.lagukenanganpanbers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.List;

/**
 * Audio612195 started from its launcher entry and used as a user would: the paths it shares with Audio612194
 * are tested here or there, once.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio612195Test {

    @Rule
    public final ScreenHost host = new ScreenHost();

    private Audio612195 launch() {
        return host.launch(Audio612195.class).get();
    }

    /**
     * Both helpers settle after acting, so each assertion sees the state the action produced.
     */
    private void click(Audio612195 screen, int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    private void choose(Audio612195 screen, int row, int itemTitle) {
        host.chooseFromContextMenu(screen, row, itemTitle);
        host.settle();
    }

    @Test
    public void listsItsPlaylistFromItsArrays() {
        Audio612195 screen = launch();

        // Each row contributes its title and then its description, in array order.
        assertEquals(List.of("Kisah Cinta", "A classic love song", "Kenangan", "Played from the server",
                "Panbers Radio", "Live from the station"), ScreenHost.texts(screen.findViewById(R.id.recycler)));
    }

    @Test
    public void aRowClickPlaysItsTrackAndTheControlsActOnTheService() {
        Audio612195 screen = launch();
        // host.row gives the row's view, and clicking it plays that row's track.
        host.row(screen, 0).performClick();
        host.settle();
        AudioService service = host.service(AudioService.class);

        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        // The controls show the title, the elapsed time and the track length.
        assertEquals(List.of("Kisah Cinta", "0:00", "2:05"), ScreenHost.texts(screen.findViewById(R.id.music_controls)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // While playing, pause is shown and play hidden; after pause the two swap.
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        click(screen, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Next moves to Kenangan and resumes playing even though the player was paused.
        click(screen, R.id.next);
        assertEquals("Kenangan", service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        click(screen, R.id.prev);
        assertEquals("Kisah Cinta", service.getCurrentItem().title);

        // One right key press moves the seek bar by its default key step, a twentieth of its
        // range, so the position should land near TRACK_MILLIS / 20. The 500 ms tolerance covers
        // rounding and playback time.
        screen.findViewById(R.id.seekbar).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        host.settle();
        assertEquals(ScreenHost.TRACK_MILLIS / 20, service.getCurrentPosition(), 500);
    }

    @Test
    public void shuffleAndRepeatCycleAndAreRememberedWhenTheScreenIsRecreated() {
        ActivityController<Audio612195> controller = host.launch(Audio612195.class);
        // Repeat cycles off, current song, all songs; shuffle and repeat start off here.
        click(controller.get(), R.id.indicator_shuffle);
        // Each click's toast names the state it switched to.
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(controller.get(), R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(controller.get(), R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());

        // After recreation shuffle is still on and repeat still on all songs, since the next
        // clicks turn each of them off.
        controller.recreate();
        host.settle();

        click(controller.get(), R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        click(controller.get(), R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheListeningToText() {
        Audio612195 screen = launch();

        choose(screen, 1, R.string.audio_context_menu_share);

        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The shared text is the title followed by the track's URI.
        assertEquals("Listening to Kenangan " + ScreenHost.KENANGAN, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheTagsReadFromTheTrack() {
        ShadowMediaMetadataRetriever.addMetadata(ScreenHost.KENANGAN, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Panbers");
        ShadowMediaMetadataRetriever.addMetadata(ScreenHost.KENANGAN, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Kenangan Abadi");
        ShadowMediaMetadataRetriever.addMetadata(ScreenHost.KENANGAN, MediaMetadataRetriever.METADATA_KEY_YEAR, "1975");
        Audio612195 screen = launch();

        choose(screen, 1, R.string.audio_context_menu_track_info);

        List<String> shown = ScreenHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // All three tags are shown together with the track's description.
        assertTrue(shown.toString(), shown.containsAll(List.of("Kenangan", "Panbers", "Kenangan Abadi", "1975",
                "Played from the server")));
    }

    @Test
    public void aTrackBecomesTheDefaultRingtoneAndALiveStreamIsRefused() {
        // Mounted storage, a MediaStore provider and write permission are set up before launch so
        // the ringtone choice has a media store to write to.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreProvider.class, MediaStore.AUTHORITY);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio612195 screen = launch();

        choose(screen, 0, R.string.audio_context_menu_ringtone);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

        // Row 2 is the live stream, which is refused with a toast.
        choose(screen, 2, R.string.audio_context_menu_ringtone);
        assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onEachStartTheCacheTaskKeepsADownloadWhoseFileIsThereAndDropsOneWhoseFileIsGone() throws Exception {
        host.serveMedia();
        ActivityController<Audio612195> controller = host.launch(Audio612195.class);
        choose(controller.get(), 1, R.string.audio_context_menu_download);
        AudioCacheService cache = host.service(AudioCacheService.class);
        assertTrue(cache.getCacheItem(ScreenHost.KENANGAN).downloaded);

        controller.recreate();
        host.settle();
        // Recreating the screen starts the cache task again, which keeps the entry while its file
        // exists.
        assertTrue(cache.getCacheItem(ScreenHost.KENANGAN).downloaded);

        // Deleting the file behind the cache's back makes the next start drop the downloaded flag.
        assertTrue(new File(cache.getCachedFilePath(ScreenHost.KENANGAN)).delete());
        controller.recreate();
        host.settle();
        assertFalse(cache.getCacheItem(ScreenHost.KENANGAN).downloaded);
    }

    @Test
    public void playPauseStopAndFromStartActOnTheirRow() {
        Audio612195 screen = launch();
        choose(screen, 0, R.string.play);
        AudioService service = host.service(AudioService.class);
        // Three seconds of main-looper time let playback advance, so the paused position is at
        // least 3000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        choose(screen, 0, R.string.audio_context_menu_pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertTrue(service.getCurrentPosition() >= 3000);
        // From start rewinds to 0, and play after stop starts the row again.
        choose(screen, 0, R.string.audio_context_menu_from_start);
        assertEquals(0, service.getCurrentPosition());
        choose(screen, 0, R.string.audio_context_menu_stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        choose(screen, 0, R.string.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
    }
}
