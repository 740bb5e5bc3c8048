package com.valvaLin;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second between start() and stop(). */
public class BlinkHandler extends Handler {
    private static final long INTERVAL_MILLIS = 500;
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        public void run() {
            tick.run();
            postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkHandler(Runnable tick) {
        super(Looper.getMainLooper());
        this.tick = tick;
    }

    public void start() {
        removeCallbacks(loop);
        post(loop);
    }

    public void stop() {
        removeCallbacks(loop);
    }
}
