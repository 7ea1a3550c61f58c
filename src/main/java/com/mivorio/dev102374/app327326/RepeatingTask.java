package com.mivorio.dev102374.app327326;

import android.os.Handler;

public final class RepeatingTask {
    int intervalMillis = 500;
    Runnable task;
    Handler handler;
    private boolean running;
    Runnable tick;

    public RepeatingTask(Runnable task) {
        this.task = task;
        tick = new Runnable() {
            @Override
            public void run() {
                if (RepeatingTask.this.task != null) {
                    RepeatingTask.this.task.run();
                    // Rescheduled after each run, so the interval counts from the end of a run; a
                    // null task or a stop() during the run ends the cycle.
                    if (running) {
                        handler.postDelayed(tick, intervalMillis);
                    }
                }
            }
        };
        handler = new Handler();
    }

    public void start() {
        // Prevents a second overlapping chain of ticks.
        if (!running) {
            handler.postDelayed(tick, intervalMillis);
            running = true;
        }
    }

    public void stop() {
        handler.removeCallbacks(tick);
        running = false;
    }
}
