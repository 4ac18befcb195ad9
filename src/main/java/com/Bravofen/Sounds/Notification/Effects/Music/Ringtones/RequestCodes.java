/*
 * Hands out codes from one process-wide atomic counter, so callers on different threads get
 * distinct values.
 */
package com.Bravofen.Sounds.Notification.Effects.Music.Ringtones;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, so that no two of them are taken for the same one.
 */
public final class RequestCodes {

    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodes() {
    }

    /**
     * A new code each call.
     */
    public static int next() {
        // The first call returns 1. The counter starts again at 0 in each new process and turns
        // negative after Integer.MAX_VALUE.
        return lastCode.incrementAndGet();
    }
}
