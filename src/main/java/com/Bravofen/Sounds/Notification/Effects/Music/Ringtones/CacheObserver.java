package com.Bravofen.Sounds.Notification.Effects.Music.Ringtones;

/**
 * Something that a screen keeps to watch the download cache while the cache service is connected;
 * the screen drops it when the service goes.
 */
public interface CacheObserver {
}
