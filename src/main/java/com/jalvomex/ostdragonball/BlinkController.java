/*
 * Schedules a repeating Runnable on the main Looper. start posts tick, tick runs the task and
 * posts itself again every 500 ms, and stop removes the pending tick, which ends the cycle.
 * Because tick is a single instance, removeCallbacks clears it at whatever point the cycle stands.
 */
package com.jalvomex.ostdragonball;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread at a steady interval between start and stop; the screens use it
 * to make the elapsed time blink while paused.
 */
public class BlinkController {

    private static final long INTERVAL = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // The task runs before the next post, so an exception in it ends the cycle.
            task.run();
            handler.postDelayed(this, INTERVAL);
        }
    };

    public BlinkController(Runnable task) {
        this.task = task;
    }

    /** Starts the runs, one interval from now; a second start restarts them rather than doubling them. */
    public void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
