/*
 * Drives the Report Weather photo tab under a simulated Android runtime, both inside the main
 * screen and on the report screen opened on its own. Gallery answers come through galleryGives.
 * Camera answers work differently: a JPEG is registered with the content resolver at the camera's
 * output URI, then a result with no data is delivered. Each test sets up a feed with current
 * conditions and the device's location, then picks a condition before touching the photo buttons.
 * Colours are compared through centre. The PrefsStore key socialWeatherphotoUri is the state the
 * tests read after each photo is taken in.
 */
package com.valteno.android.whitelabel.fragments.social;

import static com.valteno.android.whitelabel.fragments.social.SocialTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.go.abclocal.kfsn.android.weather.R;
import com.valteno.android.whitelabel.WHTMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;

import unnamed.ActivityLauncher;
import unnamed.AppConfig;
import unnamed.PrefsStore;

/** Job 3: the photo tab of the Report Weather feature: gallery, camera, preview and captions. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class PhotoTabTest {

    // Covers the path from a gallery photo, to a camera photo that replaces it, to a chosen
    // caption that reaches the postcard the fragment builds.
    @Test
    public void galleryThenCameraPhotoShowsWithTheCaptionsAndACaptionIsChosen() throws Exception {
        feeds(true, true);
        locate();
        WHTMainActivity main = main();
        WHTSocialWeatherFragment report = feature(main, "Report Weather", WHTSocialWeatherFragment.class);
        pickCondition(main, 0);

        // The click leaves a pending request for a result. galleryGives takes that request, checks
        // that its code is 7000, and answers with a file URI of a green JPEG.
        view(main, R.id.chooseFromLibraryButton).performClick();
        galleryGives(main, Color.GREEN);
        ImageView preview = view(main, R.id.photoPreview);
        // The photo may be decoded after the looper has idled, so the test polls until the preview
        // has a drawable.
        waitFor(() -> preview.getDrawable() != null);
        assertEquals(Color.GREEN, centre(preview));
        ListView captions = view(main, R.id.captionList);
        // Position 0 of the caption list is the no-caption entry, so the real captions start at
        // position 1.
        assertEquals(string(R.string.postcardNoCaption), captions.getAdapter().getItem(0));

        view(main, R.id.takePhotoButton).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera is started under code 7001; the recreate test delivers its result by hand
        // under the same code.
        assertEquals(7001, camera.requestCode);
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera writes to the URI given in EXTRA_OUTPUT and returns no data, so the resolver
        // must serve the blue JPEG at that URI before the result is received.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(output, () -> new ByteArrayInputStream(jpeg(Color.BLUE)));
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // The test waits for blue, not for a drawable, because the green gallery photo still fills
        // the preview.
        waitFor(() -> centre(preview) == Color.BLUE);

        android.widget.TextView caption = (android.widget.TextView) main.findViewById(R.id.caption);
        View change = main.findViewById(R.id.changeCaptionButton);
        // The adapter builds the row for position 1 so that performItemClick has a view to pass to
        // the listener; the position and the id are both 1.
        View sunny = captions.getAdapter().getView(1, null, captions);
        captions.performItemClick(sunny, 1, 1);
        // Work posted by the click runs here, before the caption text and the visibilities are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Sunny skies!", caption.getText().toString());
        // After a choice the list is INVISIBLE, so it keeps its space, and the change-caption
        // button takes its place.
        assertEquals(View.INVISIBLE, captions.getVisibility());
        assertEquals(View.VISIBLE, change.getVisibility());
        assertEquals("Sunny skies!", report.buildPostcard().getCaption());
        // view() waits until the temperature value is shown, not just created, so this holds only
        // once that view is on screen.
        assertNotNull(view(main, R.id.temperatureValue));
    }

    /**
     * Also: each new view of the tab added a receiver that stayed, so a photo was taken in twice;
     * a gallery answer without a photo crashed.
     */
    @Test
    public void aTabShownAgainTakesAPhotoInOnceAndAnEmptyAnswerKeepsIt() throws Exception {
        feeds(true, true);
        locate();
        WHTMainActivity main = main();
        WHTSocialWeatherFragment report = feature(main, "Report Weather", WHTSocialWeatherFragment.class);
        pickCondition(main, 0);

        // A first photo before the tab is shown again counts the events of one taking-in
        int events = mediaChanged();
        view(main, R.id.chooseFromLibraryButton).performClick();
        galleryGives(main, Color.BLUE);
        // The baseline is taken before the first pick, so once is the number of media_changed
        // events that one taking-in logs.
        int once = mediaChanged() - events;
        // Switching to temperature and back shows the photo tab's view again; idle(100) after each
        // switch lets it settle.
        report.switchTab("temperature");
        idle(100);
        report.switchTab("photo");
        idle(100);
        events = mediaChanged();
        view(main, R.id.chooseFromLibraryButton).performClick();
        galleryGives(main, Color.GREEN);
        // If any earlier view of the tab still took the photo in, the events of this pick would
        // exceed once.
        assertTrue(mediaChanged() - events <= once);

        String photo = PrefsStore.getString("socialWeatherphotoUri");
        // The image-chosen message is sent with no payload, as a gallery answer without a photo;
        // the stored URI and the green preview must stay as they were.
        ActivityLauncher.sendMessage("msgImageChosen", null);
        idle(100);
        assertEquals(photo, PrefsStore.getString("socialWeatherphotoUri"));
        assertEquals(Color.GREEN, centre(view(main, R.id.photoPreview)));
        main.finish();
    }

    /** Also: the camera's photo was lost with the tab recreated while the camera was open, and crashed. */
    @Test
    public void aCameraPhotoReachesATabRecreatedWhileTheCameraWasOpen() {
        feeds(true, true);
        locate();
        // The report screen is started directly, with the SocialWeather feature's params as a JSON
        // string in the mediaConfig extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WHTSocialWeatherActivity.class).putExtra("mediaConfig",
                AppConfig.getInstance().getFeatureParams().getParams("SocialWeather").getData().toString());
        // setup() runs the activity through resume, and visible() attaches its window so that
        // isShown holds for view().
        ActivityController<WHTSocialWeatherActivity> screen = Robolectric.buildActivity(WHTSocialWeatherActivity.class, intent).setup().visible();
        pickCondition(screen.get(), 0);
        view(screen.get(), R.id.takePhotoButton).performClick();
        Uri output = shadowOf(screen.get()).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(output, () -> new ByteArrayInputStream(jpeg(Color.BLUE)));

        // The activity is destroyed and rebuilt while the camera request is still open, so the new
        // instance never made that request.
        screen.recreate();
        // The result goes to the new instance under 7001 with no data; the photo can only come
        // from the output URI.
        shadowOf(screen.get()).callOnActivityResult(7001, Activity.RESULT_OK, null);
        idle(100);
        // The stored URI must equal the output URI that the old instance handed to the camera.
        assertEquals(output.toString(), PrefsStore.getString("socialWeatherphotoUri"));
        ImageView preview = view(screen.get(), R.id.photoPreview);
        waitFor(() -> preview.getDrawable() != null && centre(preview) == Color.BLUE);
        screen.get().finish();
    }

    // ShadowLog keeps every EventTracker entry of the test, so callers compare two counts rather
    // than reading one.
    private static int mediaChanged() {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EventTracker")) {
            count += item.msg.startsWith("media_changed") ? 1 : 0;
        }
        return count;
    }

    // The cast needs a BitmapDrawable, so callers wait for a drawable first. Each channel snaps to
    // 0 or 255; for example, a middle pixel of (10, 250, 5) becomes (0, 255, 0), which is
    // Color.GREEN.
    private static int centre(ImageView view) {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        // JPEG colours come back close, not exact
        return Color.rgb(Color.red(pixel) > 128 ? 255 : 0, Color.green(pixel) > 128 ? 255 : 0, Color.blue(pixel) > 128 ? 255 : 0);
    }
}
