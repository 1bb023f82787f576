package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.Callable;

import feedserver.FeedServer;

/** Shared by the tests: the stub feed server on the port that the app's config names, and waiting. */
public final class TestSupport {

    /** The port of feedServerUrl in the config asset. */
    public static final int FEED_PORT = 8917;

    private TestSupport() {
    }

    /** The running feed server, emptied for the test. */
    public static FeedServer feedServer() {
        try {
            FeedServer server = FeedServer.start(FEED_PORT);
            server.clear();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("condition not met in 10 s");
                }
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
