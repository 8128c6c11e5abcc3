/*
 * Owns one MediaPlayer and takes it through one track at a time. onStartCommand turns actions into
 * play, pause, stop and skip. startTrack picks the source and starts an asynchronous prepare, and
 * onPrepared starts playback once the player is ready. Each state change is copied into the
 * playlist and sent as a local broadcast. A PLAY naming a playlist the service does not hold
 * waits: the service fires the caller's load intent, and the static hooks, posted to the main
 * looper, hand the loaded playlist back through runningService.
 */
package com.dralerio.lagukenanganpanbers;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a {@link Playlist} with a MediaPlayer: asset tracks from the app's assets, remote ones
 * from their file in the screens' cache when it holds them, else streamed from their URL. At the
 * end of a track it moves on by the playlist's repeat and shuffle modes. Screens bind to it, hand
 * it their playlist and send it the actions below; it tells them what happens through local
 * broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String ACTION_PLAY = "com.example.lagukenanganpanbers.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.example.lagukenanganpanbers.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.example.lagukenanganpanbers.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.example.lagukenanganpanbers.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.example.lagukenanganpanbers.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "com.example.lagukenanganpanbers.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.example.lagukenanganpanbers.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.example.lagukenanganpanbers.extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = "com.example.lagukenanganpanbers.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.example.lagukenanganpanbers.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.example.lagukenanganpanbers.extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.example.lagukenanganpanbers.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "com.example.lagukenanganpanbers.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.example.lagukenanganpanbers.extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = "com.example.lagukenanganpanbers.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.example.lagukenanganpanbers.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.example.lagukenanganpanbers.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.example.lagukenanganpanbers.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.example.lagukenanganpanbers.broadcast.ERROR";

    /**
     * How often a track that fails to start is tried again before the service gives up.
     */
    private static final int MAX_RETRIES = 2;

    /**
     * The cache that the screens switch AudioCacheService to.
     */
    private static final String CACHE_FILE_NAME = "audio_cache.dat";

    /**
     * The running service, which the playlist managers' hooks hand their playlists to.
     */
    private static AudioService runningService;

    /**
     * Retries of tracks that failed to start; screens reset it to 0 when the user acts.
     */
    public int retryCount;

    private LocalBroadcastManager broadcaster;
    private AudioManager audioManager;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next releasePlayer. Every call that reads the player's
     * position or duration checks it first.
     */
    private boolean prepared;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Set when a track starts and read through isStreaming.
     */
    private boolean streaming;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    /**
     * Taken from each PLAY and sent back in every state broadcast.
     */
    private int playerType;
    /**
     * Set when the service paused itself for a passing loss of audio focus: it resumes when the
     * focus comes back.
     */
    private boolean autoResume;

    /**
     * The playlist and track of a PLAY that waits for its playlist to be loaded, and the intent
     * that loads it.
     */
    private String waitingPlaylistId;
    private int waitingTrackIndex;
    private PendingIntent waitingLoadIntent;

    /**
     * A playlist manager loaded this playlist: if a PLAY waits for it, it becomes the service's
     * playlist and the waiting track plays.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Posting makes the hand-over run on the main thread even when a manager calls from a
        // worker thread, so it cannot interleave with the service's own callbacks.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = runningService;
                if (service != null && service.isWaitingFor(loaded)) {
                    service.setPlaylist(loaded);
                    // play clears waitingPlaylistId first, so a second load of the same playlist
                    // does not restart the track.
                    service.play(service.waitingTrackIndex);
                }
            }
        });
    }

    /**
     * A playlist manager expanded this playlist and is about to save the result: if a PLAY waits
     * for it, the service asks for it to be loaded again, which the manager does after the save.
     */
    public static void onPlaylistExpanded(final Playlist original) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = runningService;
                if (service != null && service.isWaitingFor(original)) {
                    // The load intent is fired again, so the hook that follows the manager's save
                    // still finds this id being waited for.
                    service.requestWaitingPlaylist();
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        runningService = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public void onDestroy() {
        // The player and focus are released before runningService is cleared, so posted hooks that
        // run later find null and do nothing.
        releasePlayer();
        audioManager.abandonAudioFocus(this);
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
            int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A PLAY carrying a playlist id other than the held playlist's waits for that
            // playlist. A PLAY with no id, or with the same id, plays from the held playlist at
            // once.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                waitForPlaylist(playlistId, trackIndex, intent.getStringExtra(EXTRA_TITLE),
                        (PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
            } else {
                play(trackIndex);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
            playlist.moveToPrevious();
            startTrack();
        } else if (ACTION_NEXT.equals(action) && playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            startTrack();
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service on
        // its own.
        return START_NOT_STICKY;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // prepared is set before resume because resume does nothing until it is true.
        prepared = true;
        resume();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // When advance returns false the service stops; otherwise the track the playlist moved to
        // starts.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            startTrack();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        retryOrStop();
        // Returning true marks the error as handled, so the player does not also call
        // onCompletion, which would advance to another track.
        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (autoResume && state == PlaybackState.Paused) {
                resume();
            }
            autoResume = false;
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            autoResume = false;
            pause();
        } else if (state == PlaybackState.Playing) {
            pause();
            autoResume = true;
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Makes the playlist the one that the service plays from; the track that plays goes on.
     */
    public void setPlaylist(Playlist playlist) {
        // The playlist being replaced is left in the Stopped state. The new one takes the
        // service's current state, whatever track that state belongs to.
        if (this.playlist != null && this.playlist != playlist) {
            this.playlist.playbackState = PlaybackState.Stopped;
        }
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playbackState = state;
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    /**
     * True while the current track is a remote one played from its URL, not from the cache.
     */
    public boolean isStreaming() {
        return state != PlaybackState.Stopped && currentItem != null && streaming;
    }

    /**
     * True when a track is ready to play: its duration and position are known.
     */
    public boolean hasTrack() {
        return prepared;
    }

    /**
     * The duration of the track in milliseconds, or -1 when there is no track.
     */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /**
     * The position in the track in milliseconds, or -1 when there is no track.
     */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * The track that plays, or null when stopped.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The title of the track that plays (its URI when it has none), or "" when stopped.
     */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcaster.sendBroadcast(intent);
        }
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Plays the track at the index of the playlist; an invalid index means the playlist's current
     * track, or the first. A track that is paused, or playing, goes on from where it is; one that
     * starts begins a new shuffle order when shuffle is on.
     */
    private void play(int trackIndex) {
        // Cleared first so that a playlist hook arriving late no longer restarts playback.
        waitingPlaylistId = null;
        if (playlist == null || playlist.size() == 0) {
            stop();
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        if (!playlist.isValidIndex(trackIndex)) {
            // Example: index -1 with the playlist at 3 plays track 3; when the current index is
            // not valid either, track 0 plays.
            trackIndex = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        // Resumes instead of restarting only when the player is ready, the index is already
        // current and the item there is the same track as the one loaded.
        if (prepared && playlist.isCurrentIndex(trackIndex) && AudioItem.areSameTrack(currentItem, playlist.getItem(trackIndex))) {
            resume();
        } else {
            playlist.setCurrentIndex(trackIndex);
            if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            startTrack();
        }
    }

    /**
     * Starts preparing the playlist's current track.
     */
    private void startTrack() {
        // Any earlier player is released first, so at most one MediaPlayer exists at a time.
        releasePlayer();
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            stop();
            return;
        }
        currentItem = item;
        // Example: a track with an empty title shows its URI instead.
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        // The Preparing state and the track and text broadcasts go out before the player is built,
        // so screens update even if the start then fails.
        setState(PlaybackState.Preparing);
        broadcaster.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        broadcastNowPlayingText();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        String cachedFile = getCachedFile(item);
        // A remote track played from its cached file does not count as streaming, and an asset
        // track never does.
        streaming = item.isRemote() && cachedFile == null;
        try {
            if (cachedFile != null) {
                player.setDataSource(cachedFile);
            } else if (item.isRemote()) {
                player.setDataSource(item.uri);
            } else {
                String folder = playlist.folder;
                // Asset paths are relative to the playlist's folder: folder "pop" and uri "a.mp3"
                // open "pop/a.mp3". With no folder, the uri is used as it is.
                String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
                // The descriptor is closed after setDataSource, which has taken the asset's offset
                // and length within the opened file.
                try (AssetFileDescriptor descriptor = getAssets().openFd(path)) {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                }
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // A start failure goes to retryOrStop, which may call startTrack again; the
            // MAX_RETRIES cap bounds that recursion.
            retryOrStop();
        }
    }

    /**
     * The path of a remote, not live track's file when the screens' cache holds it as downloaded
     * and the file is there, else null.
     */
    private static String getCachedFile(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE_NAME);
        // Live streams never play from the cache, even when an entry exists under their URL.
        if (cache != null && item.isRemote() && !item.type.isLiveStream() && cache.isCached(item.uri)) {
            File file = new File(cache.getFilePath(item.uri));
            // An entry marked downloaded whose file no longer exists falls back to streaming.
            if (file.isFile()) {
                return file.getPath();
            }
        }
        return null;
    }

    /**
     * Starts the current track again, or stops with an error once it has been retried enough.
     */
    private void retryOrStop() {
        // With MAX_RETRIES at 2 and retryCount at 0, a track is tried at most three times: the
        // first start and two retries. Nothing here resets retryCount after a successful start.
        if (retryCount < MAX_RETRIES && playlist != null) {
            retryCount++;
            startTrack();
        } else {
            stop();
            broadcastError(getString(R.string.error_unable_to_start_audio_service));
        }
    }

    private void resume() {
        if (prepared && state != PlaybackState.Playing) {
            // Focus is requested on every resume, just before the player starts.
            audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    private void pause() {
        // Only a playing track pauses. A pause while Preparing is ignored, so the track still
        // starts once it is prepared.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        waitingPlaylistId = null;
        releasePlayer();
        currentItem = null;
        nowPlayingText = "";
        audioManager.abandonAudioFocus(this);
        setState(PlaybackState.Stopped);
        // stopSelf ends the started state; the system keeps the service alive while screens are
        // still bound to it.
        stopSelf();
    }

    /**
     * Holds a PLAY whose playlist is not the one the service has, and asks for that playlist to be
     * loaded; the playlist managers' hooks then hand it over.
     */
    private void waitForPlaylist(String playlistId, int trackIndex, String title, PendingIntent loadIntent) {
        // The old track stops at once. The state becomes Preparing and the text shows the title
        // sent with the PLAY while the playlist loads.
        releasePlayer();
        currentItem = null;
        waitingPlaylistId = playlistId;
        waitingTrackIndex = trackIndex;
        waitingLoadIntent = loadIntent;
        nowPlayingText = title != null ? title : "";
        setState(PlaybackState.Preparing);
        broadcastNowPlayingText();
        requestWaitingPlaylist();
    }

    private boolean isWaitingFor(Playlist playlist) {
        return playlist != null && waitingPlaylistId != null && waitingPlaylistId.equals(playlist.id);
    }

    private void requestWaitingPlaylist() {
        // With no load intent nothing is sent, and the PLAY waits until onPlaylistLoaded hands
        // over a playlist with this id. A cancelled intent stops the service with an error.
        if (waitingLoadIntent != null) {
            try {
                waitingLoadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                stop();
                broadcastError(getString(R.string.error_no_playlist));
            }
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even when there is no player, so getDuration and getCurrentPosition fall back to
        // -1.
        prepared = false;
    }

    /**
     * Sets the state, which the playlist keeps too, and tells the screens.
     */
    private void setState(PlaybackState state) {
        this.state = state;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        // The state travels as its enum name, together with the player type of the last PLAY.
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastNowPlayingText() {
        Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcaster.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        // A receiver's filter must list every category an intent has, so the screens' filters must
        // name the default category to get these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
