/*
 * Plays the device around tests of whole screens. before() clears the cache registry, then sets
 * the bound-service property, the temp directory, a paused AsyncTask executor and a media-info
 * provider. after() stops every launched screen and unbinds the host, then undoes those settings.
 * launch starts a screen from its launcher entry and calls settle, which loops: it idles the main
 * looper, runs queued AsyncTasks and hands out started intents through deliverStarted, until no
 * IntentService worker is left. A started intent goes either to a per-component IntentService
 * instance, kept in workers until its stopSelf id matches its last start id, or to an instance
 * that runningService binds once and holds. The other helpers find rows, pick context-menu items,
 * collect view texts and save a window as a PNG.
 */
package com.dralerio.lagukenanganpanbers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The part of a device that Robolectric leaves to its user, for running the screens as a user would: bound
 * services are the real ones (Robolectric's real bound services), a started service gets its intent (an
 * IntentService on a new instance and its own thread, another service on its running instance, which the host
 * keeps running as Android keeps a started service), AsyncTasks run when the app settles, the app's process has
 * its cache directory as java.io.tmpdir, and the media player knows every data source as a track of
 * TRACK_MILLIS.
 */
final class ScreenHost extends ExternalResource {

    /**
     * 125000 ms is 2 minutes 5 seconds. before() gives this duration to every data source, with a
     * preparation delay of 0.
     */
    static final int TRACK_MILLIS = 125000;
    /** The on-demand track of the media server that the playlists name. */
    static final String KENANGAN = "http://localhost:8089/kenangan.wav";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * AsyncTasks queue here and run only when settle calls runAll.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    /**
     * Instances the host keeps bound, by component. onServiceConnected fills an entry and
     * onServiceDisconnected removes it.
     */
    private final Map<ComponentName, Service> running = new HashMap<>();
    /**
     * One IntentService instance per component while it has work. settle destroys and drops it
     * once it has stopped itself with its latest start id.
     */
    private final Map<ComponentName, Service> workers = new HashMap<>();
    /**
     * The start id of each worker's latest intent. A stopSelf with an older id leaves the worker
     * running.
     */
    private final Map<Service, Integer> lastStartIds = new HashMap<>();
    /**
     * Robolectric lists a bound intent among the started ones too. The host's own are dropped; a screen's
     * (their START actions) reach onStartCommand, which both services take as "keep running".
     */
    private final List<Intent> hostBinds = new ArrayList<>();
    private final List<ServiceConnection> hostConnections = new ArrayList<>();
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * The java.io.tmpdir value from before before() changed it, which after() puts back.
     */
    private String tmpdir;
    /**
     * Counts start intents across all services, so start ids rise from 1 and are never reused
     * within a test.
     */
    private int startId;
    private HttpServer mediaServer;
    /** While set, the media server holds its answers until it is counted down. */
    volatile CountDownLatch holdMedia;

    @Override
    protected void before() {
        // A test is a new start of the app, whose cache registry begins empty.
        for (String cacheFile : new String[]{"audio_cache.dat", "Audio612194_cache.dat", "Audio612195_cache.dat"}) {
            // Each of the three cache file names is registered with null at the start of every
            // test.
            AudioCacheService.registerCache(cacheFile, null);
        }
        System.setProperty("robolectric.bindRealServices", "true");
        // setProperty returns the previous value, which is kept for after(). Temporary files made
        // through java.io.tmpdir then land in the app's cache directory.
        tmpdir = System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        ShadowPausedAsyncTask.overrideExecutor(background);
        // The provider ignores the source, so any data source counts as a track of TRACK_MILLIS.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
    }

    @Override
    protected void after() {
        // The app's statics and the local broadcast manager outlive a test: its screens stop as on leaving the app.
        for (ActivityController<?> screen : screens) {
            // Each screen goes through pause, stop and destroy in that order, as on leaving the
            // app.
            screen.pause().stop().destroy();
        }
        // The host's own bindings are ended after the screens are destroyed.
        hostConnections.forEach(app::unbindService);
        // This idle runs the callbacks that destroying and unbinding posted, before the executor
        // and properties are reset.
        shadowOf(Looper.getMainLooper()).idle();
        // The server exists only if the test called serveMedia.
        if (mediaServer != null) {
            mediaServer.stop(0);
        }
        ShadowPausedAsyncTask.overrideExecutor(null);
        background.shutdownNow();
        System.clearProperty("robolectric.bindRealServices");
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    /**
     * Serves stubs/media as the media server of the playlists' URLs (http://localhost:8089/); the port is the
     * one that those URLs name.
     */
    void serveMedia() throws IOException {
        // The port is fixed to the one named in the playlists' URLs, so creating the server fails
        // if another process holds it.
        mediaServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
        mediaServer.createContext("/", exchange -> {
            try {
                // The volatile field is read once per request, so a test may set or clear
                // holdMedia while requests are in flight.
                CountDownLatch hold = holdMedia;
                if (hold != null) {
                    // The wait lasts at most 10 seconds. After a timeout the request is answered
                    // normally, and only an interrupt gives 503.
                    hold.await(10, TimeUnit.SECONDS);
                }
                // The request path is looked up under stubs/media, relative to the working
                // directory. A path with no file behind it gets 404 and no body (-1).
                File file = new File("stubs/media", exchange.getRequestURI().getPath());
                if (!file.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                // .html files go out as text/html and every other file as audio/wav.
                exchange.getResponseHeaders().set("Content-Type", file.getName().endsWith(".html") ? "text/html" : "audio/wav");
                exchange.sendResponseHeaders(200, file.length());
                exchange.getResponseBody().write(Files.readAllBytes(file.toPath()));
            } catch (InterruptedException e) {
                exchange.sendResponseHeaders(503, -1);
            } finally {
                exchange.close();
            }
        });
        // A cached pool gives each request its own thread, so held requests do not block the rest;
        // the server's default runs on the single thread that start() creates.
        mediaServer.setExecutor(Executors.newCachedThreadPool());
        mediaServer.start();
    }

    /** The screens that the launcher lists, from the manifest's MAIN/LAUNCHER filters. */
    List<ResolveInfo> launcherScreens() {
        // setPackage limits the query to this app's own activities.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        return app.getPackageManager().queryIntentActivities(launcher, 0);
    }

    /** Starts a screen from its launcher entry, as tapping its icon does, and lets it settle. */
    <T extends Activity> ActivityController<T> launch(Class<T> screen) {
        for (ResolveInfo entry : launcherScreens()) {
            if (entry.activityInfo.name.equals(screen.getName())) {
                Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setClassName(entry.activityInfo.packageName, entry.activityInfo.name)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                // setup() takes the screen through create, start, postCreate, resume and visible.
                ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
                // The controller is kept so that after() can stop the screen.
                screens.add(controller);
                settle();
                return controller;
            }
        }
        throw new AssertionError(screen.getName() + " is not in the launcher");
    }

    /** Runs what the app has to do now (messages, AsyncTasks, started services) until nothing is left. */
    void settle() {
        // The whole loop may run for 20 seconds at most. Work that keeps coming after that fails
        // the test and names the workers still busy.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Running any AsyncTask or delivering any intent may have queued more work, so the
            // loop starts over at the idle.
            if (background.runAll() > 0 || deliverStarted()) {
                continue;
            }
            boolean finished = workers.values().removeIf(worker -> {
                // getStopSelfId is the worker's last stopSelf id, and the worker is done only when
                // that equals its latest start id. Its onDestroy is called here because no
                // controller destroys it.
                boolean done = shadowOf(worker).getStopSelfId() == lastStartIds.get(worker);
                if (done) {
                    worker.onDestroy();
                }
                return done;
            });
            // The loop returns only after a pass that finished no worker and left none waiting. A
            // pass that destroyed a worker goes round again, since onDestroy may post more work.
            if (!finished && workers.isEmpty()) {
                return;
            }
            // Yielding lets other threads, such as an IntentService's, make progress before the
            // next pass.
            Thread.yield();
        }
        throw new AssertionError("the app keeps working: " + workers.keySet());
    }

    /**
     * Hands the services their started intents, as Android does; an IntentService works on its own thread,
     * one instance while it has work. Returns whether there were any.
     */
    boolean deliverStarted() {
        boolean delivered = false;
        // Intents come out in the order they were started. The loop's update sets delivered, so
        // the result is true if any intent was taken, even a host bind that is then dropped.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; delivered = true) {
            // Each host bind is removed from hostBinds when it turns up, so it is skipped once.
            if (hostBinds.remove(intent)) {
                continue;
            }
            ComponentName component = intent.getComponent();
            Class<? extends Service> type;
            try {
                // The component's class must load and be a Service; anything else fails the test
                // at once.
                type = Class.forName(component.getClassName()).asSubclass(Service.class);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            Service service;
            if (IntentService.class.isAssignableFrom(type)) {
                // The same instance takes every intent for its component until settle drops it.
                // lastStartIds gets startId + 1 because the call below receives exactly that id.
                service = workers.computeIfAbsent(component, name -> Robolectric.buildService(type).create().get());
                lastStartIds.put(service, startId + 1);
            } else {
                service = runningService(component);
            }
            // The pre-increment makes the first start id 1.
            service.onStartCommand(intent, 0, ++startId);
        }
        return delivered;
    }

    /** The running instance of a service of the app. */
    <T extends Service> T service(Class<T> type) {
        // The first request for a service binds it through the host.
        return type.cast(runningService(new ComponentName(app, type)));
    }

    /** The running instance of a service, bound by the host so that it outlives its screens' bindings. */
    private Service runningService(ComponentName component) {
        // Each component is bound once. Its bind intent goes into hostBinds first, so
        // deliverStarted skips the copy that Robolectric also lists as started.
        if (!running.containsKey(component)) {
            Intent bind = new Intent().setComponent(component);
            hostBinds.add(bind);
            ServiceConnection connection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    // The binder must be the app's ServiceBinder, whose serviceReference yields
                    // the instance; any other binder fails the cast.
                    running.put(component, (Service) ((ServiceBinder<?>) binder).serviceReference.get());
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    running.remove(component);
                }
            };
            hostConnections.add(connection);
            app.bindService(bind, connection, Context.BIND_AUTO_CREATE);
            // The idle delivers onServiceConnected so that running holds the instance; if no
            // connection arrives, the get below returns null.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return running.get(component);
    }

    /** The row of a screen's playlist at a position, scrolled into view. */
    View row(Activity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition gives null for a row that has not been laid out, so the
        // list is scrolled and idled first.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses a row and chooses the item with this title from its context menu. */
    void chooseFromContextMenu(Activity screen, int position, int titleId) {
        // performLongClick returns false when nothing handles the long press, which is taken to
        // mean the row has no menu.
        if (!row(screen, position).performLongClick()) {
            throw new AssertionError("row " + position + " has no context menu");
        }
        // The menu is the most recent dialog, which must be an AlertDialog with a list.
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String title = screen.getString(titleId);
        for (int i = 0; i < menu.getCount(); i++) {
            // Items are compared by their String.valueOf text, whatever type they are.
            if (title.equals(String.valueOf(menu.getItemAtPosition(i)))) {
                menu.performItemClick(null, i, menu.getItemIdAtPosition(i));
                return;
            }
        }
        throw new AssertionError("no " + title + " in the context menu of row " + position);
    }

    /** The texts that a view shows, in the order of the view tree. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // isShown is false when the view or any ancestor is hidden, so such a subtree adds no
        // texts.
        if (!view.isShown()) {
            return texts;
        }
        // Empty texts are skipped, and children are visited depth-first in child order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** Draws the window of a screen into a PNG file. */
    static void savePicture(Activity screen, File file) throws IOException {
        View window = screen.getWindow().getDecorView();
        // The decor view must already be laid out, because a zero width or height makes
        // createBitmap throw.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // Missing folders are created before the file is opened.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
