package com.cydevia.laguran;

import android.os.Handler;

/**
 * Runs a task every interval while running; the caller posts the task first and sets running.
 */
final class BlinkTimer {

    boolean running;

    /**
     * The handler takes the looper of the thread that creates the timer, and the task runs there.
     */
    final Handler handler = new Handler();

    final long interval = 500L;

    final Runnable task;

    BlinkTimer(final Runnable runnable) {
        task = new Runnable() {
            @Override
            public void run() {
                // Checking running on each tick ends the loop after stop, even for a tick already
                // dequeued.
                if (running) {
                    runnable.run();
                    handler.postDelayed(this, interval);
                }
            }
        };
    }

    void stop() {
        running = false;
        handler.removeCallbacks(task);
    }
}
