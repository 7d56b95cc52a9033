/*
 * Repeats an action on the main looper, with the runnable putting itself back on the queue after
 * each run.
 */
package com.Minevia.music;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every interval milliseconds on the main thread while running is set. The owner
 * starts it by posting runnable on handler and setting running, and stops it by removing the
 * callbacks and clearing running.
 */
public class Blinker {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable runnable;
    public int interval = 500;
    public boolean running;

    public Blinker(final Runnable action) {
        runnable = new Runnable() {
            @Override
            public void run() {
                // running is checked before the action, so clearing it also stops a run that is
                // already queued; runs come at least interval ms apart.
                if (!running) return;
                action.run();
                handler.postDelayed(this, interval);
            }
        };
    }
}
