/*
 * Posts and cancels delayed tasks through one Handler bound to the main looper, so each task runs
 * on the main thread.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs tasks later on the main thread.
 */
public final class HandlerUtil {

    private static final Handler handler = new Handler(Looper.getMainLooper());

    private HandlerUtil() {
    }

    public static void postDelayed(Runnable task, long delayMs) {
        handler.postDelayed(task, delayMs);
    }

    public static void removeCallbacks(Runnable task) {
        // Drops only pending posts of this same Runnable instance; a task already running is not
        // stopped.
        handler.removeCallbacks(task);
    }
}
