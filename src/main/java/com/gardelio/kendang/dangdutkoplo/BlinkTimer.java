package com.gardelio.kendang.dangdutkoplo;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the UI thread every half second from start() until stop(). The screens use it to
 * blink the elapsed time while playback is paused.
 */
class BlinkTimer {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /**
     * Starts ticking; the first tick comes after one interval. A running timer starts over.
     */
    void start() {
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL_MS);
    }

    void stop() {
        handler.removeCallbacks(loop);
    }
}
