/*
 * Counts, for each alert type, the sync requests started but not yet ended, in one shared instance
 * whose methods all synchronize on it. Each startSync is to be matched by an endSync with the same
 * types, and a type is syncing while it has a count.
 */
package unnamed;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps which alert types have a change on its way to the push server.
 */
public class SyncManager {

    private static SyncManager instance;

    /** Requests in flight per alert type. */
    private final Map<String, Integer> syncing = new HashMap<String, Integer>();

    public static synchronized SyncManager getInstance() {
        if (instance == null) {
            instance = new SyncManager();
        }
        return instance;
    }

    public synchronized void startSync(Collection<String> alertTypes) {
        for (String type : alertTypes) {
            Integer count = syncing.get(type);
            syncing.put(type, count == null ? 1 : count + 1);
        }
    }

    public synchronized void endSync(Collection<String> alertTypes) {
        for (String type : alertTypes) {
            Integer count = syncing.get(type);
            // Ending a type that has no count, or is on its last one, removes it, so an extra
            // endSync never leaves a count at zero or below.
            if (count == null || count <= 1) {
                syncing.remove(type);
            } else {
                syncing.put(type, count - 1);
            }
        }
    }

    public synchronized boolean isSyncing(String alertType) {
        // Counts that reach zero are removed rather than stored, so the key's presence alone means
        // syncing.
        return syncing.containsKey(alertType);
    }
}
