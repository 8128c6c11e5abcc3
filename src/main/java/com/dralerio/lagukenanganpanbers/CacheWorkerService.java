/*
 * Shared base for the worker IntentServices. A subclass calls enterForeground while it works,
 * reports with send, and polls the stopped flag in its loops so its work ends early once onDestroy
 * runs. Answers go out through LocalBroadcastManager, so only receivers in this process hear them.
 */
package com.dralerio.lagukenanganpanbers;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of the IntentServices that work for AudioCacheService and answer it by local broadcasts. A
 * service stopped while it works ends that work as cancelled.
 */
abstract class CacheWorkerService extends IntentService {

    /**
     * Set when the service is stopped.
     */
    protected volatile boolean stopped;

    CacheWorkerService(String name) {
        super(name);
    }

    @Override
    public void onDestroy() {
        // Set before super.onDestroy so that a worker thread still in its loop sees it at its next
        // check; it is volatile because that thread, not the main one, reads it.
        stopped = true;
        super.onDestroy();
    }

    /**
     * Goes into the foreground, as a service started with startForegroundService must, with a quiet
     * notification in AudioCacheService's channel, which is made here too on Android O and later.
     */
    void enterForeground(int notificationId) {
        // Channels exist only from Android O, and creating a channel whose id already exists keeps
        // that one channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                    .createNotificationChannel(channel);
        }
        Notification notification = new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOnlyAlertOnce(true)
                .build();
        startForeground(notificationId, notification);
    }

    void send(Intent answer) {
        // An intent that has a category matches only filters that list it, so receivers must add
        // CATEGORY_DEFAULT to their IntentFilter.
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
