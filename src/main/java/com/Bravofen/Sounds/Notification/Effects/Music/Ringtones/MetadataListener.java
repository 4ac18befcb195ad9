package com.Bravofen.Sounds.Notification.Effects.Music.Ringtones;

/**
 * Receives the result of a {@link MetadataTask}.
 */
public interface MetadataListener {

    /**
     * Called on the main thread with what was found, or {@link TrackMetadata#empty()} when the
     * task failed.
     */
    void onMetadataReady(TrackMetadata metadata);
}
