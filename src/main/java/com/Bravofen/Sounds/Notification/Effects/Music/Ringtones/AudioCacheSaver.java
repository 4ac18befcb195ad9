/*
 * Foreground worker service that writes a registered cache to disk on its worker thread and
 * reports the result by local broadcast. Each start enters the foreground with the shared sync
 * notification, and the notification is removed after every handled intent.
 */
package com.Bravofen.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Saves the cache registered under FILENAME (see AudioCacheService.getCache) to the app's private
 * file of that name, and broadcasts SAVED, CANCELLED (no such cache) or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    static final String EXTRA_FILENAME = "com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The small notification of a cache service started in the foreground; the channel is AudioCacheService's
     */
    static Notification foregroundNotification(Context context) {
        // Shared with AudioCacheUpdater, which also enters the foreground with this notification.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it enters the foreground at once.
        startForeground(R.id.audio_cache_saver_notification, foregroundNotification(this));
        // The parent queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        // Stays CANCELLED when no cache is registered under the name, and no file is written then.
        String result = "CANCELLED";
        if (cache != null) {
            try {
                cache.save(this, filename);
                result = "SAVED";
            } catch (Exception e) {
                // IO and JSON failures both end up here.
                result = "ERROR";
            }
        }
        Intent localIntent = new Intent("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast." + result);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
        // IntentService stops the service itself once its queue is empty; this only drops the
        // foreground notification.
        stopForeground(true);
    }
}
