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
import android.widget.TextView;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The part of a device that Robolectric leaves to its user, for running the screens as a user would: bound
 * services are the real ones (Robolectric's real bound services), a started service gets its intent (an
 * IntentService on a new instance and its own thread, another service on its running instance, which the host
 * keeps running as Android keeps a started service), AsyncTasks run when the app settles, the app's process has
 * its cache directory as java.io.tmpdir, and the media player knows every data source as a track of
 * TRACK_MILLIS.
 */
final class ScreenHost extends ExternalResource {

    static final int TRACK_MILLIS = 125000;

    final Application app = RuntimeEnvironment.getApplication();
    private final PausedExecutorService background = new PausedExecutorService();
    private final Map<ComponentName, Service> running = new HashMap<>();
    /** Robolectric lists a bound intent among the started ones too; those of the host are no start. */
    private final List<Intent> hostBinds = new ArrayList<>();
    private String tmpdir;
    private int startId;

    @Override
    protected void before() {
        System.setProperty("robolectric.bindRealServices", "true");
        tmpdir = System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        ShadowPausedAsyncTask.overrideExecutor(background);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
    }

    @Override
    protected void after() {
        background.shutdownNow();
        System.clearProperty("robolectric.bindRealServices");
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    /** The screens that the launcher lists, from the manifest's MAIN/LAUNCHER filters. */
    List<ResolveInfo> launcherScreens() {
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
                ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
                settle();
                return controller;
            }
        }
        throw new AssertionError(screen.getName() + " is not in the launcher");
    }

    /** Runs what the app has to do now (messages, AsyncTasks, started services) until nothing is left. */
    void settle() {
        for (int round = 0; round < 1000; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (background.runAll() > 0) {
                continue;
            }
            Intent started = shadowOf(app).getNextStartedService();
            if (started == null) {
                return;
            }
            deliver(started);
        }
        throw new AssertionError("the app keeps working");
    }

    private void deliver(Intent intent) {
        if (hostBinds.remove(intent)) {
            return;
        }
        Class<? extends Service> type;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        if (!IntentService.class.isAssignableFrom(type)) {
            runningService(intent.getComponent()).onStartCommand(intent, 0, ++startId);
            return;
        }
        Service worker = Robolectric.buildService(type, intent).create().get();
        int id = ++startId;
        worker.onStartCommand(intent, 0, id);
        long end = System.currentTimeMillis() + 20000;
        while (shadowOf(worker).getStopSelfId() != id) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(type.getSimpleName() + " does not finish " + intent.getAction());
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        worker.onDestroy();
    }

    /** The running instance of a service, bound by the host so that it outlives its screens' bindings. */
    private Service runningService(ComponentName component) {
        if (!running.containsKey(component)) {
            Intent bind = new Intent().setComponent(component);
            hostBinds.add(bind);
            app.bindService(bind, new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    running.put(component, (Service) ((ServiceBinder<?>) binder).serviceReference.get());
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    running.remove(component);
                }
            }, Context.BIND_AUTO_CREATE);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return running.get(component);
    }

    /** The texts that a view shows, in the order of the view tree. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (!view.isShown()) {
            return texts;
        }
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
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
