/*
 * Drives a repeating callback on the main thread. start posts the self-rescheduling loop one
 * interval ahead, each run calls the tick and posts itself again, and stop removes any pending run
 * so the chain ends.
 */
package com.torlavel.dennycaknan;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main looper every BLINK_INTERVAL_MS between start() and stop(). The screens'
 * tick flips the current-time label, so it blinks while playback is paused.
 */
public class BlinkController {

    static final long BLINK_INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // Reposting after the tick keeps exactly one pending run in the queue, which is what
            // removeCallbacks in start and stop relies on to end the chain.
            handler.postDelayed(this, BLINK_INTERVAL_MS);
        }
    };

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    /** Starts blinking; a second start() restarts it rather than running two loops. */
    public void start() {
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, BLINK_INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
