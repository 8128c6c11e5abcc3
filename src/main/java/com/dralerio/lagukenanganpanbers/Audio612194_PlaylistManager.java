/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and handles cancel requests early in onStartCommand on the main thread. Each step records a
 * PlaylistStatus both in the volatile field and in a private SharedPreferences file, so other
 * components can poll progress through the static read helpers. Results are announced with
 * LocalBroadcastManager broadcasts that carry the filename, playlist id or status name. The static
 * current playlist links the steps: a successful load or setCurrentPlaylist must supply it before
 * an expand, and a save writes whatever it holds.
 */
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

public class Audio612194_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because the worker thread writes it in setStatus while onDestroy reads it on the
     * main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the store for the running load or save; onStartCommand and onDestroy flip its state to
     * CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistStore loader;

    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Set by a cancel intent and never cleared here, so it stays true for the rest of this service
     * instance; load and expand check it after their work.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives stopped service instances for as long as the process lives, and
     * callers reach it through the getter and setter.
     */
    private static Playlist currentPlaylist;

    public Audio612194_PlaylistManager() {
        super("Audio612194_PlaylistManager");
    }

    /********** Intent Action **********/
    public static String getActionPrefix() {
        // Shared by every action and broadcast name below; receivers must use the same prefix to
        // match.
        return "com.example.lagukenanganpanbers.Audio612194.PlaylistManager.";
    }

    private static final String ACTION_SAVE   = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private static final String ACTION_LOAD   = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    /**
     * Builds an explicit load intent for this service.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio612194_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);

        // A max age of 0 turns off the staleness check in loadPlaylist, so a playlist loaded
        // through this intent is never rejected as STALE.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

        return i;
    }

    /********** Extras **********/
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.lagukenanganpanbers.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.example.lagukenanganpanbers.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.example.lagukenanganpanbers.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.example.lagukenanganpanbers.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.lagukenanganpanbers.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.example.lagukenanganpanbers.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.example.lagukenanganpanbers.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.lagukenanganpanbers.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.lagukenanganpanbers.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /********** Broadcasts **********/
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * One day in milliseconds; applies only when a load intent omits the max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000l;

    // Preferences file holding the last status of the manager.
    static private final String STATEPREFS_NAME = "com.example.lagukenanganpanbers.Audio612194.PlaylistManager";

    private static final String STATUS_PREF = "STATUS";

    /**
     * Returns UNKNOWN when no status has been stored yet; stored values come from saveStatus
     * writing the enum name, so valueOf gets a valid constant back.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences statePrefs = contextWrapper.getSharedPreferences(STATEPREFS_NAME, Context.MODE_PRIVATE);
        if (statePrefs != null && statePrefs.contains(STATUS_PREF)) {
            result = PlaylistStatus.valueOf(statePrefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this instance, and onCreate runs before the first
        // onHandleIntent, so it is set in time.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel a running load or expansion (but not a running save).
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Load saved playlist.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    // - filename OK.
                    final Playlist loaded = loadPlaylist(filename, maxAgeMillisecs);

                    // A load counts as cancelled if any of three things is set: the cancel flag,
                    // the store's cancelled state, or the cancelled state of an expander left from
                    // an earlier request.
                    if (!cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                        // - loading not cancelled.
                        if (loaded != null) {
                            // - loading OK.
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The shared playlist is replaced only by a load that succeeded and
                            // was not cancelled.
                            currentPlaylist = loaded;

                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);

                            broadcaster.sendBroadcast(loadedIntent);
                        } else {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Carries the status that loadPlaylist left, for example STALE for an
                            // old file or NOT_FOUND for a missing one.
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

                            broadcaster.sendBroadcast(notLoadedIntent);
                        }
                    } else {
                        // - loading was cancelled.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // The playlist id is null here because nothing was loaded.
                        broadcastError(filename, null);
                    }
                } else {
                    // - filename bad.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // Expand the current playlist from resource arrays.
                setStatus(PlaylistStatus.EXPANDING);

                // Takes a local copy so that reassigning the static field later does not change
                // which playlist is expanded or reported.
                final Playlist original = currentPlaylist;
                if (original != null) {
                    final String originalId = original.id;
                    // All four array ids must come from the caller; each extra defaults to 0 when
                    // it is absent.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes the empty-string test; savePlaylist then
                    // rejects it and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = ! "".equals(saveFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expanded = null;
                    // A cancel that arrived before this step skips the expansion completely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                    } else {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // - resources available.

                            expander = new Playlist.PlaylistBuilder(original.id, original.name);
                            if (expander != null) {
                                // - Playlist builder available.

                                // Get resources.
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Carry settings over from the original playlist.
                                expander.description = original.description;
                                expander.imageFile = original.imageFile;
                                expander.author = original.author;
                                expander.version = original.version;

                                // Expand playlist and get new one.
                                expanded = expander.addTracks(files,
                                                              titles,
                                                              descriptions,
                                                              trackTypes)
                                                   .build();
                            }
                        }
                    }

                    // A cancelled builder takes priority over any result it returned.
                    if (expander != null && expander.isCancelled()) {
                        // - creation cancelled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalId);
                    } else if (expanded != null) {
                        // Expanding was successful.
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is passed the original playlist before the shared field
                        // switches to the expanded one.
                        AudioService.onPlaylistExpanded(original);

                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = expanded;

                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcaster.sendBroadcast(expandedIntent);

                        // The save runs on the same worker thread, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            // - need to save playlist.
                            savePlaylist(expanded, saveFileName);
                        }
                    } else if (!cancelled) {
                        // Expanding failed.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // When the early cancel check fired, expanded is null and this branch is
                        // skipped, because that error was already broadcast.
                        broadcastError(null, originalId);
                    }
                } else {
                    // - no playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Save current playlist.
                setStatus(PlaylistStatus.SAVING);

                // Saves the shared playlist; if it is null, savePlaylist reports ERROR_SAVING.
                final Playlist toSave = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(toSave, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here (already done in onStartCommand)
            }
        }
    }

    // IntentService handles one intent at a time.
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Returns null unless a fresh playlist was read, and leaves the reason in the status.
        Playlist result = null;

        // A new store for each load means a cancel acts on this load and not on an older store.
        loader = new Playlist.PlaylistStore();
        if (loader != null) {
            // - store available.
            PlaylistStatus endStatus;
            try {
                // The time is read before loading, so the age check measures from when the request
                // started.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // - load completed normally (not cancelled or in error).

                    // Check how old that list was.
                    final long ageMillisecs = now - loader.timestamp;

                    // Example: with a max age of 86400000 and a file timestamp 25 hours old, the
                    // age is 90000000, so the list is STALE. A timestamp in the future gives a
                    // negative age and is treated as STALE too.
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        // - list is too old.
                        setStatus(PlaylistStatus.STALE);
                        return result;
                    }
                    result = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                }
                // If the store was cancelled or failed without throwing, the result is null and
                // the status stays LOADING.
                return result;
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND.
                endStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                endStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(endStatus);
        }
        return result;
    }

    /**
     * Writes a playlist through a new store and broadcasts either PLAYLIST_SAVED or an error
     * carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            // Missing playlist or filename
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // Playlist and filename available - Save playlist.
            setStatus(PlaylistStatus.SAVING);

            // Replacing the loader lets a cancel intent reach this save; onDestroy skips it while
            // the status is SAVING.
            this.loader = new Playlist.PlaylistStore(playlist);
            if (this.loader != null) {
                // - store available.
                try {
                    // Write playlist to file.
                    this.loader.save(this, filename);
                    // A save cancelled part way returns without writing the file.
                    if (this.loader.isCancelled() || this.loader.hasFailed()) {
                        // Turning a cancelled or failed save into an IOException sends it down the
                        // same ERROR_SAVING path as a real write error.
                        throw new IOException("Playlist not saved: " + filename);
                    }
                    setStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(filename);
                } catch (IOException ioe) {
                    ioe.printStackTrace();

                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
            // Runs on the main thread before the intent is queued, so a cancel reaches the store
            // or builder while the worker is still busy.
            if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Cancel a running load/save or expansion.
                this.cancelled = true;
                // Only the current loader and expander are flagged; a request still waiting in the
                // queue sees the cancelled flag when it runs.
                if (loader != null) loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                if (expander != null) expander.cancel();
                // Asks the service to stop; onDestroy then cancels any running load or expansion
                // as well.
                stopSelf();
            }
        }
        // The cancel intent is still queued, and onHandleIntent treats it as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Reports the status at the moment of the error, such as CANCELLED_LOADING or
        // ERROR_SAVING, so receivers can tell failures apart.
        errorIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(errorIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

        savedIntent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(savedIntent);
    }

    /**
     * Keeps the field and the stored preference in step, so readStatus in other components matches
     * what this service last set.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_PREF, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences statePrefs = getSharedPreferences(STATEPREFS_NAME, Context.MODE_PRIVATE);
        if (statePrefs != null) {
            SharedPreferences.Editor statePrefsEditor = statePrefs.edit();
            if (statePrefsEditor != null) {
                statePrefsEditor.putString(key, status.name());
                // commit writes synchronously; every setStatus call happens on the worker thread,
                // so the main thread is not blocked.
                statePrefsEditor.commit();
            }
        }
    }
}
