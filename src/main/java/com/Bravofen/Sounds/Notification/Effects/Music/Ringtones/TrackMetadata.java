/*
 * Holds public mutable statistics fields and a package-visible song title that the parsers fill
 * in, plus one shared instance that means "nothing found".
 */
package com.Bravofen.Sounds.Notification.Effects.Music.Ringtones;

/**
 * What the metadata tasks find out about a track: the song title and, for a live stream, the
 * server's statistics.
 */
public class TrackMetadata {

    /**
     * The same instance is returned to every caller and its fields are public, so anything written
     * to it shows up in every later empty result.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata();

    /**
     * The stream's status: 0 when the source is offline.
     */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    String songTitle = "";

    /**
     * The shared instance that stands for "nothing found".
     */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    /**
     * The song title, or "" when there is none.
     */
    public String getSongTitle() {
        // Checked because the package-visible field can be set to null directly.
        return songTitle != null ? songTitle : "";
    }
}
