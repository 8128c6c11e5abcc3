/*
 * Tests Audio612196 without a shared host. It is launched from its manifest launcher entry, its
 * playlist manager's intents are run by hand on the test thread, and a local HTTP server answers a
 * live stream's status requests. Track info opens from a row click on a background task, so the
 * tests poll the main looper until its dialog shows, then read the fields it made visible.
 */
package com.dralerio.lagukenanganpanbers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio612196Test {

    private static final String PLAYLIST_FILE = "Audio612196_playlist.json";
    /**
     * The expected multi-line texts join their lines with the platform line separator.
     */
    private static final String NL = System.getProperty("line.separator");

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counts hits on /7.html so a test can show a failed page is asked for only once.
     */
    private final AtomicInteger statusPageRequests = new AtomicInteger();
    private HttpServer server;

    /**
     * Stops the server after each test, freeing its port; tests without a live stream never start
     * one.
     */
    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Starts the screen from the launcher intent that the manifest declares for it, and lets its manager work. */
    private Audio612196 launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        Intent launcher = null;
        // The loop keeps the matching entry; if none matches, the manifest gives Audio612196 no
        // launcher intent and the test fails there.
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
            if (info.activityInfo.name.equals(Audio612196.class.getName())) {
                launcher = new Intent(main).setClassName(app, info.activityInfo.name);
            }
        }
        assertNotNull("no launcher entry", launcher);
        Audio612196 activity = Robolectric.buildActivity(Audio612196.class, launcher).setup().get();
        runPlaylistManager();
        return activity;
    }

    /** Runs the intents the screen sent to its playlist manager, as the system would, until it sends no more. */
    private void runPlaylistManager() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent sent;
        // Handling one intent can start further services, so intents are pulled until none is
        // left. onHandleIntent runs directly on the test thread, and idling after it delivers what
        // it posted to the main thread.
        while ((sent = shadowOf(app).getNextStartedService()) != null) {
            Audio612196_PlaylistManager manager = Robolectric.buildService(Audio612196_PlaylistManager.class, sent).create().get();
            manager.onHandleIntent(sent);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Saves a playlist of one track for the screen's manager to load. */
    private static void savePlaylist(String file, String title, String description, String type) throws Exception {
        // The playlist is written to PLAYLIST_FILE before launch, so the screen's manager loads
        // this one track instead of the playlist the other tests list.
        Playlist playlist = new Playlist.PlaylistBuilder("Audio612196/playlist_0", null)
                .addTracks(new String[]{file}, new String[]{title}, new String[]{description}, new String[]{type}).build();
        new Playlist.PlaylistStore(playlist).save(RuntimeEnvironment.getApplication(), PLAYLIST_FILE);
    }

    /** A live stream's host whose /7.html answers with status and page. */
    private String serveStatusPage(int status, String page) throws Exception {
        // Port 0 lets the system pick a free port; the returned track URL is on the same host, so
        // the status page is looked up beside it.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            statusPageRequests.incrementAndGet();
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/live.wav";
    }

    private static RecyclerView list(Audio612196 activity) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // A RecyclerView creates row holders only during layout, so it is measured and laid out at
        // 480 by 800 before rows are looked up.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private static void clickRow(Audio612196 activity, int position) {
        list(activity).findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** Waits for the track-info task until dialog 2 (the one with the track-info view) is showing. */
    private static View trackInfo() throws InterruptedException {
        // The track-info task runs off the main thread, so up to 500 passes of 10 ms, about five
        // seconds, idle the main looper and look for the dialog holding title_text.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                return dialog.findViewById(R.id.scrollview);
            }
            Thread.sleep(10);
        }
        throw new AssertionError("dialog 2 was not shown");
    }

    private static String text(View trackInfo, int id) {
        TextView view = trackInfo.findViewById(id);
        // Hidden fields read as null, so assertNull checks a field the dialog left out.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void listsTheExpandedPlaylistAndTheManagerSavedIt() throws Exception {
        RecyclerView list = list(launch());

        String[] titles = {"Terlambat Sudah", "Panbers Radio", "Gereja Tua", "Kisah Cinta"};
        assertEquals(titles.length, list.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            TextView row = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.row_title);
            assertEquals(titles[i], row.getText().toString());
        }
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(app, PLAYLIST_FILE);
        Playlist saved = store.getPlaylist(app);
        assertEquals(titles.length, saved.size());
        // The saved copy keeps the order shown, with the fourth item's URI panbers_2.wav.
        assertEquals("panbers_2.wav", saved.getItem(3).uri);
    }

    @Test
    public void trackInfoShowsTheTracksArtistAlbumAndYear() throws Exception {
        // Keying file-descriptor sources by the asset's offset lets the tags registered here match
        // the source the screen builds when it opens the same asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        AssetFileDescriptor asset = app.getAssets().openFd("panbers_3.wav");
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Panbers");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Kenangan");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1975");
        asset.close();

        clickRow(launch(), 0);
        View info = trackInfo();

        assertEquals("Terlambat Sudah", text(info, R.id.title_text));
        assertEquals("Panbers", text(info, R.id.artist_text));
        assertEquals("Kenangan", text(info, R.id.album_text));
        assertEquals("1975", text(info, R.id.year_text));
        assertEquals("A song of regret", text(info, R.id.description_text));
        // A plain asset shows no stream figures, so the shoutcast field stays hidden.
        assertNull(text(info, R.id.shoutcast_text));
    }

    @Test
    public void trackInfoShowsALiveStreamsStatusFigures() throws Exception {
        // The page's comma fields read 5 listeners, 3 unique, peak 12, max 100 and 128 kbps, from
        // the first, fifth, third, fourth and sixth fields, and the last gives the current song.
        savePlaylist(serveStatusPage(200, "<html><body>5,1,12,100,3,128,Panbers - Gereja Tua</body></html>"),
                "Panbers Radio", "Live from the station", "live");

        clickRow(launch(), 0);
        View info = trackInfo();

        // The song follows the stream's title after a blank line.
        assertEquals("Panbers Radio" + NL + NL + "Panbers - Gereja Tua", text(info, R.id.title_text));
        assertEquals("Stream is online" + NL + "Listeners: 5 (3 unique)" + NL + "Peak listeners: 12" + NL
                + "Max listeners: 100" + NL + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
        assertEquals("Live from the station", text(info, R.id.description_text));
    }

    @Test
    public void aFailedStatusPageRecordsItsUrlAndIsNotAskedForAgain() throws Exception {
        String url = serveStatusPage(404, "not found");
        savePlaylist(url, "Panbers Radio", "Live from the station", "live");
        Audio612196 activity = launch();

        clickRow(activity, 0);
        View info = trackInfo();
        // A 404 leaves the URL in lastUrl, and the dialog shows only the playlist's title and
        // description.
        assertEquals(url, activity.lastUrl);
        assertEquals("Panbers Radio", text(info, R.id.title_text));
        assertEquals("Live from the station", text(info, R.id.description_text));
        assertNull(text(info, R.id.shoutcast_text));

        ShadowDialog.getLatestDialog().dismiss();
        RoboMenuItem trackInfoItem = new RoboMenuItem(0);
        trackInfoItem.setGroupId(6);
        // The menu item with group 6 opens track info again; the request count staying at 1 shows
        // the failed URL is not fetched a second time.
        activity.onContextItemSelected(trackInfoItem);
        assertEquals("Panbers Radio", text(trackInfo(), R.id.title_text));
        assertEquals(1, statusPageRequests.get());
    }

    @Test
    public void anAssetThatCannotBeOpenedEndsInAToast() throws Exception {
        savePlaylist("missing.wav", "Missing", "Not in the assets", "audio");

        clickRow(launch(), 0);
        shadowOf(Looper.getMainLooper()).idle();

        // The asset missing.wav does not exist, so the task ends in the unable_to_get_track_info
        // toast and no track-info dialog is shown.
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.title_text));
    }
}
