/*
 * Repeats a runnable on the main thread at a fixed interval. Each run posts the next one, until
 * running is false or stop() removes the pending post.
 */
package com.velsatro.laguminang.andrarespatimp3;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable every interval while running. The screen starts it by posting task and
 * setting running; stop() ends it.
 */
public class Blinker {
    public boolean running;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public int interval = 500;
    public final Runnable task;

    public Blinker(final Runnable runnable) {
        task = new Runnable() {
            @Override public void run() {
                // Checking the flag first ends a run that was already posted when running went
                // false.
                if (!running) return;
                runnable.run();
                // Reposting reads interval each time, so a changed interval applies from the next
                // tick.
                handler.postDelayed(this, interval);
            }
        };
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(task);
    }
}
