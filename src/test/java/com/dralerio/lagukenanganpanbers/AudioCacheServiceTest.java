/*
 * Drives AudioCacheService the way the screens do: each test calls a public method, which queues a
 * service start on the application, and runStarted then builds each queued service, starts it on
 * its own worker thread and waits until it stops itself before taking the next. Results are read
 * from three places: the service's cache items, the files on disk, and the local broadcasts that
 * the receiver collects and that broadcast() searches by action and extra. A loopback server
 * serves a short audio body, an HTML page and a slow audio stream, so a download can succeed, be
 * refused or be cancelled part way. setUp replaces tmpdir, starts the server, creates the service
 * and registers the receiver, and tearDown undoes each of these.
 */
package com.dralerio.lagukenanganpanbers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * AudioCacheService as the screens use it, with its IntentServices run from the queue of started
 * services, against an HTTP server on a free loopback port.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Leading part of every action and extra name the cache service uses; broadcast() appends
     * "AudioCache.broadcast." or "extra.", and the save test appends "AudioCache.action.".
     */
    private static final String PREFIX = "com.sampledev.lagukenanganpanbers.";
    /**
     * Body of /song.mp3; a finished download must leave exactly these bytes in the cache file,
     * which the first test compares byte for byte.
     */
    private static final byte[] SONG = "RIFF a short song".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every matching local broadcast in arrival order; broadcast() returns the first hit, so a
     * later broadcast with the same action and value is never the one returned.
     */
    private final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * The java.io.tmpdir value from before setUp, put back in tearDown so other test classes in
     * the same JVM see the original directory.
     */
    private String tmpdir;
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /**
     * Last start id handed to a service; it is incremented before each onStartCommand, so ids run
     * 1, 2, 3 across a test, and runStarted waits for stopSelf with the id just given.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        // Android gives an app process its cache directory as java.io.tmpdir; Robolectric does not.
        tmpdir = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        // Port 0 has the system pick a free port and backlog 0 takes the system default, so runs
        // on the same machine do not collide.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A fixed length, so the client sees a complete body of exactly SONG.length bytes.
            exchange.sendResponseHeaders(200, SONG.length);
            exchange.getResponseBody().write(SONG);
            exchange.close();
        });
        server.createContext("/page", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // Length 0 means a chunked body of unknown length; what matters here is the text/html
            // content type, which anHtmlAnswerEndsInError expects to end in ERROR.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("<html></html>".getBytes());
            exchange.close();
        });
        // Sends 400 blocks of 1 KiB with a 25 ms pause after each, so the whole body takes about
        // 10 seconds, leaving the cancel test time to see DOWNLOADING and cancel before the end.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 400; i++) {
                    out.write(new byte[1024]);
                    out.flush();
                    Thread.sleep(25);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        // A cached pool runs each exchange on its own thread, so the slow stream does not hold up
        // other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // create() runs onCreate but sends no start command; the tests call the service's methods
        // directly on this instance.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        IntentFilter filter = new IntentFilter();
        // The five result broadcasts the tests look for.
        for (String action : new String[]{"DOWNLOADED", "DELETED", "SAVED", "LOADED", "ERROR"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + action);
        }
        // An intent matches only if every category it carries is in the filter, so listing
        // CATEGORY_DEFAULT lets broadcasts carrying it through, while broadcasts without
        // categories still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // The local broadcast manager outlives a test, and so would the receivers.
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    /**
     * Polls the condition every 10 ms for up to 10 seconds and idles the main looper before each
     * check, so work posted there by worker threads, such as answers and local broadcasts, is
     * delivered; if the condition already holds, it returns after one idle.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            // Checked only while the condition is false, so a test fails with "timed out" once the
            // deadline has passed.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Starts the next service that the app started; an IntentService works on its own thread. */
    private Service startNext() throws Exception {
        // getNextStartedService removes the intent from the queue, so each intent is started once;
        // its component names the concrete class to build.
        Intent intent = shadowOf(app).getNextStartedService();
        Class<? extends Service> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        // Building the service with the intent and calling onStartCommand by hand stands in for
        // the system; an IntentService hands the intent to its worker thread and calls stopSelf
        // with this start id once the intent is handled.
        Service started = Robolectric.buildService(type, intent).create().get();
        started.onStartCommand(intent, 0, ++startId);
        return started;
    }

    /** Runs the started services one after another, each to its end and its answer. */
    private void runStarted() throws Exception {
        // The queue is checked again after each service ends, so starts queued by a running
        // service are picked up too.
        while (shadowOf(app).peekNextStartedService() != null) {
            Service started = startNext();
            int id = startId;
            // stopSelf with this exact id means the intent has been handled, so the next service
            // starts only after the previous one has finished its work.
            waitFor(() -> shadowOf(started).getStopSelfId() == id);
        }
    }

    /**
     * Returns the first collected broadcast with the given action whose string extra equals value,
     * or null; value must not be null, because equals is called on it.
     */
    private Intent broadcast(String action, String extra, String value) {
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(PREFIX + "AudioCache.broadcast." + action)
                    && value.equals(intent.getStringExtra(PREFIX + "extra." + extra))) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Runs the download to its end, asserts that the DOWNLOADED broadcast for uri arrived, then
     * returns the path the service now reports for uri.
     */
    private String download(String uri) throws Exception {
        service.download(uri);
        runStarted();
        assertNotNull(broadcast("DOWNLOADED", "FROM_URI", uri));
        return service.getCachedFilePath(uri);
    }

    /** Makes a cache file holding uri with status READY, through the service's switch and save. */
    private void saveCacheFile(String fileName, String uri) throws Exception {
        // Makes fileName the current cache, so the item set next belongs to it.
        service.switchCache(fileName);
        runStarted();
        // The item exists only in memory until the cache is switched away from fileName, which
        // writes fileName and sends SAVED for it.
        service.setItemStatus(uri, CacheItem.CacheState.READY);
        service.switchCache(fileName + ".next");
        runStarted();
        assertNotNull(broadcast("SAVED", "FILENAME", fileName));
        AudioCacheService.registerCache(fileName, null);
    }

    @Test
    public void startDownloadCachesTheFileAndSendsTheAutoplayIntent() throws Exception {
        String uri = base + "/song.mp3";
        // Mutability must be stated for a pending intent on recent platform levels; the test later
        // finds this intent by its action among the app's broadcasts.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"),
                PendingIntent.FLAG_IMMUTABLE);

        assertTrue(service.startDownload(uri, false, true, autoplay));
        runStarted();

        CacheItem item = service.getCacheItem(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.status);
        assertTrue(item.downloaded);
        File file = new File(service.getCacheFilePath(item.fileName));
        assertEquals(service.getCacheDirectory(), file.getParent());
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        assertEquals(file.getPath(), broadcast("DOWNLOADED", "FROM_URI", uri)
                .getStringExtra(PREFIX + "extra.TO_PATH"));
        // Local broadcasts do not go through the context, so the first context broadcast is the
        // one the pending intent sent.
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // Asked again while the file is there, nothing is downloaded and no notification stays.
        assertTrue(service.startDownload(uri, false, false, null));
        // No start was queued, so the file already in the cache was used as it stands.
        assertNull(shadowOf(app).peekNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void anHtmlAnswerEndsInError() throws Exception {
        String uri = base + "/page";
        service.download(uri);
        runStarted();

        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(uri).status);
        assertFalse(service.getCacheItem(uri).downloaded);
        // The item still has a path; the check is that no file is left there.
        assertFalse(new File(service.getCachedFilePath(uri)).exists());
    }

    @Test
    public void cancelDownloadStopsTheRunningDownload() throws Exception {
        String uri = base + "/slow.mp3";
        service.download(uri);
        // Started by hand, because runStarted would block until the whole slow body had been read.
        Service downloader = startNext();
        // Waiting for DOWNLOADING makes the cancel arrive during the transfer rather than before
        // the request.
        waitFor(() -> service.getCacheItem(uri).status == CacheItem.CacheState.DOWNLOADING);

        service.cancelDownload(uri);
        // The start that cancelDownload queued goes to the instance that is already downloading,
        // as the system delivers a start to a running service, rather than to a new instance.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, ++startId);
        waitFor(() -> service.getCacheItem(uri).status == CacheItem.CacheState.CANCELLED);

        assertFalse(service.getCacheItem(uri).downloaded);
        assertFalse(new File(service.getCachedFilePath(uri)).exists());
    }

    @Test
    public void deleteCacheRemovesTheFileAndResetsTheItem() throws Exception {
        String uri = base + "/song.mp3";
        String path = download(uri);

        // deleteCache returns before the file is gone; removal ends with the DELETED broadcast,
        // which the test waits for.
        assertTrue(service.deleteCache(uri));
        waitFor(() -> broadcast("DELETED", "FROM_URI", uri) != null);

        assertFalse(new File(path).exists());
        assertFalse(service.getCacheItem(uri).downloaded);
        // The item stays tracked and returns to READY rather than being dropped.
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(uri).status);
    }

    @Test
    public void switchCacheSavesTheOldCacheAndLoadsTheNewOneFromItsFile() throws Exception {
        saveCacheFile("switch.a", "http://host/a.mp3");
        // b exists only in the current, unsaved cache, so it must be gone once switch.a is loaded.
        service.setItemStatus("http://host/b.mp3", CacheItem.CacheState.PAUSED);

        // saveCacheFile left switch.a.next as the current cache, so this switch first saves it
        // under that name and then loads switch.a.
        service.switchCache("switch.a");
        runStarted();

        assertNotNull(broadcast("SAVED", "FILENAME", "switch.a.next"));
        assertNotNull(broadcast("LOADED", "FILENAME", "switch.a"));
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem("http://host/a.mp3").status);
        assertFalse(service.isItemTracked("http://host/b.mp3"));
    }

    @Test
    public void aChangeMadeWhileTheCacheIsSavedIsSavedNextTime() throws Exception {
        service.switchCache("save.a");
        runStarted();
        service.setItemStatus("http://host/a.mp3", CacheItem.CacheState.READY);
        // Sent straight to onStartCommand, which queues the worker that writes the file.
        Intent save = new Intent(PREFIX + "AudioCache.action.SAVE_CACHE");
        service.onStartCommand(save, 0, 1);
        Service saver = startNext();
        int id = startId;
        // Polls without idling the main looper, so the worker's answer stays queued there.
        while (shadowOf(saver).getStopSelfId() != id) {
            Thread.sleep(10);
        }
        Thread.sleep(5);
        // The file is written; its answer waits on the main thread as the cache changes.
        service.setItemStatus("http://host/b.mp3", CacheItem.CacheState.PAUSED);
        // The answer is delivered only now, after b was added, so the file lacks b while the cache
        // holds it.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(broadcast("SAVED", "FILENAME", "save.a"));

        // With ONLY_IF_CHANGED the save still runs and the file then holds b.mp3, which shows that
        // the change made during the first save was not counted as saved.
        service.onStartCommand(save.putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true), 0, 2);
        runStarted();
        assertTrue(new String(Files.readAllBytes(app.getFileStreamPath("save.a").toPath())).contains("b.mp3"));
    }

    @Test
    public void mergeFileFoldsAnotherCacheFileInAndDeletesIt() throws Exception {
        saveCacheFile("merge.other", "http://host/a.mp3");
        service.setItemStatus("http://host/b.mp3", CacheItem.CacheState.PAUSED);

        service.mergeFile("merge.other");
        runStarted();
        // The merged file is deleted once it has been read in, so its absence shows the merge has
        // finished.
        waitFor(() -> !app.getFileStreamPath("merge.other").exists());

        assertNotNull(broadcast("LOADED", "FILENAME", "merge.other"));
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem("http://host/a.mp3").status);
        // The current cache keeps its own items beside the merged ones.
        assertEquals(CacheItem.CacheState.PAUSED, service.getCacheItem("http://host/b.mp3").status);
    }

    @Test
    public void aDownloadForACacheNoLongerCurrentUpdatesThatCacheFile() throws Exception {
        String uri = base + "/song.mp3";
        service.switchCache("update.a");
        runStarted();
        service.download(uri);
        // Taken off the queue so the download runs only after the cache has moved on to update.b.
        Intent download = shadowOf(app).getNextStartedService();
        service.switchCache("update.b");
        runStarted();
        AudioCacheService.registerCache("update.a", null);
        // Put back on the queue for runStarted.
        app.startService(download);

        runStarted();

        assertNotNull(broadcast("DOWNLOADED", "FROM_URI", uri));
        // update.b, now current, does not get the item.
        assertFalse(service.isItemTracked(uri));
        // Switching back loads update.a from its file, which the download wrote.
        service.switchCache("update.a");
        runStarted();
        assertTrue(service.getCacheItem(uri).downloaded);
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(uri).status);
    }

    @Test
    public void evictionPastTheCapacityDeletesTheEldestFile() throws Exception {
        String uri = base + "/song.mp3";
        String path = download(uri);

        // The downloaded uri plus getDefaultCacheSize new items puts the count one past the
        // capacity, so the eldest, the downloaded uri, is evicted.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            service.setItemStatus("http://host/" + i, CacheItem.CacheState.QUEUED);
        }
        waitFor(() -> broadcast("DELETED", "FROM_URI", uri) != null);

        assertFalse(new File(path).exists());
        assertFalse(service.isItemTracked(uri));
        // The first new item remains: only the eldest goes.
        assertTrue(service.isItemTracked("http://host/0"));
    }
}
