/*
 * Holds a null-tolerant equality check, used to compare playlist ids.
 */
package com.Bravofen.Sounds.Notification.Effects.Music.Ringtones;

/**
 * Small helpers for objects that may be null.
 */
final class ObjectUtil {

    private ObjectUtil() {
    }

    /**
     * True when both are null or a.equals(b).
     */
    static boolean equal(Object a, Object b) {
        // a == b also covers both being null.
        return a == b || (a != null && a.equals(b));
    }
}
