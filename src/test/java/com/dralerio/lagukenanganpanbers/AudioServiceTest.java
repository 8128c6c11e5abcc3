package com.dralerio.lagukenanganpanbers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String EXTRA = "com.example.lagukenanganpanbers.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> states = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() {
        // The host part: every data source is a one-second track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter("com.example.lagukenanganpanbers.broadcast.STATE_CHANGED");
        filter.addAction("com.example.lagukenanganpanbers.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra(EXTRA + "STATE");
                (state != null ? states : errors).add(state != null ? state : intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
            }
        }, filter);
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
    }

    private Playlist playlist195() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = "Audio612195/playlist_1";
        return builder.loadTracks(app, R.array.Audio612195_track_files, R.array.Audio612195_track_titles,
                R.array.Audio612195_track_descriptions, R.array.Audio612195_track_types).build();
    }

    private void play(int trackIndex) {
        Intent intent = new Intent(service.getPlayAction(), null, app, AudioService.class);
        intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
        controller.withIntent(intent).startCommand(0, 1);
        idle(0);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playsTheTrackThenTheNextOnesUntilTheEndOfThePlaylist() {
        Playlist playlist = playlist195();
        service.setPlaylist(playlist);
        play(0);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertEquals("Kisah Cinta", service.getNowPlayingText());
        assertEquals(1000, service.getDuration());
        assertFalse(service.isStreaming());

        idle(1000);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying() && service.isStreaming());
        idle(2000);
        assertTrue(service.isStopped());
        assertEquals(null, service.getCurrentItem());
        assertEquals(List.of("Preparing", "Playing", "Preparing", "Playing", "Preparing", "Playing", "Stopped"), states);
    }

    @Test
    public void repeatingOneTrackPlaysItAgainAndPauseThenPlayResumesIt() {
        Playlist playlist = playlist195();
        service.setPlaylist(playlist);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(0);
        idle(1500);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        controller.withIntent(new Intent(service.getPauseAction())).startCommand(0, 2);
        int position = service.getCurrentPosition();
        play(0);
        assertTrue(service.isPlaying());
        assertEquals(position, service.getCurrentPosition());
        assertEquals("Playing", states.get(states.size() - 1));
        assertEquals("Paused", states.get(states.size() - 2));
    }

    @Test
    public void aTrackThatCannotStartIsRetriedThenPlaybackStopsWithAnError() throws Exception {
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8089/kenangan.wav"), new IOException("refused"));
        service.setPlaylist(playlist195());
        play(1);
        assertTrue(service.isStopped());
        assertEquals(2, service.retryCount);
        assertEquals(List.of(app.getString(R.string.error_unable_to_start_audio_service)), errors);
    }

    @Test
    public void aPassingLossOfAudioFocusPausesUntilItComesBackUnlessTheUserActed() {
        service.setPlaylist(playlist195());
        play(0);
        AudioManager.OnAudioFocusChangeListener listener = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener;
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());

        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        service.setAutoResume(false);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());
    }

    @Test
    public void aPlayForAnotherPlaylistLoadsItThroughItsManagerThenPlaysTheTrack() {
        Playlist saved = playlist195();
        Audio612195_PlaylistManager.setLoadedPlaylist(saved);
        Audio612195_PlaylistManager manager = Robolectric.buildService(Audio612195_PlaylistManager.class).create().get();
        Intent save = new Intent(Audio612195_PlaylistManager.getActionPrefix() + "action.SAVE");
        save.putExtra("com.example.lagukenanganpanbers.PlaylistManager.extra.FILENAME", "Audio612195_playlist.json");
        manager.onHandleIntent(save);

        Intent loadIntent = Audio612195_PlaylistManager.createLoadIntent(app, "Audio612195_playlist.json");
        Intent intent = new Intent(service.getPlayAction(), null, app, AudioService.class);
        intent.putExtra(EXTRA + "TRACK_INDEX", 1);
        intent.putExtra(EXTRA + "PLAYLIST_ID", saved.id);
        intent.putExtra(EXTRA + "TITLE", "Kenangan");
        intent.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 7, loadIntent, PendingIntent.FLAG_IMMUTABLE));
        controller.withIntent(intent).startCommand(0, 1);
        assertTrue(service.isPreparing());
        assertEquals("Kenangan", service.getNowPlayingText());

        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(loadIntent.getAction(), sent.getAction());
        manager.onHandleIntent(sent);
        idle(0);
        assertTrue(service.getPlaylist().isSamePlaylist(saved) && service.getPlaylist().isIdenticalTo(saved));
        assertTrue(service.isPlaying() && service.isStreaming());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }
}
