package unnamed;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.lang.ref.WeakReference;

/**
 * The soft keyboard.
 */
public final class KeyboardUtils {

    /** The field whose keyboard was hidden last. */
    private static WeakReference<View> hiddenFrom = new WeakReference<View>(null);

    private KeyboardUtils() {
    }

    /** Hides the keyboard that the field opened and takes the focus from it. */
    public static void hideKeyboard(View field) {
        InputMethodManager imm = (InputMethodManager) field.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(field.getWindowToken(), 0);
        }
        field.clearFocus();
        hiddenFrom = new WeakReference<View>(field);
    }

    /** Lets the field whose keyboard was hidden open it again when it is touched. */
    public static void resetKeyboard() {
        View field = hiddenFrom.get();
        if (field != null) {
            field.setFocusableInTouchMode(true);
        }
        hiddenFrom = new WeakReference<View>(null);
    }
}
