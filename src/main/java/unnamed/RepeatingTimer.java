package unnamed;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every interval while running: first after the delay, and again
 * after the delay whenever it is resumed.
 */
public class RepeatingTimer {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final long intervalMs;
    private final long delayMs;
    private boolean running = false;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                task.run();
                // The task may have paused the timer.
                if (running) {
                    handler.postDelayed(this, intervalMs);
                }
            }
        }
    };

    public RepeatingTimer(Runnable task, long intervalMs, long delayMs, boolean start) {
        this.task = task;
        this.intervalMs = intervalMs;
        this.delayMs = delayMs;
        if (start) {
            resume();
        }
    }

    public void resume() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, delayMs);
        }
    }

    public void pause() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
