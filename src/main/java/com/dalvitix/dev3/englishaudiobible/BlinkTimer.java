/*
 * Repeats a given Runnable on the main thread every 500 ms between start and stop. loop runs the
 * tick and then posts itself again. The running flag keeps a second start from launching a second
 * chain, and stop clears the flag and removes any waiting post.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread at a fixed rate until stopped.
 */
public class BlinkTimer {
    /** Time between two ticks, in ms. */
    private static final long INTERVAL = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    /** Runs the tick, then posts itself again after INTERVAL. */
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /** Starts the ticks now; does nothing while they already run. */
    public void start() {
        if (!running) {
            running = true;
            handler.post(loop);
        }
    }

    /** Ends the ticks. */
    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
