package unnamed;

import android.view.View;
import android.view.ViewTreeObserver;

import com.go.abclocal.kfsn.android.weather.R;

/**
 * Small view helpers: the dialogs' theme and a callback once a view has been laid out.
 */
public final class UiUtils {

    /** Told once, after the view's first layout. */
    public interface LayoutListener {
        void onLayoutComplete();
    }

    private UiUtils() {
    }

    public static int getDialogTheme() {
        return R.style.AppDialogTheme;
    }

    /** Calls the listener once, at the next layout of the view (when its size is known). */
    public static void runAfterLayout(final View view, final LayoutListener listener) {
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                listener.onLayoutComplete();
            }
        });
    }
}
