package com.valteno.android.whitelabel.fragments.social;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.go.abclocal.kfsn.android.weather.R;
import com.valteno.android.common.location.WDTLocation;
import com.valteno.android.common.location.WDTLocationManager;
import com.valteno.android.whitelabel.WHTMainActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import feedserver.FeedServer;
import testsupport.TestSupport;
import unnamed.PrefsStore;

/** What the report and postcard tests share: the device's location, its feed, screens and views. */
final class SocialTests extends TestSupport {

    private SocialTests() {
    }

    /**
     * The feed server with the device's location's forecast (72°, partly cloudy, the sun up when
     * day is true), or with no current conditions when conditions is false.
     */
    static FeedServer feeds(boolean conditions, boolean day) {
        FeedServer server = feedServer();
        long now = System.currentTimeMillis(), hour = 3600000L;
        String current = "\"current\":{\"temperature\":72,\"condition\":\"Partly Cloudy\",\"icon\":\"partly_cloudy\","
                + "\"sunrise\":\"" + iso(now + (day ? -2 : 2) * hour) + "\",\"sunset\":\"" + iso(now + (day ? 2 : -2) * hour)
                + "\",\"updated\":\"" + iso(now) + "\"},";
        server.put("/locations/current/forecast.json", "{" + (conditions ? current : "")
                + "\"timeZone\":\"UTC\",\"locale\":\"en_US\",\"days\":[]}");
        return server;
    }

    private static String iso(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /** The device reports its position; returns its location once the forecast is loaded. */
    static WDTLocation locate() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        deviceAt(36.74, -119.79);
        waitFor(() -> WDTLocationManager.getInstance().getCurrentLocation() != null);
        WDTLocation current = WDTLocationManager.getInstance().getCurrentLocation();
        waitFor(() -> current.getMegafeed() != null);
        return current;
    }

    /**
     * The main screen, on the page of the device's location (selected, and picked again in the
     * list: the page's header shows the button only from its second update).
     */
    static WHTMainActivity main() {
        WDTLocationManager.getInstance().setSelectedLocation(WDTLocationManager.getInstance().getCurrentLocation());
        WHTMainActivity main = mainScreen();
        WDTLocationManager.getInstance().setSelectedLocation(WDTLocationManager.getInstance().getCurrentLocation());
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Taps the report button of the main screen's header and opens the screen it starts. */
    static WHTSocialWeatherActivity tapReport(WHTMainActivity main) {
        final View[] button = new View[1];
        waitFor(() -> (button[0] = find(main.getHeaderBar(), R.drawable.interface_report_weather)) != null);
        button[0].performClick();
        return open(WHTSocialWeatherActivity.class, started());
    }

    /** The ImageView under the view that shows the drawable. */
    static View find(View view, int drawableId) {
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null && drawableOf(view) == drawableId) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), drawableId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The report screen's tabs. */
    static FragmentTabHost tabs(Activity screen) {
        waitFor(() -> screen.findViewById(android.R.id.tabhost) != null);
        return (FragmentTabHost) screen.findViewById(android.R.id.tabhost);
    }

    /** The view of the id once the screen shows it. */
    @SuppressWarnings("unchecked")
    static <V extends View> V view(Activity screen, int id) {
        waitFor(() -> screen.findViewById(id) != null && screen.findViewById(id).isShown());
        return (V) screen.findViewById(id);
    }

    /** Taps condition i of the conditions grid. */
    static void pickCondition(Activity screen, int i) {
        GridView grid = view(screen, R.id.conditionsGrid);
        grid.getAdapter().getView(i, null, grid).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the main screen's tab of the feature with the title and returns the feature's fragment. */
    static <F extends Fragment> F feature(WHTMainActivity main, String title, Class<F> type) {
        View tab = withText(main.getWindow().getDecorView(), title);
        while (!tab.hasOnClickListeners()) {
            tab = (View) tab.getParent();
        }
        tab.performClick();
        final Fragment[] found = new Fragment[1];
        waitFor(() -> (found[0] = fragment(main.getSupportFragmentManager(), type)) != null
                && found[0].getView() != null && found[0].getView().isShown());
        return type.cast(found[0]);
    }

    private static Fragment fragment(FragmentManager manager, Class<?> type) {
        for (Fragment fragment : manager.getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment;
            }
            Fragment child = fragment.isAdded() ? fragment(fragment.getChildFragmentManager(), type) : null;
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    private static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A photo as the camera or gallery app gives it: a JPEG of one colour. */
    static byte[] jpeg(int color) {
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** A PNG of one colour, as the station's logo and branding images are served. */
    static byte[] png(int color, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** A photo of the colour in a file, whose URI the store keeps under the key. */
    static void storedPhoto(int color, String key) throws IOException {
        File photo = File.createTempFile("photo", ".jpg");
        Files.write(photo.toPath(), jpeg(color));
        PrefsStore.putString(Uri.fromFile(photo).toString(), key);
        PrefsStore.save();
    }

    /** The gallery app answers request 7000 with a photo of the colour. */
    static void galleryGives(Activity screen, int color) throws IOException {
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(7000, request.requestCode);
        File file = File.createTempFile("gallery", ".jpg");
        Files.write(file.toPath(), jpeg(color));
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The picture shared through the share chooser the app started last. */
    static Bitmap shared(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri uri = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        try {
            byte[] png = Files.readAllBytes(new File(uri.getPath()).toPath());
            return BitmapFactory.decodeByteArray(png, 0, png.length);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
