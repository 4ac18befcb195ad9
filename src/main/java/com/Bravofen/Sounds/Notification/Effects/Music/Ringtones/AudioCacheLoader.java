/*
 * Worker service that restores a saved cache from disk on its own thread and reports the outcome
 * to in-process receivers by local broadcast.
 */
package com.Bravofen.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads the cache saved in the app's private file FILENAME, registers it under that name (see
 * AudioCacheService.registerCache) and broadcasts LOADED, FILE_NOT_FOUND or ERROR, echoing
 * FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_MERGE_AND_DELETE = "com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        String result;
        try {
            // Any failure other than a missing file, such as malformed JSON or an unknown state
            // name, is reported as ERROR, and nothing is registered.
            AudioCacheService.registerCache(filename, AudioCacheMap.load(this, filename, AudioCacheService.defaultCacheSize()));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (Exception e) {
            result = "ERROR";
        }
        // The outcome is the last segment of the action, so receivers register for each of the
        // three full action strings.
        Intent localIntent = new Intent("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast." + result);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(AudioCacheSaver.EXTRA_FILENAME, filename);
        // The merge flag is not acted on here; it defaults to false and only travels back to
        // whoever listens.
        localIntent.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}
