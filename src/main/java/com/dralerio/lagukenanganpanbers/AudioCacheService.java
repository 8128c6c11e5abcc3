/*
 * Keeps an in-memory map of cached audio files, one per cache file name, and runs the background
 * services that load, save, download and update that map, talking to them through local
 * broadcasts. Requests come in as start actions in onStartCommand or as direct calls from bound
 * clients. The four inner receivers take each helper's result broadcast, update the current map
 * and send AudioCache broadcasts to listeners. Shared state: the current map and its name, a
 * static registry of maps by name, change and save times that decide whether a save is due, and a
 * set of pending URIs plus a counter that holds the service in the foreground until every started
 * download ends.
 */
package com.dralerio.lagukenanganpanbers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get a ServiceBinder that wraps this instance and call its public final methods
 * directly. Started clients send one of the action strings handled in onStartCommand.
 */
public class AudioCacheService extends Service implements AdController{

    /**
     * Name under which the current map is registered and saved. It is empty until setCurrentCache
     * runs. Downloads carry it as AUDIO_CACHE_FILENAME, and the downloader receiver compares that
     * extra with it to tell which cache an event belongs to.
     */
    private String currentFileName = "";


    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Capacity given to every AudioCacheMap this service creates.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;
    private NotificationManager notificationManager;
    /**
     * Built once and then reused, so that each progress update changes the same notification and
     * does not create a new one.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Name of a load that waits for the save in flight. The saver receiver starts it after any
     * save outcome. loadFile and the loader receiver clear it once that name is loaded.
     */
    private String queuedFileName = "";

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save in flight, or "" when there is none. startSaver will not start a second
     * save for the same name, and saver broadcasts for any other name are ignored.
     */
    private String savingFileName;
    /**
     * Name of the plain load in flight, or "" when there is none. Merge loads started by mergeFile
     * do not set it.
     */
    private String loadingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * lastChangeTime is set by every status change and by each accepted load. lastSaveTime takes
     * saveStartTime when a save is confirmed. Example: a change at 1000, a save started at 1200,
     * another change at 1300; once SAVED arrives, lastSaveTime is 1200, which is below 1300, so a
     * change is still unsaved.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;
    /**
     * Raised by one for each startForeground call and lowered by one for each finished download
     * that was active. It is clamped at zero. When it reaches zero, the service saves if there are
     * changes and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * URIs whose downloads this service started or saw reported as DOWNLOADING. The field is set
     * to null instead of being kept as an empty set, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * Static, so entries outlive a single service instance. startSaver registers the map under the
     * same name that it puts in the saver intent.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * Every broadcast this class sends or receives goes through this in-process manager, not
     * through system-wide broadcasts.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Optional second listener. cacheStatusListener forwards each status change to it after
     * broadcasting.
     */
    private StatusChangeCallback statusListener;


    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    private AudioCacheMap cache;


    /**
     * Each call must be matched by exactly one decrement in a finish handler. If it is not,
     * activeDownloads never reaches zero and the service stays in the foreground. The same id is
     * used for the progress notifications, so a single notification shows the download state.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }


    /**
     * A null or empty key does nothing. A null cache removes the key. The concurrent map is
     * created on first use, because receivers and bound callers can reach it from different
     * threads.
     */
    public static void registerCache(String key, AudioCacheMap cache) {
        if (key != null && key.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                if (cache != null) {
                    cacheRegistry.put(key, cache);
                } else {
                    cacheRegistry.remove(key);
                }
            }
        }
    }


    /**
     * Returns null for a null or empty key, or when nothing has been registered yet.
     */
    public static AudioCacheMap getCache(String key) {
        if (key != null && key.length() > 0 && cacheRegistry != null) {
            return cacheRegistry.get(key);
        }
        return null;
    }


    /**
     * Stores a persistent flag under "notfound_" plus the name in this service's private
     * preferences. mergeFile reads it through isNotFound and skips names flagged this way. apply()
     * writes the flag asynchronously.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }


    /**
     * Does nothing when the name is empty, the map is null, or a save for the same name is already
     * running. The map is registered under fileName before the saver is started with that name.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (cache != null && !fileName.equals(this.savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCache(fileName, cache);
                intent.putExtra("com.sampledev.lagukenanganpanbers.extra.FILENAME", fileName);
                this.savingFileName = fileName;
                // A change after this moment may be missing from the file, so it stays unsaved.
                this.saveStartTime = System.currentTimeMillis();
                // startForegroundService is used so that the saver can be started even while the
                // app is in the background on newer Android versions.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }


    /**
     * Makes the cache registered under fileName current. If none is registered, a fresh map is
     * created, registered and loaded from file. If one exists, it gets this service's callbacks.
     * Either way, with load true the current cache's entries are merged into it first.
     */
    private void setCurrentCache(String fileName, boolean load) {
        // An existing registration takes priority. A new map is only created when this name has
        // never been registered.
        AudioCacheMap cache = getCache(fileName);
        if (cache == null) {
            // New maps report file removals to itemListener, so deletions become DELETED or ERROR
            // broadcasts.
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, itemListener);
            if (load && this.cache != null) {
                cache.mergeFrom(this.cache);
            }
            this.cache = cache;
            this.cache.statusCallback = cacheStatusListener;
            // Registered before the load starts. When LOADED arrives for this name, the loader
            // receiver calls back here with load true and finds this entry.
            registerCache(fileName, this.cache);
            loadFile(fileName);
        } else {
            cache.removedCallback = itemListener;
            cache.statusCallback = cacheStatusListener;
            if (load) {
                // Checking identity stops a map from being merged into itself.
                if (this.cache != null && cache != this.cache) {
                    cache.mergeFrom(this.cache);
                }
            }
            this.cache = cache;
        }
        // The name is only updated after the map is in place, so currentFileName and cache change
        // together.
        this.currentFileName = fileName;
    }


    /**
     * Returns false for a null or empty name and for a name that was never flagged.
     */
    private static boolean isNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean("notfound_" + fileName, false);
            }
        }
        return false;
    }


    /**
     * Uses the current name and map. startSaver ignores the request when that name is empty.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(this.currentFileName, this.cache);
        }
    }


    /**
     * Sent in place of a download when a usable file already exists, so listeners get the path at
     * once.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {

        Intent intent = new Intent();
        intent.setAction("com.sampledev.lagukenanganpanbers.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.lagukenanganpanbers.extra.FROM_URI", fromUri);
        intent.putExtra("com.sampledev.lagukenanganpanbers.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Called by switchCache before the current name changes, so the outgoing map is saved under
     * its own name.
     */
    private void saveCurrentCache() {
        String fileName = this.currentFileName;
        registerCache(fileName, this.cache);
        saveCache(fileName);
    }


    /**
     * Strict comparison: equal times count as saved. Both times start at zero, so a fresh service
     * reports no changes until a status changes.
     */
    private boolean hasUnsavedChanges() {
        return this.lastChangeTime > this.lastSaveTime;
    }


    /**
     * Channel id "audio_cache" matches the channel created in onCreate. Because the notification
     * is ongoing and alerts only once, repeated progress updates stay silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {

            Context context = getApplicationContext();

            String channelID = "audio_cache";

            this.notificationBuilder = new NotificationCompat.Builder(context, channelID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return this.notificationBuilder;
    }


    @Override
    public IBinder onBind(Intent intent) {

        // Gives the client this instance through the binder, so calls run on the service object
        // directly.
        return new ServiceBinder<AudioCacheService>(this);
    }


    /**
     * Sets up the notification channel, a working map and the four result receivers. onDestroy
     * unregisters each of these receivers.
     */
    @Override
    public void onCreate() {
        super.onCreate();


        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(
                NOTIFICATION_SERVICE);
        IntentFilter filter;


        // Notification channels exist only from Android O. The channel is low importance, hidden
        // on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache", getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }


        // Replaces a missing map or the shared EMPTY_CACHE with a real map, so status calls and
        // downloads always have somewhere to write.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY_CACHE) {
            this.cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, this.itemListener);
        }


        // Status changes in this map mark the cache as changed and are broadcast as STATUS_CHANGE.
        this.cache.statusCallback = this.cacheStatusListener;



        if (this.downloaderReceiver == null) {
            // One receiver covers all five downloader outcomes, and the action string chooses the
            // branch in FileDownloaderReceiver.
            filter = new IntentFilter("com.sampledev.lagukenanganpanbers.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.sampledev.lagukenanganpanbers.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.sampledev.lagukenanganpanbers.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.sampledev.lagukenanganpanbers.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.sampledev.lagukenanganpanbers.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(
                        this.downloaderReceiver, filter);
            }
        }


        if (this.saverReceiver == null) {
            filter = new IntentFilter("com.sampledev.lagukenanganpanbers.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.sampledev.lagukenanganpanbers.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.sampledev.lagukenanganpanbers.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(
                        this.saverReceiver, filter);
                // No save can be in flight for a receiver that was just registered, so the guard
                // in startSaver starts out clear.
                this.savingFileName = "";
            }
        }


        if (this.loaderReceiver == null) {
            filter = new IntentFilter("com.sampledev.lagukenanganpanbers.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.sampledev.lagukenanganpanbers.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.sampledev.lagukenanganpanbers.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.sampledev.lagukenanganpanbers.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(
                        this.loaderReceiver, filter);
                // Likewise, no plain load is in flight yet.
                this.loadingFileName = "";
            }
        }


        if (this.updaterReceiver == null) {
            // Results from AudioCacheUpdater, which the downloader receiver starts for downloads
            // that belong to another cache file.
            filter = new IntentFilter("com.sampledev.lagukenanganpanbers.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.sampledev.lagukenanganpanbers.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.sampledev.lagukenanganpanbers.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(
                        this.updaterReceiver, filter);
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // START only starts the service. Actions that are not handled are ignored.
        String action = intent.getAction();
        if (!action.equals("com.sampledev.lagukenanganpanbers.AudioCache.action.START")) {
            if (action.equals("com.sampledev.lagukenanganpanbers.AudioCache.action.SAVE_CACHE")) {
                String fileName = intent.getStringExtra("com.sampledev.lagukenanganpanbers.extra.FILENAME");
                // With no FILENAME extra, the current name is used. If both are empty, the empty
                // name reaches startSaver, which ignores it.
                if (fileName == null || fileName.length() == 0) {
                    if (this.currentFileName != null && this.currentFileName.length() > 0) {
                        fileName = this.currentFileName;
                    }
                }
                boolean onlyIfChanged = intent.getBooleanExtra(
                        "com.sampledev.lagukenanganpanbers.extra.ONLY_IF_CHANGED", false);
                // Without ONLY_IF_CHANGED the save always runs. With it, the save runs only when a
                // change is newer than the last confirmed save.
                if (!onlyIfChanged || hasUnsavedChanges()) {
                    this.saveCache(fileName);
                }
            } else if (action.equals("com.sampledev.lagukenanganpanbers.AudioCache.action.LOAD_CACHE")) {
                String fileName = intent.getStringExtra("com.sampledev.lagukenanganpanbers.extra.FILENAME");
                if (fileName == null || fileName.length() == 0) {
                    if (this.currentFileName != null && this.currentFileName.length() > 0) {
                        fileName = this.currentFileName;
                    }
                }
                // Same name fallback as for saving. loadFile ignores empty names and the name that
                // is already loading.
                loadFile(fileName);
            } else if (action.equals("com.sampledev.lagukenanganpanbers.AudioCache.action.SET_ITEM")) {
                // No action is taken for this request.
            } else if (action.equals("com.sampledev.lagukenanganpanbers.AudioCache.action.DOWNLOAD")) {
                String fromUri = intent.getStringExtra("com.sampledev.lagukenanganpanbers.extra.FROM_URI");
                boolean overwrite =
                        intent.getBooleanExtra("com.sampledev.lagukenanganpanbers.extra.OVERWRITE", false);
                boolean autoplay =
                        intent.getBooleanExtra("com.sampledev.lagukenanganpanbers.extra.AUTOPLAY", false);
                PendingIntent autoplayIntent =
                        intent.getParcelableExtra("com.sampledev.lagukenanganpanbers.extra.AUTOPLAY_INTENT");
                // Autoplay details travel with the download request and come back on the
                // DOWNLOADED broadcast.
                startDownload(
                        fromUri, overwrite, autoplay, autoplayIntent);
            } else if (action.equals("com.sampledev.lagukenanganpanbers.AudioCache.action.DELETE")) {
                String fromUri = intent.getStringExtra("com.sampledev.lagukenanganpanbers.extra.FROM_URI");
                // The outcome arrives later as a DELETED or ERROR broadcast from the delete
                // callback.
                deleteCache(fromUri);
            }
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service with
        // a null intent.
        return START_NOT_STICKY;
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {

        super.onTaskRemoved(rootIntent);
    }



    /**
     * Returning true makes the system call onRebind for later binds instead of onBind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // We allow clients to rebind to this service.
        return true;
    }


    @Override
    public void onDestroy() {
        // Unregister broadcast receivers.
        if (this.downloaderReceiver != null) {
            // Receivers are removed first, so no result broadcast can touch the map while it is
            // being torn down.
            this.broadcastManager.unregisterReceiver(
                    this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(
                    this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(
                    this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }

        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(
                    this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // The saver started here still reaches the map, because startSaver registered it in the
        // static registry before this.cache is cleared below.
        saveIfChanged();
        if (this.cache != null) {
            // Detaching the callbacks keeps a map that stays registered from calling back into
            // this destroyed instance.
            this.cache.statusCallback = null;
            this.cache.removedCallback = null;
        }
        this.cache = null;
        super.onDestroy();
    }


    /**
     * Receives the result of the map removing an item's file. Success becomes a DELETED broadcast;
     * failure becomes an ERROR broadcast with a readable message.
     */
    private AudioCacheMap.ItemRemovedCallback itemListener = new AudioCacheMap.ItemRemovedCallback() {
        @Override
        public final void onItemRemoved(
                String key, String filePath, boolean result) {
            if (result) {
                broadcastDeleted(key, filePath);
            } else {
                broadcastErrorMessage(key,
                        getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };


    /**
     * Every status change, whatever its value, counts as an unsaved change. Listeners get the
     * state as its enum name string in STATUS and the item key in FILE.
     */
    private StatusChangeCallback cacheStatusListener = new StatusChangeCallback() {
        @Override
        public final void onStatusChanged(String key,
                                          CacheItem.CacheState status) {

            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.sampledev.lagukenanganpanbers.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.sampledev.lagukenanganpanbers.extra.STATUS", status.name());
            intent.putExtra("com.sampledev.lagukenanganpanbers.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };


    /**
     * Handles the loader's results in two modes. A plain load adopts the file for the current
     * name. A merge-and-delete, started by mergeFile, takes in another file's entries and removes
     * that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extended data from the intent.
            String action = intent.getAction();
            String fileName;
            boolean mergeAndDelete;
            if ("com.sampledev.lagukenanganpanbers.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                fileName = intent.getStringExtra(
                        "com.sampledev.lagukenanganpanbers.extra.FILENAME");
                // A reply without a name cannot be matched to a request, so it is dropped.
                if (fileName != null && fileName.length() > 0) {
                    mergeAndDelete = intent.getBooleanExtra(
                            "com.sampledev.lagukenanganpanbers.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean mergeApplied = false;
                        if (fileName != null && fileName.length() > 0) {
                            // A merge only applies to a file other than the current one, and only
                            // when a map is registered under that name.
                            if (!fileName.equals(currentFileName)) {
                                AudioCacheMap cache = getCache(fileName);
                                if (cache != null) {
                                    if (cache != null) {
                                        // The merged map takes over this service's callbacks, so
                                        // its events are handled like those of the old current
                                        // map.
                                        cache.removedCallback = itemListener;
                                        cache.statusCallback = cacheStatusListener;
                                        if (cache != AudioCacheService.this.cache) {
                                            if (AudioCacheService.this.cache != null) {
                                                // Current entries are merged into the loaded file's
                                                // map, which then becomes the current map. Example:
                                                // current "a", merging "b": b's map gets a's
                                                // entries, is registered as "a", file "b" is
                                                // deleted, "notfound_b" is set and the registry
                                                // entry "b" is removed.
                                                cache.mergeFrom(AudioCacheService.this.cache);
                                            }
                                        }
                                        AudioCacheService.this.cache = cache;
                                        AudioCacheService.registerCache(
                                                currentFileName, AudioCacheService.this.cache);
                                    }
                                    // getFileStreamPath resolves the bare name inside the app's
                                    // private files directory.
                                    File file = getFileStreamPath(fileName);
                                    String filePath = file.getAbsolutePath();
                                    if (file.exists()) {
                                        FileDeleteTask fileDeleteTask =
                                                new FileDeleteTask(
                                                        new FileDeleteTask.FileDeleteCallback() {
                                                            @Override
                                                            public final void onDeleteResult(
                                                                    boolean result) {
                                                                // Don't care. :)
                                                            }
                                                        });
                                        // The delete result is ignored, because the not-found flag
                                        // below already stops any later merge of this name.
                                        fileDeleteTask.execute(new String[]{
                                                filePath});
                                    }
                                    markNotFound(AudioCacheService.this, fileName);
                                    if (fileName != null && fileName.length() > 0) {
                                        if (cacheRegistry != null) {
                                            cacheRegistry.remove(fileName);
                                        }
                                    }
                                    // Only a merge that ran is reported, and it is marked as a
                                    // change so the merged content gets saved.
                                    mergeApplied = true;
                                }
                            }
                        }
                        if (mergeApplied) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // A plain load is only accepted when its name is still current. A reply
                        // for a name that was switched away from is ignored.
                        if (fileName.equals(currentFileName)) {
                            // load true merges the in-memory entries into the loaded map, so
                            // changes made while loading are kept.
                            setCurrentCache(fileName, true);
                            if (fileName.equals(queuedFileName)) {
                                queuedFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.sampledev.lagukenanganpanbers.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra(
                        "com.sampledev.lagukenanganpanbers.extra.FILENAME");
                // Only the load in flight is reported as cancelled, and clearing the name allows a
                // new load of it.
                if (fileName != null &&
                        fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.sampledev.lagukenanganpanbers.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra(
                        "com.sampledev.lagukenanganpanbers.extra.FILENAME");
                mergeAndDelete = intent.getBooleanExtra(
                        "com.sampledev.lagukenanganpanbers.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are not reported. Only the plain load in flight turns
                // into an ERROR broadcast.
                if (!mergeAndDelete) {
                    if (fileName != null &&
                            fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.sampledev.lagukenanganpanbers.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                fileName = intent.getStringExtra(
                        "com.sampledev.lagukenanganpanbers.extra.FILENAME");
                mergeAndDelete = intent.getBooleanExtra(
                        "com.sampledev.lagukenanganpanbers.extra.MERGE_AND_DELETE", false);
                // A missing merge file is flagged, so mergeFile will not request it again.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null &&
                            fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }


    /**
     * Every outcome of the save in flight clears savingFileName and then starts any queued load.
     * Only SAVED moves lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String fileName;
            if ("com.sampledev.lagukenanganpanbers.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                fileName = intent.getStringExtra(
                        "com.sampledev.lagukenanganpanbers.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // saveStartTime is used instead of the current time, so a change made while
                    // the file was being written still counts as unsaved.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(fileName);
                    savingFileName = "";
                    if (!(queuedFileName == null || queuedFileName.length() <= 0)) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.sampledev.lagukenanganpanbers.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra(
                        "com.sampledev.lagukenanganpanbers.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (!(queuedFileName == null || queuedFileName.length() <= 0)) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.sampledev.lagukenanganpanbers.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra(
                        "com.sampledev.lagukenanganpanbers.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (!(queuedFileName == null || queuedFileName.length() <= 0)) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }


    /**
     * Handles results from AudioCacheUpdater for downloads that belong to a cache file other than
     * the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String fromUri;
            String path;
            boolean autoplay;
            PendingIntent autoplayIntent;
            if ("com.sampledev.lagukenanganpanbers.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                fromUri = intent.getStringExtra("com.sampledev.lagukenanganpanbers.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    path =
                            intent.getStringExtra("com.sampledev.lagukenanganpanbers.extra.PATH");
                    autoplay =
                            intent.getBooleanExtra("com.sampledev.lagukenanganpanbers.extra.AUTOPLAY", false);
                    // Autoplay is sent here only when the updater request still has it. The
                    // downloader receiver clears it for URIs the current map tracks, because it
                    // has already sent it, so playback starts once.
                    if (autoplay) {
                        autoplayIntent = intent.getParcelableExtra(
                                "com.sampledev.lagukenanganpanbers.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignore) {
                            }
                        }
                    }
                    // Only downloads this service counted as pending lower the active counter. Any
                    // other URI just gets its DOWNLOADED broadcast.
                    if (isPendingDownload(fromUri)) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }


                        broadcastDownloaded(fromUri, path);
                        --activeDownloads;
                        // The last active download to end saves changes and removes the ongoing
                        // notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, path);
                    }
                }
            } else if ("com.sampledev.lagukenanganpanbers.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.sampledev.lagukenanganpanbers.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // Cancelled or failed updates for URIs that are not pending are ignored.
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.sampledev.lagukenanganpanbers.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.sampledev.lagukenanganpanbers.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {

                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Always saves the current map, even when fileName names another cache.
     */
    private void saveCache(String fileName) {
        startSaver(fileName, this.cache);
    }


    /**
     * ArraySet keeps one entry per URI, so a second DOWNLOADING event for the same URI adds
     * nothing.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(fromUri);
    }


    /**
     * forCurrentCache is true when the download was started for the current cache name. Events
     * for other cache names are handled only if the current cache tracks the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFileName = intent.getStringExtra(
                    "com.sampledev.lagukenanganpanbers.extra.AUDIO_CACHE_FILENAME");
            String fromUri;
            String toPath;
            long progressBytes;
            long totalBytes;
            String notificationText;

            // Computed once per event. Example: with current name "a", an event carrying "a" is
            // handled; one carrying "b" is handled only if the current map tracks its URI.
            boolean forCurrentCache = audioCacheFileName != null &&
                    audioCacheFileName.equals(currentFileName);
            int lastSlashIndex;
            if ("com.sampledev.lagukenanganpanbers.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra("com.sampledev.lagukenanganpanbers.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentCache || cache.isTracked(fromUri)) {
                        toPath = intent.getStringExtra("com.sampledev.lagukenanganpanbers.extra.TO_PATH");
                        // Status becomes DOWNLOADING and the URI becomes pending, so its later
                        // finish event lowers the active counter.
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        addPendingDownload(fromUri);
                        Intent notificationIntent = new Intent();
                        notificationIntent.setAction(
                                "com.sampledev.lagukenanganpanbers.AudioCache.broadcast.DOWNLOADING");
                        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notificationIntent.putExtra("com.sampledev.lagukenanganpanbers.extra.FROM_URI", fromUri);
                        notificationIntent.putExtra("com.sampledev.lagukenanganpanbers.extra.TO_PATH", toPath);
                        // Passes the start of the download on to AudioCache listeners with its
                        // source and target.
                        broadcastManager.sendBroadcast(notificationIntent);
                    }
                }
            }

            if ("com.sampledev.lagukenanganpanbers.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromUri = intent.getStringExtra("com.sampledev.lagukenanganpanbers.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean autoplay;
                    PendingIntent autoplayIntent;
                    if (forCurrentCache || cache.isTracked(fromUri)) {

                        toPath = intent.getStringExtra("com.sampledev.lagukenanganpanbers.extra.TO_PATH");
                        // The downloaded flag is set before the status change, so listeners that
                        // react to DOWNLOADED already see the item as downloaded.
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        autoplay = intent.getBooleanExtra("com.sampledev.lagukenanganpanbers.extra.AUTOPLAY", false);
                        if (autoplay) {
                            autoplayIntent = intent.getParcelableExtra(
                                    "com.sampledev.lagukenanganpanbers.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Read before the URI is removed from pending below. Once removed,
                        // isPendingDownload would be false.
                        boolean activeDownload = forCurrentCache || isPendingDownload(fromUri);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Listeners hear about the file before the counter may take the service
                        // out of the foreground.
                        broadcastDownloaded(fromUri, toPath);
                        if (activeDownload) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Downloads made for another cache file are handed to AudioCacheUpdater, which
                    // receives every downloader extra plus the cache name, KEY and PATH. Its
                    // result comes back through AudioCacheUpdaterReceiver.
                    if (!forCurrentCache) {
                        toPath = intent.getStringExtra("com.sampledev.lagukenanganpanbers.extra.TO_PATH");
                        if (audioCacheFileName != null && audioCacheFileName.length() > 0) {
                            if (fromUri != null && fromUri.length() > 0) {
                                if (toPath != null && toPath.length() > 0) {
                                    Intent updaterIntent = new Intent(
                                            "com.sampledev.lagukenanganpanbers.AudioCacheUpdater.action.SET_DOWNLOADED",
                                            null, getApplicationContext(), AudioCacheUpdater.class);
                                    if (intent != null) {
                                        updaterIntent.putExtras(intent.getExtras());
                                    }
                                    // A URI that the current cache tracks had its autoplay sent above.
                                    if (cache.isTracked(fromUri)) {
                                        updaterIntent.putExtra("com.sampledev.lagukenanganpanbers.extra.AUTOPLAY", false);
                                    }
                                    updaterIntent.putExtra(
                                            "com.sampledev.lagukenanganpanbers.extra.AUDIO_CACHE_FILENAME",
                                            audioCacheFileName);
                                    updaterIntent.putExtra("com.sampledev.lagukenanganpanbers.extra.KEY", fromUri);
                                    updaterIntent.putExtra("com.sampledev.lagukenanganpanbers.extra.PATH", toPath);
                                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                                }
                            }
                        }
                    }
                }
            } else if ("com.sampledev.lagukenanganpanbers.FileDownloader.broadcast.PROGRESS".equals(action)) {
                fromUri = intent.getStringExtra("com.sampledev.lagukenanganpanbers.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentCache || cache.isTracked(fromUri)) {
                        progressBytes = intent.getLongExtra(
                                "com.sampledev.lagukenanganpanbers.extra.PROGRESS_BYTES", 0L);
                        totalBytes = intent.getLongExtra(
                                "com.sampledev.lagukenanganpanbers.extra.TOTAL_BYTES", 0L);
                        toPath = intent.getStringExtra("com.sampledev.lagukenanganpanbers.extra.TO_PATH");
                        // The notification shows only the last path segment: "/a/b/song.mp3" gives
                        // "song.mp3". Backslash is tried when there is no slash, and a path with
                        // neither separator is shown whole.
                        notificationText = "";
                        if (toPath != null) {
                            lastSlashIndex = toPath.lastIndexOf('/');
                            if (lastSlashIndex < 0) {
                                lastSlashIndex = toPath.lastIndexOf('\\');
                            }
                            if (lastSlashIndex < 0) {
                                notificationText = toPath;
                            } else {
                                notificationText = toPath.substring(lastSlashIndex + 1);
                            }
                        }

                        // The long byte counts are cast to int for the progress bar, with
                        // totalBytes as the maximum.
                        Notification notification = getNotificationBuilder()
                                .setContentText(notificationText)
                                .setProgress(
                                        (int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Reuses the foreground notification id, so progress replaces the existing
                        // download notification.
                        notificationManager.notify(
                                R.id.audio_download_notification, notification);
                    }
                }

            } else if ("com.sampledev.lagukenanganpanbers.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.sampledev.lagukenanganpanbers.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentCache || cache.isTracked(fromUri)) {
                        // The status is set for any handled URI, but only active downloads lower
                        // the counter.
                        cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        boolean activeDownload = forCurrentCache || isPendingDownload(fromUri);
                        if (activeDownload) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }


            } else if ("com.sampledev.lagukenanganpanbers.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.sampledev.lagukenanganpanbers.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentCache || cache.isTracked(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        notificationText = intent.getStringExtra(
                                "com.sampledev.lagukenanganpanbers.extra.ERROR_MESSAGE");
                        // A message from the downloader is sent in the FILE extra of the ERROR
                        // broadcast. Without one, broadcastError sends an empty FILE.
                        if (notificationText != null && notificationText.length() > 0) {
                            Intent notificationIntent = new Intent();
                            notificationIntent.setAction(
                                    "com.sampledev.lagukenanganpanbers.AudioCache.broadcast.ERROR");
                            notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notificationIntent.putExtra("com.sampledev.lagukenanganpanbers.extra.FILE",
                                    notificationText);
                            broadcastManager.sendBroadcast(notificationIntent);
                        } else {
                            broadcastError();
                        }
                        boolean activeDownload = forCurrentCache || isPendingDownload(fromUri);
                        if (activeDownload) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Asynchronous: the result arrives at AudioCacheLoaderReceiver. A repeat request for the name
     * already loading is dropped, and a name that matches the queued load clears the queue.
     */
    final void loadFile(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(this.loadingFileName)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.sampledev.lagukenanganpanbers.extra.FILENAME", fileName);
                this.loadingFileName = fileName;
                startService(loaderIntent);
                if (fileName.equals(this.queuedFileName)) {
                    this.queuedFileName = "";
                }
            }
        }
    }

    /**
     * This and the following setters do nothing when there is no map, so callers need no null
     * check.
     */
    public final void setItemSize(String fromUri, int size) {
        if (this.cache != null) {
            this.cache.setSize(fromUri, size);
        }
    }

    public final void setItemStatusAndSize(
            String fromUri, int size, CacheItem.CacheState status) {
        if (this.cache != null) {
            this.cache.setSizeAndStatus(fromUri, size, status);
        }
    }

        public final void setItemStatus(String fromUri,
            CacheItem.CacheState status) {
        if (this.cache != null) {
            this.cache.setStatus(fromUri, status);
        }
    }



        public final void setItemDownloaded(String fromUri, boolean downloaded) {
        if (this.cache != null) {
            this.cache.setDownloaded(fromUri, downloaded);
        }
    }



        /**
         * Returns true if the URI is already pending, if an existing cached file is reused, or if
         * a download request was started; otherwise false. The service goes into the foreground
         * only for a download it starts.
         */
        public final boolean startDownload(String fromUri, boolean overwrite,
                                       boolean autoplay,
                                       PendingIntent autoplayIntent) {
        // Checked first, so a repeat request for a URI in flight returns true without a second
        // foreground increment.
        if (isPendingDownload(fromUri)) {
            return true;
        }
        if (this.cache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                // A cached entry is reused only if its file still exists. Otherwise the code falls
                // through to a new download.
                if (!overwrite &&
                        this.cache.isCached(fromUri)) {
                    String filePath = this.cache.getFilePath(fromUri);
                    File file = new File(filePath);
                    if (file.exists()) {
                        this.cache.setStatus(fromUri, CacheItem.CacheState.READY);
                        broadcastAlreadyInCache(fromUri, filePath);
                        return true;
                    }
                }
                // When CacheSettings forbids downloading, nothing starts and false is returned.
                if (CacheSettings.canDownload()) {
                    Notification notification = getNotificationBuilder()
                            .setContentText("")
                            .build();
                    // Enters the foreground and raises the counter before the downloader starts,
                    // so the counter can match the finish event.
                    startForegroundNotification(notification);
                    this.cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                    File dirFile = new File(this.cache.getDirectory());
                    dirFile.mkdirs();
                    // The temporary path is stored on the item, and TO_PATH is read back from the
                    // map after that, so the downloader gets the path the map now reports.
                    String filePath = this.cache.getTempPath(fromUri);
                    this.cache.setPath(fromUri, filePath);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.sampledev.lagukenanganpanbers.extra.FROM_URI",
                            fromUri);
                    intent.putExtra("com.sampledev.lagukenanganpanbers.extra.TO_PATH",
                            this.cache.getFilePath(fromUri));
                    intent.putExtra("com.sampledev.lagukenanganpanbers.extra.ACCEPT_HEADER",
                            "audio/*");
                    intent.putExtra("com.sampledev.lagukenanganpanbers.extra.AUTOPLAY",
                            autoplay);
                    // The current name tells the downloader receiver whether later events belong
                    // to this cache or must go to the updater.
                    intent.putExtra("com.sampledev.lagukenanganpanbers.extra.AUDIO_CACHE_FILENAME",
                            this.currentFileName);
                    intent.putExtra("com.sampledev.lagukenanganpanbers.extra.TIMESTAMP",
                            System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra("com.sampledev.lagukenanganpanbers.extra.AUTOPLAY_INTENT",
                                autoplayIntent);
                    }
                    // OVERWRITE is always sent as false. The overwrite argument only controls
                    // whether an existing file is reused above.
                    intent.putExtra("com.sampledev.lagukenanganpanbers.extra.OVERWRITE",
                            false);
                    ArrayList<String> unacceptableMimeTypes =
                            new ArrayList<String>();
                    // Responses of type text/html are listed as unacceptable, so an HTML page is
                    // not taken as audio.
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra(
                            "com.sampledev.lagukenanganpanbers.extra.UNACCEPTABLE_MIME_TYPES",
                            unacceptableMimeTypes);
                    startService(intent);
                    // Marked pending only after the request is sent. Its DOWNLOADING and finish
                    // events then count as active.
                    addPendingDownload(fromUri);
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Returns true as soon as a cached item is found while downloads are allowed, before the
     * asynchronous delete finishes. Either way the item ends not downloaded with status READY. A
     * missing file is handled at once with no broadcast.
     */
    public final boolean deleteCache(String fromUri) {
        if (this.cache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                if (CacheSettings.canDownload()) {
                    if (this.cache.isCached(fromUri)) {
                        final String filePath = this.cache.getFilePath(fromUri);
                        if (filePath != null && filePath.length() > 0) {
                            File file = new File(filePath);
                            if (file.exists()) {
                                FileDeleteTask fileDeleteTask =
                                        new FileDeleteTask(
                                                new FileDeleteTask.FileDeleteCallback() {
                                                    @Override
                                                    public final void onDeleteResult(
                                                            boolean result) {
                                                        if (result) {
                                                            // Runs after the background delete. Only success
                                                            // resets the item, and failure leaves its downloaded
                                                            // state unchanged.
                                                            cache.setDownloaded(
                                                                    fromUri, false);
                                                            cache.setStatus(
                                                                    fromUri, CacheItem.CacheState.READY);
                                                            broadcastDeleted(fromUri, filePath);
                                                        } else {
                                                            broadcastErrorMessage(fromUri, getString(
                                                                    R.string.unable_to_delete_file,
                                                                    filePath));
                                                        }
                                                    }
                                                });
                                fileDeleteTask.execute(new String[]{
                                        filePath});
                            } else {
                                this.cache.setDownloaded(fromUri, false);
                                this.cache.setStatus(
                                        fromUri, CacheItem.CacheState.READY);
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }


    public final boolean hasCachedFile(String fromUri) {
        if (this.cache != null) {
            return this.cache.isCached(fromUri);
        }
        return false;
    }

    /**
     * With no map, returns CacheItem.empty() rather than null. The other lookups return false or
     * "".
     */
    public final CacheItem getCacheItem(String fromUri) {
        if (this.cache != null) {
            return this.cache.getItem(fromUri);
        } else {
            return CacheItem.empty();
        }
    }



    public final boolean isItemTracked(String fromUri) {
        if (this.cache != null) {
            return this.cache.isTracked(fromUri);
        }
        return false;
    }


    public final String getCachedFilePath(String fromUri) {
        if (this.cache != null) {
            return this.cache.getFilePath(fromUri);
        }
        return "";
    }



    public final String getCacheFileName(String fromUri) {
        if (this.cache != null) {
            return this.cache.getFileName(fromUri);
        }
        return "";
    }



    public final String getCacheDirectory() {
        if (this.cache != null) {
            return this.cache.getDirectory();
        }
        return "";
    }


    /**
     * The path of the file fileName in the cache directory.
     */
    public final String getCacheFilePath(String fileName) {
        return new File(getCacheDirectory(), fileName).getPath();
    }


    /**
     * Starts a merge-and-delete load for another file. Names flagged not-found and the current
     * name are skipped. loadingFileName is not touched, so a plain load in flight is not affected.
     */
    public final void mergeFile(String fileName) {
        if (fileName.length() > 0) {
            if (!isNotFound(this, fileName)) {
                if (!fileName.equals(this.currentFileName)) {
                    Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                    loaderIntent.putExtra("com.sampledev.lagukenanganpanbers.extra.FILENAME", fileName);
                    loaderIntent.putExtra("com.sampledev.lagukenanganpanbers.extra.MERGE_AND_DELETE", true);
                    startService(loaderIntent);
                }
            }
        }
    }


    public final void switchCache(String fileName) {
        if (fileName.length() > 0) {
            if (this.cache != null) {
                // Switching to the current name does nothing.
                if (fileName.equals(this.currentFileName)) {
                    return;
                }
                if (this.currentFileName == null || this.currentFileName.length() <= 0) {
                    // With no current name yet, the new file is adopted with load true, so entries
                    // gathered before any switch are merged into it.
                    setCurrentCache(fileName, true);
                    return;
                }
                // The outgoing cache is saved under its old name, then the new one is loaded
                // without merging, so the two files keep separate contents.
                saveCurrentCache();
            }
            // Also reached when there is no map at all. setCurrentCache then creates one and
            // starts loading it.
            setCurrentCache(fileName, false);
        }
    }

    /**
     * Null-safe on both the set and the URI.
     */
    final boolean isPendingDownload(String fromUri) {
        return pendingDownloads != null &&
                fromUri != null &&
                pendingDownloads.contains(fromUri);
    }


    /**
     * A plain download: no overwrite, no autoplay.
     */
    public final boolean download(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    public final void cancelDownload(String fromUri) {
        if (this.cache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                CacheItem.CacheState status =
                        this.cache.getStatus(fromUri);
                // Only queued or downloading items are cancelled. The CANCELLED broadcast that
                // follows lowers the active counter in the downloader receiver.
                if (status == CacheItem.CacheState.QUEUED ||
                        status == CacheItem.CacheState.DOWNLOADING) {
                    Intent intent = new Intent(
                            "com.sampledev.lagukenanganpanbers.FileDownloader.action.CANCEL",
                            null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.sampledev.lagukenanganpanbers.extra.FROM_URI", fromUri);
                    intent.putExtra("com.sampledev.lagukenanganpanbers.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.sampledev.lagukenanganpanbers.extra.AUDIO_CACHE_FILENAME",
                            this.currentFileName);
                    startService(intent);
                }
            }
        }
    }

    /**
     * These helpers all send local broadcasts with CATEGORY_DEFAULT, matching the category the
     * receivers register with.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {

        Intent intent = new Intent();
        intent.setAction("com.sampledev.lagukenanganpanbers.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.lagukenanganpanbers.extra.FROM_URI", fromUri);
        intent.putExtra("com.sampledev.lagukenanganpanbers.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.lagukenanganpanbers.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.lagukenanganpanbers.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.lagukenanganpanbers.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.lagukenanganpanbers.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }


    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.lagukenanganpanbers.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.lagukenanganpanbers.extra.FROM_URI", fromUri);
        intent.putExtra("com.sampledev.lagukenanganpanbers.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.lagukenanganpanbers.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.lagukenanganpanbers.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an ERROR with an empty FILE, used when no item or message is known.
     */
    final void broadcastError() {
        Intent notificationIntent = new Intent();
        notificationIntent.setAction("com.sampledev.lagukenanganpanbers.AudioCache.broadcast.ERROR");
        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notificationIntent.putExtra(
                "com.sampledev.lagukenanganpanbers.extra.FILE", "");
        broadcastManager.sendBroadcast(notificationIntent);
    }

    /**
     * Unlike broadcastError, this names the item in FILE and carries readable text in
     * ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent notificationIntent = new Intent();
        notificationIntent.setAction("com.sampledev.lagukenanganpanbers.AudioCache.broadcast.ERROR");
        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notificationIntent.putExtra("com.sampledev.lagukenanganpanbers.extra.ERROR_MESSAGE", errorMessage);
        notificationIntent.putExtra("com.sampledev.lagukenanganpanbers.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(notificationIntent);
    }
}
