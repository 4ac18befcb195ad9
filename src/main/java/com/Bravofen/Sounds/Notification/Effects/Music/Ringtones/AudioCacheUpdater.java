/*
 * Foreground worker service that records a finished download in a named cache and saves that
 * cache. It prefers the cache registered in AudioCacheService, then the saved file, then a new
 * empty cache, so the record is written even when no cache is open. The outcome and the autoplay
 * extras go back by local broadcast for a receiver to act on.
 */
package com.Bravofen.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * On SET_DOWNLOADED, marks KEY as downloaded at PATH in the cache named AUDIO_CACHE_FILENAME (read
 * from its file when it is not registered), saves that cache and broadcasts SAVED or ERROR,
 * echoing KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA = "com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it enters the foreground at once.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored, apart from leaving the foreground.
        if ("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String cacheFileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra(EXTRA + "KEY");
            String path = intent.getStringExtra(EXTRA + "PATH");
            // Stays SAVED unless a step below throws.
            String result = "SAVED";
            try {
                AudioCacheMap cache = AudioCacheService.getCache(cacheFileName);
                if (cache == null) {
                    try {
                        cache = AudioCacheMap.load(this, cacheFileName, AudioCacheService.defaultCacheSize());
                    } catch (FileNotFoundException e) {
                        // Only a missing file starts a fresh cache; other load errors fall through
                        // to ERROR.
                        cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    }
                }
                // Only the file's name is kept, and AudioCacheMap resolves it against its shared
                // directory, so PATH is expected to lie there. A null PATH throws here and yields
                // ERROR.
                cache.setItemFileName(key, new File(path).getName());
                cache.setFlag(key, true);
                // On a registered cache, this can reach that cache's statusListener.
                cache.setState(key, CacheItem.ItemState.DOWNLOADED);
                cache.save(this, cacheFileName);
            } catch (Exception e) {
                result = "ERROR";
            }
            Intent localIntent = new Intent("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast." + result);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", cacheFileName);
            localIntent.putExtra(EXTRA + "KEY", key);
            localIntent.putExtra(EXTRA + "PATH", path);
            localIntent.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            // Forwarded only when the request carried one.
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
                localIntent.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
        }
        stopForeground(true);
    }
}
