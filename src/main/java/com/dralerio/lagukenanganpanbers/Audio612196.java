/*
 * Activity that shows one playlist in a RecyclerView and, on a row tap or its context-menu entry,
 * the chosen track's info. The playlist is built straight from resource arrays, or, when those
 * arrays are expandable, comes from Audio612196_PlaylistManager. The screen starts that service
 * with load, expand or save intents, hands playlists over through its static current playlist, and
 * reacts to its broadcasts while started. Track info flows from showTrackInfoFor through dialog 3,
 * whose preparation picks a download, asset or metadata task; the task's callback fills the track
 * fields and opens dialog 2, which onPrepareDialog refills from those fields.
 */
package com.dralerio.lagukenanganpanbers;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * The screen that lists its playlist (loaded, expanded and saved through Audio612196_PlaylistManager)
 * and shows a track's info: dialog 3 while the info is fetched, dialog 2 with what was found.
 */
public class Audio612196 extends AndromoActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /** File the playlist manager loads the expanded playlist from and saves it to. */
    private static final String PLAYLIST_FILE = "Audio612196_playlist.json";

    /**
     * 86,400,000 ms is 24 hours; it is the maximum age sent with every load request, from both
     * onCreate and onRestart.
     */
    private static final long MAX_PLAYLIST_AGE_MILLIS = 86400000L;

    /**
     * Shared by all instances; ParentHelper keeps no state, so one instance serves every call.
     */
    private static AndromoActivity.ParentHelper parentChecker = new AndromoActivity.ParentHelper();

    /** URL of a status page that could not be used; track info skips the download for it. */
    volatile String lastUrl;
    /**
     * Fields shown by dialog 2; the track-info callbacks fill them, and applyTrackInfo and
     * updateViews read them.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    /** The live stream's status figures. */
    String trackShoutcast;
    /** The track's description. */
    String trackDescription;
    /**
     * True while dialog 2 holds a track's info. Both ways of closing the dialog reset it, and
     * onPrepareDialog refills the dialog only while it is set.
     */
    boolean trackInfoShown;
    /**
     * Item whose info dialog 3 is fetching. It is set before showDialog(3), read when the dialog
     * is prepared, and cleared when the fetch ends, fails or is cancelled.
     */
    private AudioItem pendingInfoItem;
    /**
     * The running fetch, kept so that cancelling dialog 3 or destroying the screen can cancel it.
     */
    private PendingTask trackInfoTask;
    /**
     * Null until dialog 2 is first created, so the fill methods return early before then.
     */
    private View trackInfoView;
    private Playlist playlist;
    private boolean playlistExpandable;
    private RecyclerView playlistView;
    private LocalBroadcastManager broadcastManager;
    /**
     * Non-null only between onStart and onStop, which keeps the receiver from being registered
     * twice.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Created with the activity, so it posts to the main thread; fetch callbacks use it to touch
     * dialogs and views.
     */
    private final Handler uiHandler = new Handler();

    /** Clears the fields that dialog 2 shows. */
    void resetTrackInfo() {
        trackTitle = null;
        trackArtist = null;
        trackAlbum = null;
        trackYear = null;
        trackShoutcast = null;
        trackDescription = null;
    }

    /** Puts the fields into dialog 2's text views. */
    void applyTrackInfo() {
        if (trackInfoView == null) {
            return;
        }
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        // A null or empty title shows the track_has_no_title text instead.
        titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
        ((TextView) trackInfoView.findViewById(R.id.artist_text)).setText(trackArtist);
        ((TextView) trackInfoView.findViewById(R.id.album_text)).setText(trackAlbum);
        ((TextView) trackInfoView.findViewById(R.id.year_text)).setText(trackYear);
        ((TextView) trackInfoView.findViewById(R.id.shoutcast_text)).setText(trackShoutcast);
        ((TextView) trackInfoView.findViewById(R.id.description_text)).setText(trackDescription);
    }

    /** Shows the rows of dialog 2 whose field has text and hides the others. */
    void updateViews() {
        if (trackInfoView == null) {
            return;
        }
        showRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackArtist);
        showRow(R.id.album_heading, R.id.album_line, R.id.album_text, trackAlbum);
        showRow(R.id.year_heading, R.id.year_line, R.id.year_text, trackYear);
        showRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackShoutcast);
        showRow(R.id.description_heading, R.id.description_line, R.id.description_text, trackDescription);
        // Scrolls back to the top, so a newly shown track does not open where the previous one was
        // scrolled.
        trackInfoView.scrollTo(0, 0);
    }

    private void showRow(int headingId, int lineId, int textId, String value) {
        // Null and empty both hide the row, and the heading, line and text always share one
        // visibility.
        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        trackInfoView.findViewById(textId).setVisibility(visibility);
    }

    /**
     * Called with a live stream's status page: shows its figures in dialog 2, or only the item's
     * title and description when there are none.
     */
    void onDownloadFinished(final AudioItem item, final DownloadResult result) {
        // Cleared first, so a later cancel of dialog 3 does not act on a task that has already
        // finished.
        trackInfoTask = null;
        pendingInfoItem = null;
        // This case also covers a skipped download, because startTrackInfoTask passes
        // DownloadResult.empty() itself.
        if (result == null || result == DownloadResult.empty()) {
            uiHandler.post(new Audio612196InfoRunnable(this, item));
            return;
        }
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                resetTrackInfo();
                String separator = System.getProperty("line.separator");
                // Example: item "Radio One" with song "Hello" gives "Radio One", a blank line,
                // then "Hello"; with an empty song title the result is only "Radio One".
                trackTitle = result.getSongTitle().length() > 0 ? item.title + separator + separator + result.getSongTitle() : item.title;
                // Any non-zero streamStatus counts as online.
                String figures = getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                // Each figure goes on its own line: status, current and unique listeners, peak,
                // maximum, then bitrate.
                figures += separator + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                figures += separator + getString(R.string.metadata_peak_listeners, result.peakListeners);
                figures += separator + getString(R.string.metadata_max_listeners, result.maxListeners);
                figures += separator + getString(R.string.metadata_bitrate, result.bitrate);
                trackShoutcast = figures;
                // Set to empty strings so updateViews hides these rows, leaving only the title,
                // figures and description.
                trackArtist = "";
                trackAlbum = "";
                trackYear = "";
                trackDescription = item.description;
                // The text is applied and the flag set before visibility is updated and the dialog
                // shown, so dialog 2 opens with this track's rows.
                applyTrackInfo();
                trackInfoShown = true;
                updateViews();
                showDialog(2);
            }
        });
    }

    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with a loaded or not-loaded broadcast, which PlaylistManagerReceiver
        // handles.
        Intent intent = new Intent(Audio612196_PlaylistManager.ACTION_LOAD, null, this, Audio612196_PlaylistManager.class);
        intent.putExtra(Audio612196_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        intent.putExtra(Audio612196_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent(Audio612196_PlaylistManager.ACTION_EXPAND, null, getApplicationContext(), Audio612196_PlaylistManager.class);
        // Seeds the manager's current playlist with an empty one that carries this screen's id,
        // type and owner; the service then receives the four resource arrays.
        Audio612196_PlaylistManager.setCurrentPlaylist(newPlaylistBuilder().build());
        intent.putExtra(Audio612196_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio612196_track_files);
        intent.putExtra(Audio612196_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio612196_track_titles);
        intent.putExtra(Audio612196_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio612196_track_descriptions);
        intent.putExtra(Audio612196_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio612196_track_types);
        intent.putExtra(Audio612196_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        // Saving is requested here, so the EXPANDED broadcast only shows the result and does not
        // save again.
        intent.putExtra(Audio612196_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent(Audio612196_PlaylistManager.ACTION_SAVE, null, this, Audio612196_PlaylistManager.class);
        intent.putExtra(Audio612196_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        // The playlist travels through the manager's static setter rather than the intent, so it
        // must be set before the service starts.
        Audio612196_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private Playlist.PlaylistBuilder newPlaylistBuilder() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // A fixed id, so every build of this screen's playlist gets the same id.
        builder.id = "Audio612196/playlist_0";
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.ownerClassName = getClass().getName();
        return builder;
    }

    private void showPlaylist(Playlist newPlaylist) {
        if (newPlaylist == null) {
            return;
        }
        playlist = newPlaylist;
        // The first playlist creates the adapter; later ones are swapped into the existing
        // adapter.
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        if (adapter == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio612196));
        } else {
            adapter.setPlaylist(playlist);
        }
    }

    private void showTrackInfoFor(int itemIndex) {
        // An index out of range or a null item opens nothing.
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            pendingInfoItem = playlist.getItem(itemIndex);
            if (pendingInfoItem != null) {
                // The fetch is started by dialog 3's preparation in onPrepareDialog.
                showDialog(3);
            }
        }
    }

    /** Starts the task that fetches the track info of pendingInfoItem for dialog 3. */
    private void startTrackInfoTask() {
        AudioItem infoItem = pendingInfoItem;
        // With nothing to fetch, dialog 3 is taken down again.
        if (infoItem == null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                }
            });
        } else if (infoItem.type.isLiveStream()) {
            // A null URI, or the URL recorded in lastUrl, skips the download and goes straight to
            // the title-and-description view.
            if (infoItem.uri != null && !infoItem.uri.equals(lastUrl)) {
                Downloader task = new Downloader(new Audio612196DownloadCallback(this, infoItem));
                trackInfoTask = task;
                task.execute(infoItem.uri);
            } else {
                onDownloadFinished(infoItem, DownloadResult.empty());
            }
        } else if (infoItem.isAsset()) {
            AssetMetadataTask task = new AssetMetadataTask(new Audio612196TrackInfoListener(this, infoItem));
            trackInfoTask = task;
            String folder = playlist.folder;
            // Example: folder "music" and URI "a.mp3" open "music/a.mp3"; a null or empty folder
            // opens "a.mp3" as it is.
            String assetFileName = folder != null && !"".equals(folder) ? folder + "/" + infoItem.uri : infoItem.uri;
            try {
                // openFd throws IOException when the asset cannot be opened; the fetch state is
                // then cleared and a toast is shown instead of the info.
                task.execute(getAssets().openFd(assetFileName));
            } catch (IOException e) {
                e.printStackTrace();
                trackInfoTask = null;
                pendingInfoItem = null;
                uiHandler.post(new Audio612196ToastRunnable(this));
            }
        } else {
            // Any other item has its tags read from its URI by MetadataTask.
            MetadataTask task = new MetadataTask(new Audio612196TrackInfoListener(this, infoItem));
            trackInfoTask = task;
            task.execute(infoItem.uri);
        }
    }

    @Override
    public final void onItemClick(int itemIndex) {
        showTrackInfoFor(itemIndex);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        AudioItem item = playlist != null && playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6, with the row index as the item id, lets onContextItemSelected recognise
            // this entry and know which row it belongs to.
            menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items outside group 6, or with id -1, belong to other menus and go to the default
        // handling.
        if (item.getItemId() == -1 || item.getGroupId() != 6) {
            return super.onContextItemSelected(item);
        }
        showTrackInfoFor(item.getItemId());
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio612196_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent screens are listed in a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate has already set the layout, so the recycler can be looked up below.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio612196_activity_title);
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        playlistView.setLayoutManager(new LinearLayoutManager(this));
        // Decided from the track types and files arrays; it chooses between the service path and a
        // direct build from resources.
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio612196_track_types, R.array.Audio612196_track_files);
        // If the manager is already loading or expanding, the screen waits for its broadcast
        // instead of starting another request.
        if (!Audio612196_PlaylistManager.isLoadingOrExpanding(this)) {
            if (playlistExpandable) {
                loadPlaylist(MAX_PLAYLIST_AGE_MILLIS);
            } else {
                // No service is used here. The list is built straight from the four resource
                // arrays and shown at once, and it is never saved, since onStop saves only
                // expandable playlists.
                showPlaylist(newPlaylistBuilder().loadTracks(this, R.array.Audio612196_track_files, R.array.Audio612196_track_titles, R.array.Audio612196_track_descriptions, R.array.Audio612196_track_types).build());
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case 2:
            // Kept for applyTrackInfo and updateViews.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    // Cancelling and OK both clear the flag, so a later preparation of dialog 2
                    // does not refill it from old fields.
                    trackInfoShown = false;
                }
            };
            return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    trackInfoShown = false;
                }
            }).setOnCancelListener(onCancel).create();
        case 3:
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelling stops the fetch and removes the dialog, so the next showDialog(3) builds
            // it fresh and prepares it again.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
            return progress;
        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // onPrepareDialog runs on every showDialog. Dialog 2 is refilled each time it is shown
        // with info, and each showing of dialog 3 starts a new fetch.
        if (id == 2) {
            if (trackInfoShown) {
                applyTrackInfo();
                updateViews();
            }
        } else if (id == 3) {
            startTrackInfoTask();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listens for the three manager broadcasts, in the default category, only while the screen
        // is started.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(Audio612196_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
            filter.addAction(Audio612196_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(Audio612196_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react here: an EXPANDED status expands again, a SAVED status
        // reloads, and any other status leaves the list as it is.
        if (playlistExpandable) {
            PlaylistStatus status = Audio612196_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MAX_PLAYLIST_AGE_MILLIS);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves on stop unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio612196_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
    }

    @Override
    public void onDestroy() {
        // Cancels any fetch still running and drops the pending item before the screen goes away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingInfoItem = null;
        super.onDestroy();
    }

    /** Shows the playlist that the manager loaded or expanded, and expands it when none was loaded. */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio612196_PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // A LOADED broadcast with no current playlist is ignored.
                Playlist loadedPlaylist = Audio612196_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    showPlaylist(loadedPlaylist);
                    // Saved right after it is shown, through the same static current playlist.
                    savePlaylist();
                }
            } else if (Audio612196_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // Nothing was loaded, so the playlist is built anew by expanding the resource
                // arrays.
                expandPlaylist();
            } else if (Audio612196_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                // showPlaylist ignores a null playlist.
                showPlaylist(Audio612196_PlaylistManager.getCurrentPlaylist());
            }
        }
    }
}
