/*
 * Repeats an action on the main thread: task runs the action and then re-posts itself through
 * handler after interval milliseconds. It keeps doing so only while running stays true.
 */
package com.garleno.skssf;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every interval on the main thread while running is set. Whoever posts task sets
 * running, and clears it when removing task.
 */
public class Blinker {

    public final Handler handler = new Handler(Looper.getMainLooper());
    public long interval = 500;
    public volatile boolean running;
    public final Runnable task;

    public Blinker(final Runnable action) {
        task = new Runnable() {
            @Override
            public void run() {
                // Checking running before acting means a post already queued when running is
                // cleared does nothing and ends the loop.
                if (running) {
                    action.run();
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
