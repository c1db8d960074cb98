package com.syvatec.lagusedihbanget;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread every INTERVAL_MS from start() until stop(). The first run
 * comes one interval after start().
 */
public class BlinkTimer {

    static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable runnable;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                runnable.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    public BlinkTimer(Runnable runnable) {
        this.runnable = runnable;
    }

    /**
     * Starting a running timer restarts its interval; it never runs twice per interval.
     */
    public void start() {
        handler.removeCallbacks(tick);
        running = true;
        handler.postDelayed(tick, INTERVAL_MS);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
