package com.dralerio.lagukenanganpanbers;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * IntentService that writes the cache registered under FILENAME to that file, and answers
 * AudioCacheService with SAVED, CANCELLED (the service was stopped first) or ERROR. It is started
 * as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA_FILENAME = "com.sampledev.lagukenanganpanbers.extra.FILENAME";
    private static final String BROADCAST = "com.sampledev.lagukenanganpanbers.AudioCacheSaver.broadcast.";

    private volatile boolean stopped;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Puts a cache service into the foreground with a quiet notification in AudioCacheService's
     * channel, which is made here too on Android O and later.
     */
    static void enterForeground(Service service, int notificationId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    service.getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) service.getSystemService(NOTIFICATION_SERVICE))
                    .createNotificationChannel(channel);
        }
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOnlyAlertOnce(true)
                .build();
        service.startForeground(notificationId, notification);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        enterForeground(this, 1);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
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
        Intent answer = new Intent(BROADCAST + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
