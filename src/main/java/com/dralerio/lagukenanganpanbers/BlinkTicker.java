/*
 * Calls an action on the main looper every half second between start and stop. The posted runnable
 * runs the action and then posts itself again, so one chain of posts lives until stop removes it.
 */
package com.dralerio.lagukenanganpanbers;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action on the main thread twice a second while started.
 */
final class BlinkTicker {

    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    BlinkTicker(final Runnable action) {
        tick = new Runnable() {
            @Override
            public void run() {
                action.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    void start() {
        // The flag keeps a second start from posting a second chain, which would double the rate.
        if (!running) {
            running = true;
            handler.post(tick);
        }
    }

    void stop() {
        running = false;
        // This drops the pending post, so the action does not run again after stop.
        handler.removeCallbacks(tick);
    }
}
