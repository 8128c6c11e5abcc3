/*
 * Holds an ordered track list, which item is current, and the modes that pick the next one.
 * advance and moveToPrevious step through play positions, which positionOf and indexAt map to item
 * indexes either directly or through a shuffle order made when first needed. PlaylistBuilder turns
 * resource arrays into a playlist, replacing M3U entries by the tracks they list, and
 * PlaylistStore writes a playlist to JSON and reads it back. Both create their playlist while
 * holding LOCK, so a thread that calls sync afterwards sees every field they set. A Playlist's own
 * methods take no lock.
 */
package com.dralerio.lagukenanganpanbers;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

/**
 * An ordered list of tracks, the one of them that is current, and how playback moves through
 * them (shuffle and repeat modes).
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum PlaylistType {
        AUTOMATIC
    }

    /**
     * Why the playlist moves on: the user asked for the next track, or the current one ended by
     * itself.
     */
    public enum AdvanceReason {
        MANUAL,
        TRACK_ENDED
    }

    /**
     * Held while a playlist is made, which the playlist managers do on their own threads.
     */
    private static final Object LOCK = new Object();

    /**
     * One generator shared by all playlists, used only by shuffle.
     */
    private static final Random RANDOM = new Random();

    /** Identifies the playlist, e.g. "Audio612195/playlist_1". */
    public final String id;
    public String name;
    /** The class name of the screen that shows the playlist. */
    public String ownerClassName;
    public PlaylistType type;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** Set by AudioService while it plays this playlist. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** The assets folder that asset tracks are in; empty for the top of the assets. */
    public String folder = "";
    public String description;
    public String imageFile;
    public String author;
    public String version;

    /**
     * The list passed to the constructor is kept, not copied, so the caller's changes to it show
     * here; a change in its size makes the next shuffled step build a new order.
     */
    private final List<AudioItem> items;
    /**
     * An item index, not a play position; -1 means none, which is the state of a new playlist.
     */
    private int currentIndex = -1;
    /** The order in which shuffle mode plays the items' indexes; null until shuffled. */
    private int[] shuffleOrder;

    /**
     * Starts with no current item and no shuffle order; the builder and the store set the public
     * fields after this.
     */
    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.items = items;
    }

    /**
     * Returns once no playlist is being made on another thread, so that the caller sees whole a
     * playlist that a playlist manager made there.
     */
    public static void sync() {
        // An empty synchronized block is enough: a build releases LOCK after its writes and this
        // takes it, so all those writes come before whatever the caller reads next.
        synchronized (LOCK) {
            // Taking the lock is all that is needed.
        }
    }

    /**
     * True when the arrays hold an entry that is a playlist file, which expanding replaces by the
     * tracks that it lists.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        // Walks only as far as the shorter array, and an M3U entry with an empty file name does
        // not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromName(types[i]) == AudioItem.TrackType.M3U && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * The item at the index, or null when there is none.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * The index of the current item, or -1 when there is none.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Makes the item at the index current; -1 makes none current, another invalid index is ignored.
     */
    public void setCurrentIndex(int index) {
        // For a playlist of 3 items, 2 is taken, while 3 or -2 leave the current item as it was.
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // With no current item, -1 still gives false.
        return index != -1 && index == currentIndex;
    }

    /**
     * The index of the first item that is the same track, or -1.
     */
    public int indexOfItem(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The index of the first item with the URI, or -1.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Null-safe, so a null uri finds an item whose uri is null.
            if (Objects.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * True when the other playlist has the same id: it is another copy of this playlist.
     */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && Objects.equals(id, other.id);
    }

    /**
     * True when the other playlist holds the same tracks and plays them in the same order.
     */
    public boolean isIdenticalTo(Playlist other) {
        // Arrays.equals is true for two null orders, so two playlists that were never shuffled
        // compare by tracks alone; id, current item and modes are not compared.
        if (other == null || other.items.size() != items.size() || !Arrays.equals(shuffleOrder, other.shuffleOrder)) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the other object is a copy of this playlist in the same state: the same id, the
     * same tracks in the same order and the same current track.
     */
    public boolean isEqualTo(Object other) {
        if (!(other instanceof Playlist)) {
            return false;
        }
        Playlist playlist = (Playlist) other;
        return isSamePlaylist(playlist) && currentIndex == playlist.currentIndex && isIdenticalTo(playlist);
    }

    /**
     * Makes a new random order for shuffle mode. The current item comes first in it, so the
     * tracks that follow it are the shuffled rest.
     */
    public void shuffle() {
        int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        // Fisher–Yates: each position, from the end down, swaps with a random one at or before it,
        // so every order has the same chance.
        for (int i = order.length - 1; i > 0; i--) {
            swap(order, i, RANDOM.nextInt(i + 1));
        }
        // The order [2, 0, 1] with current index 1 swaps positions 0 and 2, giving [1, 0, 2]; with
        // no current item (-1) nothing moves.
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) {
                swap(order, 0, i);
            }
        }
        // Replaces any earlier order, so the positions of the other items change too.
        shuffleOrder = order;
    }

    /**
     * Makes the track before the current one current, in the order of the shuffle mode; before
     * the first comes the last.
     */
    public void moveToPrevious() {
        if (!items.isEmpty()) {
            // With no current item positionOf gives -1, so the step lands on the last track; the
            // repeat mode plays no part going back.
            int position = positionOf(currentIndex) - 1;
            // In sequential mode with 4 items, current 0 gives position -1, which wraps to index
            // 3.
            currentIndex = indexAt(position < 0 ? items.size() - 1 : position);
        }
    }

    /**
     * Makes the next track current, by the shuffle and repeat modes. A track that ended by itself
     * is current again when repeating one track. After the last track the first becomes current;
     * returns false when playback then stops (a track ended and no repeat of all tracks), or when
     * the playlist is empty.
     */
    public boolean advance(AdvanceReason reason) {
        // An empty list also clears a current index left over from earlier.
        if (items.isEmpty()) {
            currentIndex = -1;
            return false;
        }
        // Only a track that ended repeats; a MANUAL advance moves on even in ONE_TRACK mode.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // With no current item the position becomes 0, so advancing starts at the first track of
        // the play order.
        int position = positionOf(currentIndex) + 1;
        if (position < items.size()) {
            currentIndex = indexAt(position);
            return true;
        }
        // The wrap happens in every case, and the result only says whether to keep playing: with 3
        // items and current 2, TRACK_ENDED with repeat OFF makes 0 current and returns false.
        currentIndex = indexAt(0);
        return reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS;
    }

    /**
     * The position of the item's index in the play order, or -1 for no item.
     */
    private int positionOf(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        // In sequential mode, position and index are the same number.
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return index;
        }
        // A missing order, or one made for a different number of items, is rebuilt; shuffle puts
        // the current item first, so right after a rebuild the answer is 0.
        if (shuffleOrder == null || shuffleOrder.length != items.size()) {
            shuffle();
        }
        int position = 0;
        // The order is a permutation of all indexes and index is valid here, so the search ends
        // inside the array.
        while (shuffleOrder[position] != index) {
            position++;
        }
        return position;
    }

    /**
     * position must lie in 0..size-1, and the callers in this class pass only such values.
     */
    private int indexAt(int position) {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return position;
        }
        // The order is rebuilt on the same terms as in positionOf.
        if (shuffleOrder == null || shuffleOrder.length != items.size()) {
            shuffle();
        }
        return shuffleOrder[position];
    }

    private static void swap(int[] values, int i, int j) {
        int value = values[i];
        values[i] = values[j];
        values[j] = value;
    }

    /**
     * Makes a playlist from the entries of the track arrays. Building expands the entries that
     * are playlist files (M3U: a path or URL a line, "#" lines are comments, and an
     * "#EXTINF:&lt;secs&gt;,&lt;title&gt;" line names the next entry, a negative length marking a live
     * stream): each is read from the app's assets or over HTTP and replaced by the tracks that it
     * lists. The playlist managers build on their own threads and may cancel a build, which then
     * stops before its next entry.
     */
    public static class PlaylistBuilder {

        /**
         * PENDING becomes RUNNING when build starts and DONE when it ends; cancel sets CANCELLED
         * from any state, even after DONE.
         */
        private enum BuildState {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED
        }

        /**
         * Applies to both connecting to and reading a remote playlist file.
         */
        private static final int TIMEOUT_MILLISECS = 15000;

        /**
         * The application, kept from the builders made with a context, for the builders of the
         * playlist managers, which are made without one, to read playlist files from the assets.
         */
        private static Context applicationContext;

        /**
         * These fields are copied onto the playlist during build, so they must be set before
         * calling it.
         */
        public String id;
        public String ownerClassName;
        public PlaylistType type = PlaylistType.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description;
        public String imageFile;
        public String author;
        public String version;

        private final String name;
        /**
         * The entries as added, still unexpanded; build expands them into a new list, so this list
         * never changes through it.
         */
        private final List<AudioItem> entries = new ArrayList<>();
        /**
         * Atomic so that cancel on another thread and the state changes in build never overwrite
         * each other: build moves only from the state it expects.
         */
        private final AtomicReference<BuildState> state = new AtomicReference<>(BuildState.PENDING);

        /**
         * Leaves id and name null. The application context goes into a static field shared by
         * every builder, so the latest such builder decides for all of them where assets are read.
         */
        public PlaylistBuilder(Context context) {
            this(null, null);
            applicationContext = context.getApplicationContext();
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds the entries of the track arrays with these resource ids.
         */
        public PlaylistBuilder loadTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /**
         * Adds an entry for each file, with the title, description and track type at its index.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The files array sets the count; a null or shorter titles, descriptions or types
            // array yields "" at the missing indexes, so 3 files and 2 titles give the third entry
            // the title "".
            for (int i = 0; i < files.length; i++) {
                entries.add(new AudioItem(files[i], elementAt(titles, i), elementAt(descriptions, i),
                        AudioItem.TrackType.fromName(elementAt(types, i))));
            }
            return this;
        }

        /**
         * Makes the playlist, expanding its playlist files. Returns null when one of them cannot be
         * read or when the build is cancelled.
         */
        public Playlist build() {
            // A builder builds once: a second call, or a call after cancel, returns null without
            // doing anything.
            if (!state.compareAndSet(BuildState.PENDING, BuildState.RUNNING)) {
                return null;
            }
            List<AudioItem> tracks = new ArrayList<>();
            try {
                for (AudioItem entry : entries) {
                    // Checked only between entries, so a playlist file being read is finished
                    // before a cancel takes effect.
                    if (isCancelled()) {
                        return null;
                    }
                    // Expansion goes one level deep: the tracks read from a file are AUDIO or LIVE
                    // and are not expanded again.
                    if (entry.type == AudioItem.TrackType.M3U) {
                        tracks.addAll(readPlaylistFile(entry));
                    } else {
                        tracks.add(entry);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Ends the build as DONE unless it was cancelled in the meantime, in which case it
                // stays CANCELLED.
                state.compareAndSet(BuildState.RUNNING, BuildState.DONE);
                return null;
            }
            // Built under LOCK so that sync on another thread sees the finished playlist.
            synchronized (LOCK) {
                Playlist playlist = new Playlist(id, tracks);
                playlist.name = name;
                playlist.ownerClassName = ownerClassName;
                playlist.type = type;
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                playlist.description = description;
                playlist.imageFile = imageFile;
                playlist.author = author;
                playlist.version = version;
                // A cancel that came after the last entry still wins here, and the finished
                // playlist is dropped.
                return state.compareAndSet(BuildState.RUNNING, BuildState.DONE) ? playlist : null;
            }
        }

        /**
         * Stops the build before its next entry, or keeps it from starting.
         */
        public void cancel() {
            // Unconditional, so cancelling a builder that has finished also marks it cancelled,
            // though its playlist was already returned.
            state.set(BuildState.CANCELLED);
        }

        public boolean isCancelled() {
            return state.get() == BuildState.CANCELLED;
        }

        /**
         * True until the build starts.
         */
        public boolean isPending() {
            return state.get() == BuildState.PENDING;
        }

        public boolean isRunning() {
            return state.get() == BuildState.RUNNING;
        }

        /**
         * The tracks that the playlist file of the entry lists, described by the entry's title.
         */
        private List<AudioItem> readPlaylistFile(AudioItem entry) throws IOException {
            InputStream in;
            // The entry's uri is read as a URL on this branch and as an asset path on the next.
            if (entry.isRemote()) {
                HttpURLConnection connection = (HttpURLConnection) new URL(entry.uri).openConnection();
                connection.setConnectTimeout(TIMEOUT_MILLISECS);
                connection.setReadTimeout(TIMEOUT_MILLISECS);
                in = connection.getInputStream();
            } else if (applicationContext != null) {
                in = applicationContext.getAssets().open(entry.uri);
            } else {
                // Reached only when no builder was ever made with a context; the exception makes
                // build return null.
                throw new FileNotFoundException("No context to read the asset " + entry.uri);
            }
            List<AudioItem> tracks = new ArrayList<>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String title = null;
                boolean live = false;
                String line;
                while ((line = reader.readLine()) != null) {
                    // Trimming also drops a carriage return left before the line end.
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // The text between "#EXTINF:" (8 characters) and the comma is the length:
                        // "#EXTINF:-1,Radio One" gives a live entry titled "Radio One", and
                        // "#EXTINF:215" gives no title.
                        live = line.substring(8, comma < 0 ? line.length() : comma).trim().startsWith("-");
                        title = comma < 0 ? null : line.substring(comma + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Blank lines and other "#" lines are skipped and keep the pending EXTINF.
                        // Without an EXTINF title the line itself becomes the title, and the
                        // playlist entry's title becomes each track's description.
                        tracks.add(new AudioItem(resolve(entry.uri, line), title != null && title.length() > 0 ? title : line,
                                entry.title, live ? AudioItem.TrackType.LIVE : AudioItem.TrackType.AUDIO));
                        // The EXTINF values apply to one entry only.
                        title = null;
                        live = false;
                    }
                }
            }
            return tracks;
        }

        /**
         * The location of a playlist file's entry: a relative one is taken from the file's own
         * folder or URL.
         */
        private static String resolve(String playlistFile, String location) throws IOException {
            // Anything containing "://" counts as absolute, whatever its scheme.
            if (location.contains("://")) {
                return location;
            }
            if (playlistFile.contains("://")) {
                return new URL(new URL(playlistFile), location).toString();
            }
            // An asset path takes the folder of its file: "lists/a.m3u" with "b.mp3" gives
            // "lists/b.mp3"; with no '/', lastIndexOf gives -1 and the location stays as it is.
            return playlistFile.substring(0, playlistFile.lastIndexOf('/') + 1) + location;
        }

        private static String elementAt(String[] values, int index) {
            return values != null && index < values.length ? values[index] : "";
        }
    }

    /**
     * Saves a playlist to, and loads one from, a JSON file in the app's private files, with the
     * time of the save. The playlist managers cancel a running load or save by setting the state
     * to CANCELLED; it then stops before its next track.
     */
    public static class PlaylistStore {

        /**
         * A store goes from IDLE to LOADING or SAVING and ends DONE or FAILED; CANCELLED is set
         * from outside, and start and finish keep it.
         */
        public enum StoreState {
            IDLE,
            LOADING,
            SAVING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * Volatile because a playlist manager sets it from another thread while load or save runs.
         */
        public volatile StoreState state = StoreState.IDLE;

        /** When the playlist was saved, in milliseconds since 1970. */
        public long timestamp;

        /**
         * Set by the constructor for a save, and replaced by a load only after all items are read.
         */
        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the playlist saved in the file.
         *
         * @throws FileNotFoundException when there is no such file
         * @throws IOException           when the file cannot be read as a playlist
         */
        public void load(Context context, String file) throws IOException {
            // A store cancelled before the call returns at once, without reading and without an
            // error.
            if (!start(StoreState.LOADING)) {
                return;
            }
            try {
                // The whole file is read into memory; a missing file raises FileNotFoundException,
                // which is rethrown below as it is.
                JSONObject json = new JSONObject(readText(context.openFileInput(file)));
                JSONArray jsonItems = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < jsonItems.length(); i++) {
                    // Returning here leaves the state CANCELLED and the previous playlist
                    // untouched.
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject jsonItem = jsonItems.getJSONObject(i);
                    // "uri" and "type" must be present, and the other item fields default to ""
                    // when missing; an unknown type name throws IllegalArgumentException, which
                    // becomes "Not a playlist file".
                    AudioItem item = new AudioItem(jsonItem.getString("uri"), jsonItem.optString("title"),
                            jsonItem.optString("description"), AudioItem.TrackType.valueOf(jsonItem.getString("type")));
                    item.artist = jsonItem.optString("artist");
                    item.album = jsonItem.optString("album");
                    item.year = jsonItem.optString("year");
                    items.add(item);
                }
                synchronized (LOCK) {
                    Playlist loaded = new Playlist(json.optString("id", null), items);
                    loaded.name = json.optString("name", null);
                    loaded.ownerClassName = json.optString("ownerClassName", null);
                    // A missing "type" loads as null, and save leaves a null type out, so the null
                    // survives a save and a load.
                    loaded.type = json.has("type") ? PlaylistType.valueOf(json.getString("type")) : null;
                    loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                    loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                    loaded.folder = json.optString("folder");
                    loaded.description = json.optString("description", null);
                    loaded.imageFile = json.optString("imageFile", null);
                    loaded.author = json.optString("author", null);
                    loaded.version = json.optString("version", null);
                    // An index outside the items is ignored and leaves no item current.
                    loaded.setCurrentIndex(json.optInt("currentIndex", -1));
                    playlist = loaded;
                }
                // Read after the playlist is set, so a file without "timestamp" fails the load but
                // has already replaced the playlist.
                timestamp = json.getLong("timestamp");
                // Does not overwrite a CANCELLED set during the load.
                finish();
            } catch (JSONException | IllegalArgumentException e) {
                // JSON errors and bad enum names are both wrapped, with the original kept as the
                // cause.
                state = StoreState.FAILED;
                throw new IOException("Not a playlist file: " + file, e);
            } catch (IOException e) {
                state = StoreState.FAILED;
                throw e;
            }
        }

        /**
         * The playlist that was loaded or is to be saved.
         */
        public Playlist getPlaylist(Context context) {
            // Null for a store made without a playlist, until a load succeeds.
            return playlist;
        }

        /**
         * Writes the playlist to the file, with the time of now.
         */
        public void save(Context context, String file) throws IOException {
            if (!start(StoreState.SAVING)) {
                return;
            }
            try {
                JSONArray jsonItems = new JSONArray();
                // Needs a playlist, so a store made with the no-argument constructor must load
                // before it can save.
                for (int i = 0; i < playlist.size(); i++) {
                    if (isCancelled()) {
                        return;
                    }
                    AudioItem item = playlist.getItem(i);
                    // org.json drops a key whose value is null, so null fields are left out of the
                    // file and load reads them as "".
                    jsonItems.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                // Set before writing, so it holds the new time even when the write fails.
                timestamp = System.currentTimeMillis();
                // The keys are the ones load reads; of them, "timestamp", "items", "shuffleMode"
                // and "repeatMode" are required.
                JSONObject json = new JSONObject().put("timestamp", timestamp).put("items", jsonItems)
                        .put("id", playlist.id).put("name", playlist.name)
                        .put("ownerClassName", playlist.ownerClassName)
                        .put("type", playlist.type != null ? playlist.type.name() : null)
                        .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("folder", playlist.folder).put("description", playlist.description)
                        .put("imageFile", playlist.imageFile).put("author", playlist.author)
                        .put("version", playlist.version).put("currentIndex", playlist.getCurrentIndex());
                // MODE_PRIVATE replaces any earlier file of that name and keeps it readable only
                // by this app.
                try (OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE)) {
                    // A cancel after the last item no longer stops the write, and finish then
                    // keeps CANCELLED.
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                finish();
            } catch (JSONException e) {
                state = StoreState.FAILED;
                throw new IOException("Cannot write the playlist to " + file, e);
            } catch (IOException e) {
                state = StoreState.FAILED;
                throw e;
            }
        }

        public boolean isLoading() {
            return state == StoreState.LOADING;
        }

        public boolean isSaving() {
            return state == StoreState.SAVING;
        }

        public boolean hasFailed() {
            return state == StoreState.FAILED;
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        /**
         * Enters the state of a load or save, unless the store was cancelled already.
         */
        private boolean start(StoreState running) {
            if (isCancelled()) {
                return false;
            }
            state = running;
            return true;
        }

        private void finish() {
            if (!isCancelled()) {
                state = StoreState.DONE;
            }
        }

        private static String readText(InputStream in) throws IOException {
            // The try closes the stream on every path; the bytes are decoded as UTF-8 only once
            // all are read, so a character split across buffers stays whole.
            try (InputStream stream = in) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = stream.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        }
    }
}
