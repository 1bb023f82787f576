package unnamed;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * The app's debug log, and reading the device log back for a support mail.
 */
public final class DebugLog {

    /** Gets the log text that was read. */
    public interface LogCallback {
        void onLogRead(StringBuilder strBuff);
    }

    private static final String TAG = "WHT";

    private DebugLog() {
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }

    /**
     * Reads the device log lines of the tag on a background thread and hands them to the
     * callback on the main thread (empty when the log cannot be read).
     */
    public static void readLog(Context context, final String tag, final LogCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final StringBuilder text = new StringBuilder();
                try {
                    Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-s", tag});
                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        text.append(line).append('\n');
                    }
                    reader.close();
                } catch (IOException e) {
                    log("readLog: " + e.getMessage());
                }
                HandlerUtil.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        callback.onLogRead(text);
                    }
                }, 0);
            }
        }).start();
    }
}
