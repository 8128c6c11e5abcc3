/*
 * Worker that loads a saved audio cache on request and reports back by broadcast. The answer's
 * action is BROADCAST followed by the result word, and it echoes the request's FILENAME and
 * MERGE_AND_DELETE so the receiver can match it to its request.
 */
package com.dralerio.lagukenanganpanbers;

import android.content.Intent;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that reads the cache file FILENAME, registers what it read under that name with
 * AudioCacheService.registerCache, and answers with LOADED, FILE_NOT_FOUND, CANCELLED (the service
 * was stopped first) or ERROR, each carrying FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends CacheWorkerService {

    /**
     * These keys name the extras in both the request and the answer.
     */
    private static final String EXTRA_FILENAME = "com.sampledev.lagukenanganpanbers.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE =
            "com.sampledev.lagukenanganpanbers.extra.MERGE_AND_DELETE";
    private static final String BROADCAST =
            "com.sampledev.lagukenanganpanbers.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // FileNotFoundException is caught before its superclass IOException, so a missing file
        // reports FILE_NOT_FOUND; other read or parse failures keep this ERROR.
        String result = "ERROR";
        try {
            AudioCacheMap cache = AudioCacheMap.load(this, fileName);
            // Checked after the load, so a cache read while the service was being stopped is
            // dropped rather than registered.
            if (stopped) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCache(fileName, cache);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            // answered with ERROR
        }
        // For example, a successful load sends the action BROADCAST + "LOADED".
        Intent answer = new Intent(BROADCAST + result);
        answer.putExtra(EXTRA_FILENAME, fileName);
        // Defaults to false when the request had no such extra.
        answer.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        send(answer);
    }
}
