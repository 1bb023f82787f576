package unnamed;

/**
 * Refreshes every interval, starting one interval from now (the caller has just loaded).
 */
public class RefreshTimer extends RepeatingTimer {

    public RefreshTimer(Runnable task, long intervalMs) {
        super(task, intervalMs, intervalMs, true);
    }
}
