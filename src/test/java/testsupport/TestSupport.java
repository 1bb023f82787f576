package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.go.abclocal.kfsn.android.weather.R;
import com.google.android.gms.maps.model.LatLng;
import com.valteno.android.common.location.WDTLocation;
import com.valteno.android.whitelabel.WHTMainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import feedserver.FeedServer;
import unnamed.AppConfig;

/**
 * Shared by the tests: the stub feed server on the port that the app's config names, waiting,
 * starting screens and reading views. The area helpers extend it, so their static imports carry it.
 */
public class TestSupport {

    /** The port of feedServerUrl in the config asset. */
    public static final int FEED_PORT = 8917;

    protected TestSupport() {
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

    /** Runs the main looper for that long. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Starts the activity of the intent (null: a plain one), shown. */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().visible().get();
    }

    /** Starts the main screen, shown. */
    public static WHTMainActivity mainScreen() {
        return open(WHTMainActivity.class, null);
    }

    /** Taps the main screen's tab of that title. */
    public static void tab(WHTMainActivity main, String title) {
        ViewGroup tabBar = (ViewGroup) main.findViewById(R.id.tabBar);
        for (int i = 0; i < tabBar.getChildCount(); i++) {
            TextView tabTitle = (TextView) tabBar.getChildAt(i).findViewById(R.id.tabTitle);
            if (tabTitle != null && title.equals(tabTitle.getText().toString())) {
                tabBar.getChildAt(i).performClick();
            }
        }
    }

    /** The first visible fragment of that class among the activity's, once there is one. */
    public static <T extends Fragment> T shown(FragmentActivity activity, Class<T> type) {
        final Object[] found = new Object[1];
        waitFor(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (found[0] == null && type.isInstance(f) && f.isVisible()) {
                    found[0] = f;
                }
            }
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    /** The next activity the app started. */
    public static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The device's GPS position, last known and told to the listeners. */
    public static void deviceAt(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        LocationManager system = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(system).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        shadowOf(system).simulateLocation(fix);
    }

    /** The location whose feeds the tests put under /locations/fresno/. */
    public static WDTLocation fresno() {
        return new WDTLocation("Fresno", new LatLng(36.74, -119.79));
    }

    /** The drawable resource an ImageView shows. */
    public static int drawableOf(View image) {
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The texts shown under the view, one a line. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Starts the main screen, shown, and runs its first posted work. */
    public static WHTMainActivity startMain() {
        WHTMainActivity main = mainScreen();
        waitFor(() -> true);
        return main;
    }

    /** The first shown fragment of exactly that class, once there is one and its view. */
    public static <T extends Fragment> T fragment(final FragmentActivity activity, final Class<T> type) {
        final Object[] found = new Object[1];
        waitFor(() -> (found[0] = find(activity.getSupportFragmentManager().getFragments(), type)) != null
                && ((Fragment) found[0]).getView() != null);
        return type.cast(found[0]);
    }

    private static Object find(List<Fragment> fragments, Class<?> type) {
        for (Fragment f : fragments) {
            if (f.getClass() == type && f.isAdded() && !f.isHidden()) {
                return f;
            }
            Object child = f.isAdded() && !f.isHidden() ? find(f.getChildFragmentManager().getFragments(), type) : null;
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    /** The first view of that class under root, once there is one. */
    public static <T extends View> T view(final View root, final Class<T> type) {
        final Object[] found = new Object[1];
        waitFor(() -> (found[0] = findView(root, type)) != null);
        return type.cast(found[0]);
    }

    private static View findView(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findView(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The row of the list whose view shows the text; -1 for none. */
    public static int rowOf(AdapterView<?> list, String text) {
        if (list.getAdapter() == null) {
            return -1;
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (texts(list.getAdapter().getView(i, null, list)).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    /** The config's interface type ("Tab" or "Sidebar"); returns the one it replaces. */
    @SuppressWarnings("unchecked")
    public static String useInterface(String type) throws Exception {
        Field values = AppConfig.class.getDeclaredField("values");
        values.setAccessible(true);
        Map<String, Object> config = (Map<String, Object>) values.get(AppConfig.getInstance());
        return (String) config.put("interfaceType", type);
    }
}
