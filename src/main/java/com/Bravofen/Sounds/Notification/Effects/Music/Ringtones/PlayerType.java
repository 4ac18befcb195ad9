/*
 * Enumerates playback kinds; only STREAM is defined.
 */
package com.Bravofen.Sounds.Notification.Effects.Music.Ringtones;

/**
 * How tracks are played: streamed from their source.
 */
public enum PlayerType {
    STREAM
}
