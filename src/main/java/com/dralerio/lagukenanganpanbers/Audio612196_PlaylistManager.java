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
 * Background service that loads, expands and saves playlists.
 */
public class Audio612196_PlaylistManager extends IntentService {

    /**
     * The status of the PlaylistLoader.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Stores playlists that have been loaded. Used by the activities whenever a
     * playlist is needed for an action such as play.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Loads and saves playlists from/to files
     */
    private volatile Playlist.PlaylistStore loader;

    /**
     * Builder used to expand playlists.
     */
    private volatile Playlist.PlaylistBuilder expander;


    /**
     * Broadcast manager used to manage the intents sent out from this
     * PlaylistLoader
     */
    private LocalBroadcastManager broadcastManager;


    /**
     * Set when a cancel action has been received.
     */
    private volatile boolean cancelled;

    /**
     * The tag with which to prefix all intent actions sent out from the player
     * to the activities.
     */
    private static final String CLASS_TAG = "com.example.lagukenanganpanbers.Audio612196.PlaylistManager";

    /**
     * The tag with which to prefix all intent extras.
     */
    private static final String EXTRA_TAG = "com.example.lagukenanganpanbers.PlaylistManager";

    /**
     * The prefix used for all intent actions received and sent from the
     * playlist manager.
     */
    private static final String ACTION_PREFIX = CLASS_TAG + ".";

    // Actions sent to the playlist manager.
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Filename of the playlist file to load.
     */
    public static final String EXTRA_FILENAME = EXTRA_TAG + ".extra.FILENAME";

    /**
     * The upper bound on the age of the playlist we'll accept.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_TAG + ".extra.MAX_AGE_MILLISECS";

    /**
     * Resource ID of the array of files to expand for the playlist.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_TAG + ".extra.FILES_RES_ID";

    /**
     * Resource ID of the array of track titles for each track in the playlist
     * to be expanded, with the same cardinality, ordering, etc. as
     * EXTRA_FILES_RES_ID.
     */
    public static final String EXTRA_TITLES_RES_ID = EXTRA_TAG + ".extra.TITLES_RES_ID";

    /**
     * Resource ID the of the array of track descriptions for each track in the
     * playlist to be expanded, with the same cardinality, ordering, etc. as
     * EXTRA_FILES_RES_ID and EXTRA_TITLES_RES_ID.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_TAG + ".extra.DESCRIPTIONS_RES_ID";

    /**
     * Resource ID of the array of track types for each track in the playlist
     * to be expanded, with the same cardinality, ordering, etc. as
     * EXTRA_FILES_RES_ID, EXTRA_TITLES_RES_ID, EXTRA_DESCRIPTIONS_RES_ID.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_TAG + ".extra.TRACK_TYPES_RES_ID";

    /**
     * Determines whether to save the playlist after expanding it, or not.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_TAG + ".extra.SAVE_AFTER_EXPANDING";

    /**
     * Status sent with error and not-loaded broadcasts.
     */
    public static final String EXTRA_STATUS = EXTRA_TAG + ".extra.STATUS";

    /**
     * Unique playlist ID.
     */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_TAG + ".extra.PLAYLIST_ID";

    /**
     * Intent to send to activities that a new playlist has been loaded and is
     * ready to be used.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = CLASS_TAG + ".broadcast.PLAYLIST_LOADED";

    /**
     * Intent to send to activities that a new playlist has *NOT* been loaded
     * because it couldn't be.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = CLASS_TAG + ".broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Intent to send to activities that a playlist has been expanded.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = CLASS_TAG + ".broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast to activities that a playlist has successfully been saved.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = CLASS_TAG + ".broadcast.PLAYLIST_SAVED";

    /**
     * Intent to send to activities that the playlist manager has encountered an
     * error.
     */
    public static final String BROADCAST_ERROR = CLASS_TAG + ".broadcast.ERROR";

    /**
     * A default empty constructor used by the Android OS.
     */
    public Audio612196_PlaylistManager() {
        // The name labels the worker thread that runs onHandleIntent.
        super("Audio612196_PlaylistManager");
    }


    /**
     * Create an Intent that can be used to start a loading of the playlist
     * manager.
     *
     * @param context
     * @param filename
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent createdIntent = new Intent(ACTION_LOAD, null,
                context, Audio612196_PlaylistManager.class);
        createdIntent.putExtra(EXTRA_FILENAME, filename);
        // 0 means no age limit in loadPlaylist; leaving the extra out would instead apply the
        // one-day default in onHandleIntent.
        createdIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return createdIntent;
    }


    /**
     * Load the playlist from a file.
     *
     * @param filename the file from which to grab the playlist
     * @param maxAgeMillisecs the upper bound on the age of the playlist in
     * milliseconds
     * @return the loaded playlist
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        Playlist playlist = null;

        // Use the playlist loader to handle the real work of efficiently going
        // through the file system and loading the playlist.
        loader = new Playlist.PlaylistStore();
        if (loader != null) {
            try {
                // Taken before the load, so the age is measured from when loading began, not when
                // it ended.
                long currentMillisecs = System.currentTimeMillis();
                // Load up the files.
                loader.load(this, filename);

                // On a cancelled or failed load no status is set here, so the caller's LOADING
                // status stays and null is returned.
                if (!loader.isCancelled() && !loader.hasFailed()) {

                    long deltaMillisecs = (currentMillisecs - loader.timestamp);
                    // A max age of 0 or less turns the check off, which is what createLoadIntent
                    // asks for. Otherwise the file's timestamp must not be in the future and must
                    // be within the limit. With the one-day default of 86,400,000 ms, a file saved
                    // 2 hours earlier (delta 7,200,000) is fresh, and one saved 25 hours earlier
                    // (90,000,000) is stale.
                    if (maxAgeMillisecs <= 0L
                            || (deltaMillisecs >= 0L
                            && deltaMillisecs <= maxAgeMillisecs)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Give the audio service a reference to the freshly-loaded
                        // playlist.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // There's no file right now, so just set a flag to indicate the
                // file wasn't found.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                // FileNotFoundException is a subclass of IOException, so its catch must stay first
                // to report NOT_FOUND rather than ERROR_LOADING.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);

            }
        }

        return playlist;
    }


    /**
     * Get the reason for the error or other status.
     *
     * @param contextWrapper a context wrapper used to read the preferences
     * @return the stored status, or UNKNOWN if none is stored
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus returnedStatus = PlaylistStatus.UNKNOWN;

        // Status is read from preferences rather than the status field, so it can be checked
        // without this service instance. The preferences name and the "STATUS" key must match what
        // setStatus writes.
        SharedPreferences prefs = contextWrapper.getSharedPreferences(CLASS_TAG, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // valueOf throws IllegalArgumentException if the stored name is not a current
                // constant, so renaming or removing a PlaylistStatus constant breaks reading
                // values stored earlier.
                returnedStatus = PlaylistStatus.valueOf(
                        prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return returnedStatus;
    }


    /**
     * Return the prefix common to all actions sent to and from the
     * PlaylistManager, for use in intent filters.
     *
     * @return the certain prefix to all playlist actions.
     */
    public static String getActionPrefix() {
        // Broadcast actions also start with CLASS_TAG + ".", so this prefix matches both incoming
        // actions and outgoing broadcasts. Extras use the separate EXTRA_TAG.
        return ACTION_PREFIX;
    }


    /**
     * Set the current playlist, which contains any playlist data that has
     * been recently loaded or expanded.
     *
     * @param playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Static, so the playlist is shared by all instances and outlives this service within the
        // process.
        currentPlaylist = playlist;
    }


    /**
     * Save the playlist to a file.
     *
     * @param playlist the playlist to save out
     * @param filename the name of the file to write out the file to
     */
    private void savePlaylist(Playlist playlist, String filename) {

        boolean canSave = false;
        // A null playlist, a null filename or an empty filename all end in ERROR_SAVING plus an
        // error broadcast, the same as an IOException during the write.
        if (playlist != null && filename != null && !("".equals(filename))) {
            canSave = true;
        }

        if (canSave) {
            // Can save.
            setStatus(PlaylistStatus.SAVING);
            // Save the playlist!
            loader = new Playlist.PlaylistStore(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // A save cancelled part way returns without writing the file.
                    if (loader.isCancelled() || loader.hasFailed()) {
                        throw new IOException("Playlist not saved: " + filename);
                    }
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException exception) {
                    // Clearing canSave sends the write failure into the shared error path below.
                    exception.printStackTrace();

                    // Broadcast error, saving error.
                    canSave = false;
                }
            }
        }

        if (!canSave) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    /**
     * Set the current status of the playlist loader.
     *
     * @param newStatus
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // Field first, then preferences. broadcastError and the NOT_LOADED broadcast send the
        // field, so setStatus must run before them.
        writeStatus("STATUS", newStatus);
    }


    private void broadcastSaved(String filename) {
        // Broadcast that the playlist was saved.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        // Send the broadcast!
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Write the current status of the playlist loader to the preferences as a
     * string stored under the given key.
     *
     * @param key
     * @param newStatus
     */
    private void writeStatus(String key, PlaylistStatus newStatus) {
        // Save to the shared preferences so that the application remembers
        // what we were doing.
        SharedPreferences prefs = getSharedPreferences(CLASS_TAG, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                // commit() blocks until the value is written, so the status survives the process
                // ending right after.
                editor.commit();
            }
        }
    }


    /**
     * Broadcast an error to the activities so they can take some action.
     *
     * @param filename
     * @param playlistID
     */
    private void broadcastError(String filename, String playlistID) {
        // Broadcast the error.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever status was last set, so callers set the specific error status first.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }

        // Send the broadcast!
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Get the current playlist.
     *
     * @return the current playlist being displayed/played.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * Returns true if the PlaylistManager is currently expanding a playlist.
     *
     * @param contextWrapper
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Based on the stored status, which keeps its last value if the process ends partway
        // through a task.
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }


    /**
     * Returns true if the PlaylistManager is currently loading or expanding a
     * playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus localStatus = readStatus(contextWrapper);
        return (localStatus == PlaylistStatus.LOADING
                || localStatus == PlaylistStatus.EXPANDING);
    }


    /**
     * Returns true if the PlaylistManager is currently saving or expanding a
     * playlist.
     *
     * @param contextWrapper
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus localStatus = readStatus(contextWrapper);
        return (localStatus == PlaylistStatus.SAVING
                || localStatus == PlaylistStatus.EXPANDING);
    }


    /**
     * broadcastManager must be set before any intent is handled. Every broadcast goes through it
     * and reaches only receivers in this process.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Set up the broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    /**
     * Stops unfinished work as the service shuts down. When the status is SAVING the store is left
     * alone, so a save in progress is not marked cancelled. The expander is cancelled in every
     * case.
     */
    @Override
    public void onDestroy() {
        // Stop the work still in progress.
        if (status != PlaylistStatus.SAVING) {
            // Stop the loading.
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
                    loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                String filename = null;
                long maxAgeMillisecs = 0L;
                Playlist loadedPlaylist = null;

                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(EXTRA_FILENAME);

                // Maximum age for the playlist, defaulting to one day; older
                // files are treated as stale.
                maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                // A missing or empty filename fails at once, without touching any file.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

                    // The flag covers a cancel that arrived before or during the load; the store
                    // and expander checks cover cancellation marked on them. expander may still
                    // hold the builder from an earlier EXPAND intent, and its cancelled state then
                    // also applies here.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if ((loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null result means the status is NOT_FOUND, STALE or ERROR_LOADING, or
                        // still LOADING if the store failed without throwing. The status extra
                        // tells receivers which.
                        if (loadedPlaylist != null) {
                            // Broadcast that we loaded a playlist
                            // to every activity!
                            if (loadedPlaylist != null) {
                                // currentPlaylist is set before the broadcast is sent, so
                                // receivers calling getCurrentPlaylist see the new playlist.
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set the current playlist.
                                setCurrentPlaylist(loadedPlaylist);
                                broadcastIntent.putExtra(
                                        EXTRA_FILENAME,
                                        filename);
                                broadcastIntent.putExtra(
                                        EXTRA_PLAYLIST_ID,
                                        loadedPlaylist.id);

                                // Send the broadcast!
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // Broadcast to the activities that the playlist
                            // could not be loaded. Send the file name so
                            // the activity can display what it was
                            // originally trying to find.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS,
                                    status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME,
                                    filename);

                            // Send the broadcast!
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // Expansion always starts from currentPlaylist, so a load must have succeeded
                // earlier in this process. Otherwise the result is ERROR_EXPANDING with no IDs.
                Playlist originalPlaylist = currentPlaylist;

                if (originalPlaylist != null) {
                    String playlistID = originalPlaylist.id;

                    int filesResID = 0;
                    int titlesResID = 0;
                    int descriptionsResID = 0;
                    int trackTypesResID = 0;
                    // All four resource IDs are required and must name string arrays in matching
                    // order. A missing extra gives 0, for which getStringArray throws.
                    filesResID = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    titlesResID = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    descriptionsResID = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResID = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean savePlaylist = false;

                    // Only an empty filename skips the save flag. A null filename still reads it,
                    // and savePlaylist then reports ERROR_SAVING.
                    if (!("".equals(filename))) {
                        savePlaylist = intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // Only a cancel that came before building is seen here; one during building
                    // shows up through expander.isCancelled() below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistBuilder(originalPlaylist.id,
                                    originalPlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources.getStringArray(descriptionsResID);
                                String[] trackTypes = resources.getStringArray(trackTypesResID);

                                // Carry the original playlist's properties
                                // over to the builder.
                                Playlist.PlaylistBuilder builder = expander;
                                builder.description = originalPlaylist.description;
                                builder.imageFile = originalPlaylist.imageFile;
                                builder.author = originalPlaylist.author;
                                builder.version = originalPlaylist.version;
                                expandedPlaylist = builder.addTracks(files, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }

                    // expander is checked first, so a cancel wins even if build() returned a
                    // playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Give the audio service a reference to the
                        // playlist that was expanded.
                        AudioService.onPlaylistExpanded(originalPlaylist);
                        if (expandedPlaylist != null) {
                            // Broadcast that we expanded a playlist to every
                            // activity!
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            // Set the current playlist.
                            setCurrentPlaylist(expandedPlaylist);
                            broadcastIntent
                                    .putExtra(EXTRA_PLAYLIST_ID,
                                            expandedPlaylist.id);

                            // Send the broadcast!
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Saving runs after the EXPANDED broadcast, so the status moves on to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (savePlaylist) {
                            // Save the file to the file system..
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else if (!cancelled) {
                        // Broadcast an error.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    // There is no playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again. With no current playlist or no filename it still
                // ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand().
            }
        }

    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the action being sent to this service happens to be a cancel,
        // then set the cancelled flag.
        if (intent != null) {
            final String action = intent.getAction();

            // Cancel is handled here, on the main thread, because onHandleIntent runs queued
            // intents one at a time on a single worker thread. A cancel waiting in that queue
            // would only be seen after the load or expand it is meant to stop had finished. The
            // cancelled flag is never cleared, so every later load or expand handled by this
            // instance reports cancelled.
            if (ACTION_CANCEL.equals(action)) {
                // Indicate to ourselves that we are cancelled.
                cancelled = true;

                // Marking the store and builder cancelled lets work already running notice the
                // cancel, not only work that starts later.
                if (loader != null) {
                    loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf() with no start ID stops the service even while other intents are still
                // queued.
                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
