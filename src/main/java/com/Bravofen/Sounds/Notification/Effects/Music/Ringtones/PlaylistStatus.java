/*
 * Because saved names are read back with valueOf, renaming or removing a constant makes valueOf
 * throw IllegalArgumentException for values stored earlier.
 */
package com.Bravofen.Sounds.Notification.Effects.Music.Ringtones;

/**
 * The playlist manager's latest status. Its names are saved in shared preferences and sent in
 * broadcasts, and read back with valueOf.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
