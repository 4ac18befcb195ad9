/*
 * Repeats tick on the main thread by having task run it and then repost itself after interval
 * while running is true; stop clears the flag and removes any pending post, which together end the
 * chain.
 */
package com.Bravofen.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable every interval on the main thread while running. The owner starts it by posting
 * task on handler with interval as the delay and setting running.
 */
public class BlinkTimer {

    final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Milliseconds between ticks.
     */
    final long interval = 500;

    boolean running;

    final Runnable task;

    public BlinkTimer(final Runnable tick) {
        task = new Runnable() {
            @Override
            public void run() {
                tick.run();
                // Checked after tick, so a tick that stops the timer is not rescheduled.
                if (running)
                    handler.postDelayed(this, interval);
            }
        };
    }

    /**
     * Stops the ticks, dropping one already posted.
     */
    public void stop() {
        running = false;
        handler.removeCallbacks(task);
    }
}
