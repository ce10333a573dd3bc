package com.Solleren.NehaKakkarJukebox;

import android.os.Handler;

/**
 * Runs an action every intervalMillis on the main thread while running is set. The owner starts
 * it by posting task and stops it by removing task, setting running to match.
 */
public class PeriodicTicker {
    final Handler handler = new Handler();

    final long intervalMillis = 500L;

    boolean running;

    final Runnable task;

    public PeriodicTicker(final Runnable action) {
        task = new Runnable() {
            @Override
            public final void run() {
                if (running) {
                    action.run();
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }
}
