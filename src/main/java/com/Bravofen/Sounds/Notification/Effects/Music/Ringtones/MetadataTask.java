/*
 * Subclasses read in doInBackground; onPostExecute, on the main thread, passes the result to the
 * listener, swapping null for the empty metadata so listeners never receive null. withTitle and
 * release are shared helpers for a title-only result and for freeing a retriever.
 */
package com.Bravofen.Sounds.Notification.Effects.Music.Ringtones;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * The common type of the tasks that read a track's metadata in the background. A cancelled task
 * reports nothing.
 */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, TrackMetadata> {

    private final MetadataListener listener;

    MetadataTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (listener != null) {
            listener.onMetadataReady(metadata != null ? metadata : TrackMetadata.empty());
        }
    }

    /**
     * A result holding just the song title, or the empty result when there is no title.
     */
    static TrackMetadata withTitle(String title) {
        // An empty title counts as none.
        if (title == null || title.length() == 0) {
            return TrackMetadata.empty();
        }

        TrackMetadata metadata = new TrackMetadata();
        metadata.songTitle = title;
        return metadata;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // The checked IOException is caught and printed, so callers can release inside a
            // finally block.
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
