package com.dralerio.lagukenanganpanbers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static final String EXTRA = "com.example.lagukenanganpanbers.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();

    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            titles.add(playlist.getItem(i).title);
        }
        return titles;
    }

    @Test
    public void expandingReplacesThePlaylistFileByItsTracksAndTheSaveLoadsBackFresh() {
        Playlist.PlaylistBuilder shell = new Playlist.PlaylistBuilder(app);
        shell.id = "Audio612194/playlist_0";
        shell.author = "Panbers";
        Audio612194_PlaylistManager.setCurrentPlaylist(shell.build());
        Audio612194_PlaylistManager manager = Robolectric.buildService(Audio612194_PlaylistManager.class).create().get();
        Intent expand = new Intent(Audio612194_PlaylistManager.getActionPrefix() + "action.EXPAND");
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio612194_track_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio612194_track_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio612194_track_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio612194_track_types);
        expand.putExtra(EXTRA + "FILENAME", "Audio612194_playlist.json");
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        manager.onHandleIntent(expand);

        Playlist expanded = Audio612194_PlaylistManager.getCurrentPlaylist();
        assertEquals(PlaylistStatus.SAVED, Audio612194_PlaylistManager.readStatus(app));
        assertEquals(List.of("Gereja Tua", "Kenangan", "Panbers Radio", "Kisah Cinta", "Terlambat Sudah", "Kenangan (online)"),
                titles(expanded));
        assertTrue(expanded.getItem(2).type.isLiveStream());
        assertEquals("panbers_2.wav", expanded.getUri(3));
        assertEquals("Panbers Hits", expanded.getItem(5).description);
        assertEquals("Panbers", expanded.author);

        Audio612194_PlaylistManager.setCurrentPlaylist(null);
        Intent load = new Intent(Audio612194_PlaylistManager.getActionPrefix() + "action.LOAD");
        load.putExtra(EXTRA + "FILENAME", "Audio612194_playlist.json");
        manager.onHandleIntent(load);
        Playlist loaded = Audio612194_PlaylistManager.getCurrentPlaylist();
        assertEquals(PlaylistStatus.FRESH, Audio612194_PlaylistManager.readStatus(app));
        assertTrue(loaded.isEqualTo(expanded));
        assertEquals("Panbers", loaded.author);
    }

    @Test
    public void aMissingOrUnreadableSaveIsNotLoadedAndSaysWhy() throws Exception {
        List<String> statuses = new ArrayList<>();
        IntentFilter filter = new IntentFilter(Audio612195_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }, filter);
        Audio612195_PlaylistManager manager = Robolectric.buildService(Audio612195_PlaylistManager.class).create().get();
        manager.onHandleIntent(Audio612195_PlaylistManager.createLoadIntent(app, "Audio612195_playlist.json"));
        try (FileOutputStream out = app.openFileOutput("Audio612195_playlist.json", Context.MODE_PRIVATE)) {
            out.write("{\"items\": [".getBytes(StandardCharsets.UTF_8));
        }
        manager.onHandleIntent(Audio612195_PlaylistManager.createLoadIntent(app, "Audio612195_playlist.json"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("NOT_FOUND", "ERROR_LOADING"), statuses);
    }

    @Test
    public void aRemotePlaylistFileListsLiveAndRelativeEntriesAndAnUnreadableOneFailsTheBuild() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/lists/radio.m3u", exchange -> {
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
            assertEquals(List.of("Panbers Radio", "songs/kenangan.wav"), titles(playlist));
            assertTrue(playlist.getItem(0).type.isLiveStream());
            assertFalse(playlist.getItem(1).type.isLiveStream());
            assertEquals(base + "songs/kenangan.wav", playlist.getUri(1));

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
        Playlist playlist = new Playlist.PlaylistBuilder(app).loadTracks(app, R.array.Audio612195_track_files,
                R.array.Audio612195_track_titles, R.array.Audio612195_track_descriptions, R.array.Audio612195_track_types).build();
        playlist.setCurrentIndex(2);
        assertFalse(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.moveToPrevious();
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(1);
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
