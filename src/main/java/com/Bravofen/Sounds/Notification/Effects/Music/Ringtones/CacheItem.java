/*
 * A plain record whose public fields callers read and change directly; nothing here checks their
 * values or keeps them consistent with each other.
 */
package com.Bravofen.Sounds.Notification.Effects.Music.Ringtones;

/**
 * One entry of the audio cache: where its download is kept and what is happening to it.
 */
public class CacheItem {

    /**
     * The states of an item. They are sent and saved by name.
     */
    public enum ItemState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    /**
     * {@code true} once the file has been downloaded
     */
    public boolean downloaded;

    /**
     * Name of the downloaded file inside the cache directory
     */
    public String fileName = "";

    public ItemState state = ItemState.NONE;

    /**
     * Download progress
     */
    public int progress;

    /**
     * Where playback resumes, in milliseconds
     */
    public int playPosition;

    /**
     * An item with nothing downloaded
     */
    public static CacheItem empty() {
        // Same as the no-argument constructor: not downloaded, empty fileName, state NONE,
        // progress and playPosition zero.
        return new CacheItem();
    }
}
