package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.widget.ImageView;

/**
 * The splash animation: the splash image fades in over the duration, then the callback runs.
 */
public final class SplashAnimator {

    /** Told when the splash is over. */
    public interface Callback {
        void onFinished();
    }

    private SplashAnimator() {
    }

    public static void animate(Activity activity, ImageView splashView, long durationMs, final Callback callback) {
        ObjectAnimator fade = ObjectAnimator.ofFloat(splashView, "alpha", 0f, 1f);
        fade.setDuration(durationMs);
        fade.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                callback.onFinished();
            }
        });
        fade.start();
    }
}
