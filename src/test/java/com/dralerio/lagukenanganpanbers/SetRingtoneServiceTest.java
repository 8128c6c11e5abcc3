/*
 * Runs SetRingtoneService's onHandleIntent directly, once for an asset track and once each for
 * tracks fetched over HTTP. It then checks the copy in the public ringtone or alarm folder, the
 * media-store row, the default that RingtoneManager reports and the local broadcasts.
 * MediaStoreProvider, registered under the media store authority, plays the device's media store:
 * it keeps inserted rows in a static map and answers a row's MIME type. setUp empties that map and
 * registers a receiver that records each broadcast's action with the prefix removed.
 */
package com.dralerio.lagukenanganpanbers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private static final String PREFIX = "com.example.lagukenanganpanbers.SetRingtoneService.";

    /** The host's part: the device's media store, which answers a row's MIME type. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * The map is static and so outlives a test, which is why setUp clears it.
         */
        static final Map<Long, ContentValues> rows = new HashMap<>();

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // No row is ever removed, so ids are 1, 2, 3 in insert order, and the first insert of
            // a test is row 1, which the asserts read.
            long id = rows.size() + 1;
            // The stored row is a new ContentValues built from the caller's values.
            rows.put(id, new ContentValues(values));
            return ContentUris.withAppendedId(uri, id);
        }

        @Override
        public String getType(Uri uri) {
            ContentValues row = rows.get(ContentUris.parseId(uri));
            // An unknown id, or a row without a MIME type, gives null.
            return row != null ? row.getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private final Application context = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        MediaStoreProvider.rows.clear();
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Removing the shared prefix leaves just RINGTONE_SET or ERROR in the list.
                broadcasts.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
    }

    private void set(AudioItem item, String folder, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", folder);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // onHandleIntent runs on the test thread, so the copy and the insert are done when it
        // returns. The idle then delivers the broadcasts.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static File copyIn(String folder, String name) {
        // The public external folder for a type such as DIRECTORY_RINGTONES, where the asserts
        // look for the copy.
        return new File(Environment.getExternalStoragePublicDirectory(folder), name);
    }

    @Test
    public void anAssetTrackBecomesTheDefaultRingtone() throws Exception {
        set(new AudioItem("panbers_1.wav", "Gereja Tua", "", AudioItem.TrackType.AUDIO), "", RingtoneManager.TYPE_RINGTONE);

        // One success broadcast, a byte-for-byte copy of the asset, and row 1 holding the copy's
        // path with IS_RINGTONE set. The default ringtone becomes EXTERNAL_CONTENT_URI with id 1
        // appended.
        assertEquals(List.of("RINGTONE_SET"), broadcasts);
        File copy = copyIn(Environment.DIRECTORY_RINGTONES, "panbers_1.wav");
        try (InputStream asset = context.getAssets().open("panbers_1.wav")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
        ContentValues row = MediaStoreProvider.rows.get(1L);
        assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath("1").build(),
                RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void aTrackFromItsUrlBecomesTheAlarmAndAMissingOneIsAnError() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "RIFF tone".getBytes();
            // Only /kenangan.wav is found. Any other path gets 404 with no body (-1).
            boolean found = exchange.getRequestURI().getPath().equals("/kenangan.wav");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            // Closing the response body ends the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) {
                    out.write(body);
                }
            }
        });
        server.start();
        String host = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            set(new AudioItem(host + "/kenangan.wav", "Kenangan", "", AudioItem.TrackType.AUDIO), "", RingtoneManager.TYPE_ALARM);
            // The alarm default is read right after the first set, so it can be compared after the
            // failing second one.
            Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM);
            set(new AudioItem(host + "/gone.wav", "Gone", "", AudioItem.TrackType.AUDIO), "", RingtoneManager.TYPE_ALARM);

            // The missing track gives ERROR and leaves the alarm as the first set made it. The
            // ringtone default, never set in this test, stays null.
            assertEquals(List.of("RINGTONE_SET", "ERROR"), broadcasts);
            assertEquals("RIFF tone", new String(Files.readAllBytes(copyIn(Environment.DIRECTORY_ALARMS, "kenangan.wav").toPath())));
            assertTrue(MediaStoreProvider.rows.get(1L).getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
            assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath("1").build(), alarm);
            assertEquals(alarm, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
        } finally {
            server.stop(0);
        }
    }
}
