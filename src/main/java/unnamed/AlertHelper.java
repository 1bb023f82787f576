/*
 * Shows a long toast through the application context, so callers need no activity at hand.
 */
package unnamed;

import android.widget.Toast;

import com.valteno.android.common.application.WDTBaseApplication;

/**
 * Shows short messages to the user.
 */
public final class AlertHelper {

    private AlertHelper() {
    }

    public static void showMessage(String message) {
        Toast.makeText(WDTBaseApplication.getInstance(), message, Toast.LENGTH_LONG).show();
    }
}
