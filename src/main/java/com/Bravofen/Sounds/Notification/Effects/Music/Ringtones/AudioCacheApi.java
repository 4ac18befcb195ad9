/*
 * Contract between the audio cache and its callers: updates to item state and progress, downloads
 * with optional autoplay, deletion, and lookups of an item's cached file by URI.
 */
package com.Bravofen.Sounds.Notification.Effects.Music.Ringtones;

import android.app.PendingIntent;

/**
 * What the audio cache offers its clients: downloads, deletes and the state of cache items.
 */
public interface AudioCacheApi {

    /**
     * Told when the state of a cache item changes
     */
    interface StatusListener {
        /**
         * AudioCacheMap.setState calls this only when the state really changes, and only after it
         * has released the map's lock.
         */
        void onStatusChanged(String url, CacheItem.ItemState state);
    }

    void setItemState(String url, CacheItem.ItemState state);

    void setItemProgressState(String url, int progressState, CacheItem.ItemState state);

    void setItemProgress(String url, int progress);

    boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadDefault(String uri);

    String getCacheDirectory();

    void setItemFlag(String url, boolean isCurrent);

    boolean delete(String uri);

    CacheItem getItem(String uri);

    boolean containsItem(String uri);

    boolean isItemCached(String uri);

    String getItemPath(String uri);

    String getItemFileName(String uri);
}
