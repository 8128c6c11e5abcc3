/*
 * Records a finished download in the named cache off the main thread. It uses the registered map,
 * else loads the saved one, else starts an empty map when no file exists. It then marks the item
 * as downloaded and saves the map back.
 */
package com.dralerio.lagukenanganpanbers;

import android.content.Intent;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService for downloads that finish after their cache stopped being current: its
 * SET_DOWNLOADED action marks KEY downloaded at PATH in the cache AUDIO_CACHE_FILENAME (the
 * registered one, else the one in its file) and saves that file. It answers with SAVED, CANCELLED
 * (the service was stopped first) or ERROR, each carrying the request's extras. It is started as a
 * foreground service.
 */
public class AudioCacheUpdater extends CacheWorkerService {

    private static final String PREFIX = "com.sampledev.lagukenanganpanbers.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        enterForeground(2);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without an answer.
        if (!(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String path = intent.getStringExtra(PREFIX + "extra.PATH");
        String result = "ERROR";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                try {
                    cache = AudioCacheMap.load(this, fileName);
                } catch (FileNotFoundException e) {
                    // A missing file is not an error here; any other read or parse failure leads
                    // to the ERROR answer.
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            if (stopped) {
                result = "CANCELLED";
            } else {
                // All three changes are made before save, so the written file holds the path, the
                // flag and the DOWNLOADED status. setStatus may also fire the registered map's
                // status callback.
                cache.setPath(key, path);
                cache.setDownloaded(key, true);
                cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                cache.save(this, fileName);
                result = "SAVED";
            }
        } catch (IOException | JSONException e) {
            // answered with ERROR
        }
        Intent answer = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
        // Copying every extra of the request lets the receiver match the answer by cache name, key
        // and path.
        answer.putExtras(intent);
        send(answer);
    }
}
