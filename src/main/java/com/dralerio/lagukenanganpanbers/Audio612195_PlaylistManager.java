package com.dralerio.lagukenanganpanbers;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service that runs on a separate thread and handles loading, expanding, and storing a
 * {@link Playlist}. Clients send intents of various types to request particular operations. To
 * notify clients of the success/failure, or any other status of the requested operation, this
 * service broadcasts intents back to the clients. Because loading and expanding could take some
 * time, clients can use {@link #readStatus(ContextWrapper)}, {@link #isExpanding(ContextWrapper)},
 * and {@link #isLoading(ContextWrapper)} to get an indication of what's affected by a particular
 * action.
 */
public class Audio612195_PlaylistManager extends IntentService {
    // Broadcast intent actions.
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    // Intent actions.
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    // Intent extras.
    private static final String EXTRA_FILENAME = "com.example.lagukenanganpanbers.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.lagukenanganpanbers.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.example.lagukenanganpanbers.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.example.lagukenanganpanbers.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.lagukenanganpanbers.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.lagukenanganpanbers.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.lagukenanganpanbers.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.example.lagukenanganpanbers.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.example.lagukenanganpanbers.PlaylistManager.extra.STATUS";

    // Shared preferences constants.
    private static final String SHARED_PREFS_PLAYLIST = "com.example.lagukenanganpanbers.Audio612195.PlaylistManager";
    private static final String SHARED_PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives any one service instance while the process lives. It is replaced by
     * each successful load or expand and by setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    /**
     * These four fields are volatile because onStartCommand and onDestroy write them on the main
     * thread while onHandleIntent reads them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistStore playlistStore;

    private LocalBroadcastManager broadcaster;

    /**
     * Constructs the playlist manager.
     */
    public Audio612195_PlaylistManager() {
        // Names the single worker thread; every request is handled one at a time, in arrival
        // order, on this thread.
        super("Audio612195_PlaylistManager");
    }

    /**
     * Creates an intent that can be sent to the playlist manager to load a previously saved
     * playlist.
     *
     * @param context  the context
     * @param filename the filename to load the playlist from
     * @return the intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD,
                null,
                context,
                Audio612195_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist. Without this extra,
        // onHandleIntent falls back to one day.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return loadIntent;
    }

    /**
     * Loads a {@link Playlist} from the given filename.
     *
     * @param filename         the filename
     * @param maxAgeMillisecs, if > 0, the maximum age of the playlist in milliseconds
     * @return the new playlist
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist newPlaylist = null;

        playlistStore = new Playlist.PlaylistStore();

        if (playlistStore != null) {
            try {
                // Taken before opening the store, so the time spent opening is not counted in the
                // age. Example: timestamp 1000, now 5000, age 4000; with a max age of 3000 the
                // playlist is STALE.
                final long now = System.currentTimeMillis();
                playlistStore.load(this, filename);

                // Returns null without setting a status, so the status stays whatever the caller
                // set (LOADING). The caller then looks at the cancel flags.
                if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                    return newPlaylist;
                }

                final long age = now - playlistStore.timestamp;

                // A negative age means the stored timestamp is later than now, which happens when
                // the clock moved back. Such a playlist is treated as stale too.
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) { // A positive max age is required and it's either too old or somehow in future.
                    setStatus(PlaylistStatus.STALE);
                    return newPlaylist;
                }

                newPlaylist = playlistStore.getPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

                // AudioService is told here, before broadcastPlaylistLoaded stores the playlist in
                // loadedPlaylist.
                AudioService.onPlaylistLoaded(newPlaylist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return newPlaylist;
    }

    /**
     * Reads the status of the playlist manager.
     *
     * @param context the context
     * @return the status. Will be {@link PlaylistStatus#UNKNOWN} if none is stored
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFS_PLAYLIST, Context.MODE_PRIVATE);

        if (preferences != null && preferences.contains(SHARED_PREF_STATUS)) {
            // valueOf throws IllegalArgumentException for any string that is not a constant name.
            // writeStatus only stores name() values.
            status = PlaylistStatus.valueOf(preferences.getString(SHARED_PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * @return the action prefix uniquely identifying the playlist manager
     */
    public static String getActionPrefix() {
        return "com.example.lagukenanganpanbers.Audio612195.PlaylistManager.";
    }

    /**
     * Exposed for getting the notion of the last loaded playlist to clients inside this package.
     *
     * @param playlist the playlist
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Saves a given {@link Playlist} to the given filename.
     *
     * @param playlist the playlist to save
     * @param filename the filename
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // An empty filename is rejected the same way as null. The error broadcast carries status
        // ERROR_SAVING.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // While the status is SAVING, onDestroy leaves the store running, so a save started here
        // is not cancelled by the service stopping.
        setStatus(PlaylistStatus.SAVING);

        playlistStore = new Playlist.PlaylistStore(playlist);

        if (playlistStore == null) {
            return;
        }

        try {
            playlistStore.save(this, filename);

            setStatus(PlaylistStatus.SAVED);

            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the status of the manager and saves it via {@link ContextWrapper#getSharedPreferences(String, int)}.
     *
     * @param status the status
     */
    private void setStatus(PlaylistStatus status) {
        // The status must be set before broadcastError or the NOT_LOADED broadcast, because both
        // send the current status.
        this.status = status;

        writeStatus(SHARED_PREF_STATUS, this.status);
    }

    /**
     * Broadcasts to clients that the playlist was saved.
     *
     * @param filename the filename
     */
    private void broadcastPlaylistSaved(String filename) {
        final Intent broadcast = new Intent();

        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Writes the given status to a shared preferences setting.
     *
     * @param property the setting property
     * @param status   the status
     */
    private void writeStatus(String property, PlaylistStatus status) {
        final SharedPreferences preferences = getSharedPreferences(SHARED_PREFS_PLAYLIST, Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(property, status.name());
                // commit is synchronous, so readStatus called from another component sees the new
                // value as soon as this returns. It blocks on disk, which is acceptable on the
                // worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts to clients that an error occurred.
     *
     * @param filename   the filename, if applicable
     * @param id         the playlist ID, if applicable
     */
    private void broadcastError(String filename, String id) {
        final Intent broadcast = new Intent();

        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }

        if (id != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, id);
        }

        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * @return the loaded playlist exposed for clients inside this package
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * @param context the context to read the status from
     * @return whether the playlist manager is expanding the playlist. Not related to the "expanded"
     * status
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true while expanding as well as while loading.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * @param context the context to read the status from
     * @return whether the playlist manager is saving or expanding the playlist
     */
    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // Also returns true while expanding, because an expand may end in a save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any intent is handled, since every broadcast goes through it.
        // Broadcasts stay inside this process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store that is saving is allowed to finish. Only a load that is pending or running is
        // cancelled.
        if (status != PlaylistStatus.SAVING
                && playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving())) {
            // Stop store.
            playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            // Stop expand.
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename;

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 ms = 24 × 60 × 60 × 1000. createLoadIntent always sets this extra to 0,
                // so the default applies only to intents built some other way.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000 // One day.
                );
                Playlist playlist = null;

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                playlist = loadPlaylist(filename, maxAgeMillisecs);

                // The cancelled flag is set on the main thread by onStartCommand, so it is checked
                // after the load returns. Cancellation wins over any load result.
                if (cancelled || (playlistStore != null && playlistStore.isCancelled())
                        || (expander != null && expander.isCancelled())) { // Operation got cancelled sometime during load.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    // A null result here means the status is NOT_FOUND, STALE, ERROR_LOADING, or
                    // still LOADING if the store failed.
                    if (playlist == null) {
                        final Intent broadcast = new Intent();

                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);

                        broadcaster.sendBroadcast(broadcast);
                    } else {
                        broadcastPlaylistLoaded(playlist, filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Reads the static field once, so reassignments made during this expand do not
                // change which playlist is expanded.
                final Playlist original = loadedPlaylist;
                String playlistId = null;

                if (original != null) {
                    playlistId = original.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // All four resource IDs must be supplied. 0 is not a valid resource ID, and
                // getStringArray throws Resources.NotFoundException for it.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns off saving. A null filename still passes this check and
                // is then rejected by savePlaylist with ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist newPlaylist = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (original != null) {
                    // Expand the loaded playlist with the given string arrays.
                    final Resources resources = getResources();

                    if (resources != null) {
                        expander = new Playlist.PlaylistBuilder(original.id,
                                original.name);

                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            expander.author = original.author;
                            expander.version = original.version;
                            expander.description = original.description;
                            expander.imageFile = original.imageFile;

                            newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // Checked even when newPlaylist is non-null, so a cancel requested during the
                // build discards the result.
                if (expander != null && expander.isCancelled()) { // Operation was cancelled during expand.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the playlist as it was before expanding.
                    // loadedPlaylist is switched to the expanded one by the broadcast below.
                    AudioService.onPlaylistExpanded(original);
                    broadcastPlaylistExpanded(newPlaylist);

                    // Saving happens after the expanded broadcast, so the status goes EXPANDED,
                    // then SAVING, then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        this.savePlaylist(newPlaylist, filename);
                    }
                } else if (!cancelled) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever loadedPlaylist holds at this moment. If it is null, the result is
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here; cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Broadcasts that a playlist was loaded.
     *
     * @param playlist the loaded playlist
     * @param filename the filename it was loaded from
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        final Intent broadcast = new Intent();

        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Assigned before sending, so receivers that call getLoadedPlaylist see the new playlist.
        loadedPlaylist = playlist;
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Broadcasts that a playlist was expanded.
     *
     * @param playlist the expanded playlist
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        final Intent broadcast = new Intent();

        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Assigned before sending, so receivers see the expanded playlist through
        // getLoadedPlaylist.
        loadedPlaylist = playlist;
        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        broadcaster.sendBroadcast(broadcast);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // takes effect at once instead of waiting behind the running request.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistStore != null) {
                    // Stop store.
                    playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }

                if (expander != null) {
                    // Stop expand.
                    expander.cancel();
                }

                // Stopping the service ends it after the current request, and requests still
                // queued are not handled.
                stopSelf();
            }
        }

        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
