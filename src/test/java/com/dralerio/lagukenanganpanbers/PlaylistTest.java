/*
 * Drives the playlist managers and the playlist builder under Robolectric, calling each manager's
 * onHandleIntent directly on the test thread with LOAD, EXPAND, SAVE and CANCEL intents. Each test
 * then checks three things: the local broadcasts, the status that readStatus returns and the
 * playlist the manager holds. record registers a receiver before the work starts and collects one
 * extra per broadcast. The main looper is idled before asserting, since LocalBroadcastManager
 * delivers on it. A manager's playlist is static state reached through static methods, so tests
 * set it before acting. Cancels are fired from inside the work itself (an overridden getAssets or
 * getItem, or an HTTP handler), so they land part way through a build or save.
 */
package com.dralerio.lagukenanganpanbers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Every extra key that the three managers read or broadcast is this prefix plus a name such as
     * FILENAME or STATUS.
     */
    private static final String EXTRA = "com.example.lagukenanganpanbers.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Records, of each local broadcast of these actions, the extra of that name.
     */
    static List<String> record(String extra, String... actions) {
        List<String> values = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // A broadcast that carries CATEGORY_DEFAULT only matches a filter that lists that
        // category, so it is added here; a broadcast with no category matches either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without the extra adds null, so the list's length still counts every
                // matching broadcast.
                values.add(intent.getStringExtra(extra));
            }
        }, filter);
        // The list fills as the receiver runs on the main looper, so callers idle that looper
        // before reading it.
        return values;
    }

    /**
     * Screen 95's playlist: an asset track, a remote one and a live stream.
     */
    static Playlist playlist195() {
        Application app = RuntimeEnvironment.getApplication();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        // The id is set on the field before loadTracks, which takes one entry per track from each
        // of the four array resources.
        builder.id = "Audio612195/playlist_1";
        return builder.loadTracks(app, R.array.Audio612195_track_files, R.array.Audio612195_track_titles,
                R.array.Audio612195_track_descriptions, R.array.Audio612195_track_types).build();
    }

    private static Intent expand94(String filename) {
        // The action is the manager's own prefix plus action.EXPAND. The four array ids give the
        // tracks to expand into, and FILENAME with SAVE_AFTER_EXPANDING asks for a save to that
        // file, which the first test then loads back.
        Intent expand = new Intent(Audio612194_PlaylistManager.getActionPrefix() + "action.EXPAND");
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio612194_track_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio612194_track_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio612194_track_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio612194_track_types);
        expand.putExtra(EXTRA + "FILENAME", filename);
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return expand;
    }

    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        // Titles come out in index order through getItem, one call per index.
        for (int i = 0; i < playlist.size(); i++) {
            titles.add(playlist.getItem(i).title);
        }
        return titles;
    }

    @Test
    public void expandingReplacesThePlaylistFileByItsTracksAndTheSaveLoadsBackFresh() {
        // The current playlist starts as a shell with only an id and an author, and the expand
        // must keep that author.
        Playlist.PlaylistBuilder shell = new Playlist.PlaylistBuilder(app);
        shell.id = "Audio612194/playlist_0";
        shell.author = "Panbers";
        Audio612194_PlaylistManager.setCurrentPlaylist(shell.build());
        // create() runs onCreate only. onHandleIntent is then called directly on the test thread,
        // so the expand and its save are finished when it returns.
        Audio612194_PlaylistManager manager = Robolectric.buildService(Audio612194_PlaylistManager.class).create().get();
        manager.onHandleIntent(expand94("Audio612194_playlist.json"));

        Playlist expanded = Audio612194_PlaylistManager.getCurrentPlaylist();
        assertEquals(PlaylistStatus.SAVED, Audio612194_PlaylistManager.readStatus(app));
        assertEquals(List.of("Gereja Tua", "Kenangan", "Panbers Radio", "Kisah Cinta", "Terlambat Sudah", "Kenangan (online)"),
                titles(expanded));
        assertTrue(expanded.getItem(2).type.isLiveStream());
        assertEquals("panbers_2.wav", expanded.getUri(3));
        assertEquals("Panbers Hits", expanded.getItem(5).description);
        assertEquals("Panbers", expanded.author);

        // Clearing the held playlist means only the load below can make getCurrentPlaylist
        // non-null again.
        Audio612194_PlaylistManager.setCurrentPlaylist(null);
        Intent load = new Intent(Audio612194_PlaylistManager.getActionPrefix() + "action.LOAD");
        load.putExtra(EXTRA + "FILENAME", "Audio612194_playlist.json");
        manager.onHandleIntent(load);
        Playlist loaded = Audio612194_PlaylistManager.getCurrentPlaylist();
        // The load reports FRESH where the expand reported SAVED. isEqualTo compares contents,
        // because the loaded playlist is a new object.
        assertEquals(PlaylistStatus.FRESH, Audio612194_PlaylistManager.readStatus(app));
        assertTrue(loaded.isEqualTo(expanded));
        assertEquals("Panbers", loaded.author);
    }

    @Test
    public void eachManagerLoadsAFreshSaveAndHoldsIt() throws Exception {
        // All three managers read one save file, so they must agree on its format.
        Playlist saved = playlist195();
        new Playlist.PlaylistStore(saved).save(app, "saved.json");
        // The receiver is registered before any load so that no PLAYLIST_LOADED is missed. Each
        // manager has its own action prefix, and ids gathers the PLAYLIST_ID extra from all three
        // in delivery order.
        List<String> ids = record(EXTRA + "PLAYLIST_ID", Audio612194_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED",
                Audio612195_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED",
                Audio612196_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        Robolectric.buildService(Audio612194_PlaylistManager.class).create().get()
                .onHandleIntent(Audio612194_PlaylistManager.createLoadIntent(app, "saved.json"));
        Robolectric.buildService(Audio612195_PlaylistManager.class).create().get()
                .onHandleIntent(Audio612195_PlaylistManager.createLoadIntent(app, "saved.json"));
        Robolectric.buildService(Audio612196_PlaylistManager.class).create().get()
                .onHandleIntent(Audio612196_PlaylistManager.createLoadIntent(app, "saved.json"));
        // The three broadcasts sit queued on the main looper until this idle delivers them.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(saved.id, saved.id, saved.id), ids);
        assertEquals(List.of(PlaylistStatus.FRESH, PlaylistStatus.FRESH, PlaylistStatus.FRESH), List.of(
                Audio612194_PlaylistManager.readStatus(app), Audio612195_PlaylistManager.readStatus(app),
                Audio612196_PlaylistManager.readStatus(app)));
        // Audio612195_PlaylistManager exposes its playlist through getLoadedPlaylist, and the
        // other two through getCurrentPlaylist.
        for (Playlist held : List.of(Audio612194_PlaylistManager.getCurrentPlaylist(),
                Audio612195_PlaylistManager.getLoadedPlaylist(), Audio612196_PlaylistManager.getCurrentPlaylist())) {
            assertTrue(held.isEqualTo(saved));
        }
    }

    @Test
    public void aMissingStaleOrUnreadableSaveIsNotLoadedAndSaysWhy() throws Exception {
        String prefix = Audio612195_PlaylistManager.getActionPrefix();
        // Two receivers take the same STATUS extra, one for the not-loaded broadcast and one for
        // the error broadcast, so each kind is counted apart.
        List<String> notLoaded = record(EXTRA + "STATUS", prefix + "broadcast.PLAYLIST_NOT_LOADED");
        List<String> errors = record(EXTRA + "STATUS", prefix + "broadcast.ERROR");
        Audio612195_PlaylistManager manager = Robolectric.buildService(Audio612195_PlaylistManager.class).create().get();
        // No file has been saved under this name yet, so this first load is the NOT_FOUND case.
        manager.onHandleIntent(Audio612195_PlaylistManager.createLoadIntent(app, "Audio612195_playlist.json"));

        new Playlist.PlaylistStore(playlist195()).save(app, "Audio612195_playlist.json");
        Thread.sleep(10); // a save 10 ms old, loaded with a max age of 5 ms
        Intent load = new Intent(prefix + "action.LOAD");
        load.putExtra(EXTRA + "FILENAME", "Audio612195_playlist.json");
        // The limit is put as a long (5L), matching the extra's type.
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L);
        manager.onHandleIntent(load);

        // The save is overwritten with truncated JSON, so parsing it on the next load fails.
        try (FileOutputStream out = app.openFileOutput("Audio612195_playlist.json", Context.MODE_PRIVATE)) {
            out.write("{\"items\": [".getBytes(StandardCharsets.UTF_8));
        }
        manager.onHandleIntent(Audio612195_PlaylistManager.createLoadIntent(app, "Audio612195_playlist.json"));
        // The fourth load gives an empty file name.
        manager.onHandleIntent(Audio612195_PlaylistManager.createLoadIntent(app, ""));
        shadowOf(Looper.getMainLooper()).idle();
        // Four loads give three not-loaded statuses in load order and one error status, with
        // ERROR_LOADING appearing in both lists.
        assertEquals(List.of("NOT_FOUND", "STALE", "ERROR_LOADING"), notLoaded);
        assertEquals(List.of("ERROR_LOADING"), errors);
    }

    @Test
    public void aCancelWhileTheManagerBuildsEndsTheExpand() {
        // A cancelled expand must leave this very object as the current playlist, as the
        // assertSame at the end checks.
        Playlist original = new Playlist.PlaylistBuilder("Audio612194/playlist_0", "Panbers").build();
        Audio612194_PlaylistManager.setCurrentPlaylist(original);
        List<String> errors = record(EXTRA + "STATUS", Audio612194_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        ServiceController<Audio612194_PlaylistManager> controller = Robolectric.buildService(Audio612194_PlaylistManager.class).create();
        // A builder made without a context reads playlist files through the last context given to one: the user
        // cancels as the manager's build reads its playlist file.
        new Playlist.PlaylistBuilder(new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                // Returning the wrapper itself keeps the getAssets override in play even where a
                // caller swaps a context for its application context.
                return this;
            }

            @Override
            public AssetManager getAssets() {
                // The cancel goes through onStartCommand on the same service instance while its
                // onHandleIntent is still running. The test needs it to take effect there rather
                // than wait in the queue.
                controller.withIntent(new Intent(Audio612194_PlaylistManager.getActionPrefix() + "action.CANCEL")).startCommand(0, 2);
                // The assets are then handed back as normal, so the file read itself goes ahead.
                return super.getAssets();
            }
        });
        try {
            controller.get().onHandleIntent(expand94("Audio612194_playlist.json"));
        } finally {
            // A builder made with the app again puts the application context back as the shared
            // last context. Without it, later builders would keep reading through this wrapper,
            // whose getAssets cancels.
            new Playlist.PlaylistBuilder(app);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("CANCELLED_EXPANDING"), errors);
        assertSame(original, Audio612194_PlaylistManager.getCurrentPlaylist());
    }

    /** A playlist of two tracks that runs cancel as its first track is read, as a save does. */
    private static Playlist cancelledWhileRead(Runnable cancel) {
        // Every getItem call runs cancel first, including the second track's, so a save that reads
        // items through getItem is cancelled during its first read.
        return new Playlist("Audio612194/playlist_0", List.of(new AudioItem("a.wav", "A", "", AudioItem.TrackType.AUDIO),
                new AudioItem("b.wav", "B", "", AudioItem.TrackType.AUDIO))) {
            @Override
            public AudioItem getItem(int index) {
                cancel.run();
                return super.getItem(index);
            }
        };
    }

    @Test
    public void aSaveCancelledPartWayIsAnErrorAndWritesNoFile() {
        String prefix94 = Audio612194_PlaylistManager.getActionPrefix();
        // Records FILENAME from the saved broadcasts of both managers. Audio612196_PlaylistManager
        // names its actions by constants, and Audio612194_PlaylistManager by prefix plus name.
        List<String> saved = record(EXTRA + "FILENAME", prefix94 + "broadcast.PLAYLIST_SAVED",
                Audio612196_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        ServiceController<Audio612194_PlaylistManager> manager94 = Robolectric.buildService(Audio612194_PlaylistManager.class).create();
        Audio612194_PlaylistManager.setCurrentPlaylist(cancelledWhileRead(
                () -> manager94.withIntent(new Intent(prefix94 + "action.CANCEL")).startCommand(0, 2)));
        Intent save = new Intent(prefix94 + "action.SAVE");
        save.putExtra(EXTRA + "FILENAME", "cancelled.json");
        manager94.get().onHandleIntent(save);

        ServiceController<Audio612196_PlaylistManager> manager96 = Robolectric.buildService(Audio612196_PlaylistManager.class).create();
        Audio612196_PlaylistManager.setCurrentPlaylist(cancelledWhileRead(
                () -> manager96.withIntent(new Intent(Audio612196_PlaylistManager.ACTION_CANCEL)).startCommand(0, 2)));
        // A copy of the SAVE intent with only its action replaced, so it keeps the FILENAME extra.
        manager96.get().onHandleIntent(new Intent(save).setAction(Audio612196_PlaylistManager.ACTION_SAVE));
        shadowOf(Looper.getMainLooper()).idle();

        // Neither manager broadcast a save, both report ERROR_SAVING, and no file was left under
        // the name.
        assertEquals(List.of(), saved);
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio612194_PlaylistManager.readStatus(app));
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio612196_PlaylistManager.readStatus(app));
        assertFalse(app.getFileStreamPath("cancelled.json").exists());
    }

    @Test
    public void aRemotePlaylistFileListsLiveAndRelativeEntriesAndAnUnreadableOneFailsTheBuild() throws Exception {
        // Port 0 asks the system for a free port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/lists/radio.m3u", exchange -> {
            // The body holds a header, a plain comment, an EXTINF line whose title after the comma
            // names the next entry, a blank line and a relative path. Only two entries become
            // tracks.
            byte[] body = "#EXTM3U\n# favourites\n#EXTINF:-1,Panbers Radio\nhttp://127.0.0.1:9/live\n\nsongs/kenangan.wav\n"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/lists/";
            Playlist playlist = new Playlist.PlaylistBuilder("radio", "Radio")
                    .addTracks(new String[]{base + "radio.m3u"}, new String[]{"Favourites"}, new String[]{""}, new String[]{"m3u"})
                    .build();
            // The relative entry has no EXTINF line, so its title is its own text. Its URI is
            // resolved against the list's URL: base plus songs/kenangan.wav.
            assertEquals(List.of("Panbers Radio", "songs/kenangan.wav"), titles(playlist));
            assertTrue(playlist.getItem(0).type.isLiveStream());
            assertFalse(playlist.getItem(1).type.isLiveStream());
            assertEquals(base + "songs/kenangan.wav", playlist.getUri(1));

            // No context serves missing.m3u, so the server answers 404 and build returns null
            // rather than a playlist without that track.
            assertNull(new Playlist.PlaylistBuilder("radio", "Radio")
                    .addTracks(new String[]{base + "missing.m3u"}, new String[]{"Missing"}, new String[]{""}, new String[]{"m3u"})
                    .build());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aCancelledBuildStopsBeforeItsNextEntry() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("radio", "Radio");
        List<String> requested = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each request records its path and cancels the builder before answering, so the first
        // list is still served in full.
        server.createContext("/", exchange -> {
            requested.add(exchange.getRequestURI().getPath());
            builder.cancel();
            byte[] body = "a.wav\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // With the cancel landing during the first fetch, the second list is never requested
            // and build returns null.
            builder.addTracks(new String[]{base + "/one.m3u", base + "/two.m3u"}, new String[]{"One", "Two"},
                    new String[]{"", ""}, new String[]{"m3u", "m3u"});
            assertNull(builder.build());
            assertTrue(builder.isCancelled());
            assertEquals(List.of("/one.m3u"), requested);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void advancingFollowsTheRepeatAndShuffleModes() {
        Playlist playlist = playlist195();
        // Repeat is off. Advancing from the last of three tracks (index 2) still moves to 0 but
        // returns false, and moveToPrevious from 0 wraps back to 2.
        playlist.setCurrentIndex(2);
        assertFalse(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.moveToPrevious();
        assertEquals(2, playlist.getCurrentIndex());
        // ONE_TRACK keeps index 2 when the track ends, while a MANUAL advance moves on and wraps
        // to 0, returning true.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(1);
        // With ALL_TRACKS and a shuffle started at index 1, three TRACK_ENDED advances give three
        // distinct indexes (0, 1 and 2) and end on 1, where they began.
        playlist.shuffle();
        Set<Integer> played = new HashSet<>();
        for (int i = 0; i < playlist.size(); i++) {
            assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
            played.add(playlist.getCurrentIndex());
        }
        assertEquals(Set.of(0, 1, 2), played);
        assertEquals(1, playlist.getCurrentIndex());
    }
}
