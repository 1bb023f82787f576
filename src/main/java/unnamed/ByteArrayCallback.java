package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * An okhttp callback that reads the whole answer. A 2xx answer goes to onSuccess with its bytes;
 * any other answer, or no answer, goes to onFailure. Both run on the main thread when asked.
 */
public abstract class ByteArrayCallback implements Callback {

    private final boolean onMainThread;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ByteArrayCallback(boolean onMainThread) {
        this.onMainThread = onMainThread;
    }

    public abstract void onSuccess(Call call, Response response, byte[] bytes);

    /** response is null when there was no answer; e is null when the answer was not 2xx. */
    public abstract void onFailure(Call call, Response response, IOException e);

    @Override
    public void onFailure(final Call call, final IOException e) {
        deliver(new Runnable() {
            @Override
            public void run() {
                onFailure(call, null, e);
            }
        });
    }

    @Override
    public void onResponse(final Call call, final Response response) {
        final byte[] bytes;
        try {
            bytes = response.body().bytes();
        } catch (final IOException e) {
            deliver(new Runnable() {
                @Override
                public void run() {
                    onFailure(call, response, e);
                }
            });
            return;
        }
        deliver(new Runnable() {
            @Override
            public void run() {
                if (response.isSuccessful()) {
                    onSuccess(call, response, bytes);
                } else {
                    onFailure(call, response, null);
                }
            }
        });
    }

    private void deliver(Runnable runnable) {
        if (onMainThread) {
            mainHandler.post(runnable);
        } else {
            runnable.run();
        }
    }
}
