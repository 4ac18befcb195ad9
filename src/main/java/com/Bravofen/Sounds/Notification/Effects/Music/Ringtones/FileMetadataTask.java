/*
 * Opens a MediaMetadataRetriever on the first parameter in the background and returns its title
 * through withTitle, for MetadataTask to deliver.
 */
package com.Bravofen.Sounds.Notification.Effects.Music.Ringtones;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the song title of a local file (given its path) or a web file (given its URL).
 */
public class FileMetadataTask extends MetadataTask<String> {

    public FileMetadataTask(MetadataListener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        String uri = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // URLs use the overload that takes a header map, here empty; anything else is taken as
            // a file path.
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return withTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        } catch (RuntimeException e) {
            return TrackMetadata.empty();
        } finally {
            // Freed whether reading worked or not.
            release(retriever);
        }
    }
}
