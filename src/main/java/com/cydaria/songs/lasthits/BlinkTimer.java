package com.cydaria.songs.lasthits;

import android.os.Handler;

/** Runs an action every interval while running; the owner starts it by posting task. */
public class BlinkTimer {
    public final Handler handler = new Handler();
    public final long interval = 500;
    public boolean running;
    public final Runnable task;

    public BlinkTimer(final Runnable action) {
        task = new Runnable() {
            @Override
            public void run() {
                action.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
