/*
 * Runs on the IntentService worker thread. Each request saves one registered AudioCacheMap to the
 * private file of the same name and reports the outcome in a broadcast whose action ends in the
 * result.
 */
package com.dralerio.lagukenanganpanbers;

import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;

/**
 * IntentService that writes the cache registered under FILENAME to that file, and answers
 * AudioCacheService with SAVED, CANCELLED (the service was stopped first) or ERROR. It is started
 * as a foreground service.
 */
public class AudioCacheSaver extends CacheWorkerService {

    private static final String EXTRA_FILENAME = "com.sampledev.lagukenanganpanbers.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        enterForeground(1);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        // Stays ERROR when no cache is registered under the name or the save throws. stopped is
        // checked first, so a stopped service answers CANCELLED even when a cache is registered.
        String result = "ERROR";
        if (stopped) {
            result = "CANCELLED";
        } else if (cache != null) {
            try {
                cache.save(this, fileName);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                // answered with ERROR
            }
        }
        Intent answer =
                new Intent("com.sampledev.lagukenanganpanbers.AudioCacheSaver.broadcast." + result);
        // The file name is sent back so the receiver can tell which cache the answer is about.
        answer.putExtra(EXTRA_FILENAME, fileName);
        send(answer);
    }
}
