package com.Bravofen.Sounds.Notification.Effects.Music.Ringtones;

/**
 * How tracks are played: streamed from their source, or from the download cache.
 */
public enum PlayerType {
    STREAM,
    CACHE
}
