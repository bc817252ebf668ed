package com.dalteno.asmaulhusnamp3offlinelengkap;

import android.os.Handler;

/**
 * Runs a task every intervalMillis while running is set; the caller posts blinkRunnable to start.
 */
public class BlinkController {
    public final Handler handler = new Handler();
    public long intervalMillis = 500;
    public boolean running;
    public final Runnable blinkRunnable;

    public BlinkController(final Runnable task) {
        blinkRunnable = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    task.run();
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }
}
