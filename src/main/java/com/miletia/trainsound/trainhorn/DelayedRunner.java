/*
 * Repeats a runnable on the main looper every half second. The owner sets running and posts task;
 * task reruns itself for as long as the flag holds. reset removes the pending post and clears the
 * flag.
 */
package com.miletia.trainsound.trainhorn;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable every {@link #delayMillis} on the main thread while {@link #running} is set.
 * The owner posts {@link #task} to start it; {@link #reset()} stops it.
 */
final class DelayedRunner {

    final Handler handler = new Handler(Looper.getMainLooper());
    final long delayMillis = 500L;
    boolean running;
    final Runnable task;

    DelayedRunner(final Runnable runnable) {
        task = new Runnable() {
            @Override
            public void run() {
                // Checked before each run, so clearing the flag ends the loop at the next tick and
                // posts nothing more.
                if (running) {
                    runnable.run();
                    handler.postDelayed(this, delayMillis);
                }
            }
        };
    }

    void reset() {
        handler.removeCallbacks(task);
        running = false;
    }
}
