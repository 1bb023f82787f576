package com.valteno.android.whitelabel.fragments.social;

import static com.valteno.android.whitelabel.fragments.social.SocialTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;

/** Job 3: the photo tab of the Report Weather feature: gallery, camera, preview and captions. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class PhotoTabTest {

    @Test
    public void galleryThenCameraPhotoShowsWithTheCaptionsAndACaptionIsChosen() throws Exception {
        feeds(true, true);
        locate();
        WHTMainActivity main = main();
        WHTSocialWeatherFragment report = feature(main, "Report Weather", WHTSocialWeatherFragment.class);
        pickCondition(main, 0);

        view(main, R.id.chooseFromLibraryButton).performClick();
        galleryGives(main, Color.GREEN);
        ImageView preview = view(main, R.id.photoPreview);
        waitFor(() -> preview.getDrawable() != null);
        assertEquals(Color.GREEN, centre(preview));
        ListView captions = view(main, R.id.captionList);
        assertEquals(string(R.string.postcardNoCaption), captions.getAdapter().getItem(0));

        view(main, R.id.takePhotoButton).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(7001, camera.requestCode);
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(output, () -> new ByteArrayInputStream(jpeg(Color.BLUE)));
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
        waitFor(() -> centre(preview) == Color.BLUE);

        android.widget.TextView caption = (android.widget.TextView) main.findViewById(R.id.caption);
        View change = main.findViewById(R.id.changeCaptionButton);
        View sunny = captions.getAdapter().getView(1, null, captions);
        captions.performItemClick(sunny, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Sunny skies!", caption.getText().toString());
        assertEquals(View.INVISIBLE, captions.getVisibility());
        assertEquals(View.VISIBLE, change.getVisibility());
        assertEquals("Sunny skies!", report.buildPostcard().getCaption());
        assertNotNull(view(main, R.id.temperatureValue));
    }

    private static int centre(ImageView view) {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        // JPEG colours come back close, not exact
        return Color.rgb(Color.red(pixel) > 128 ? 255 : 0, Color.green(pixel) > 128 ? 255 : 0, Color.blue(pixel) > 128 ? 255 : 0);
    }
}
