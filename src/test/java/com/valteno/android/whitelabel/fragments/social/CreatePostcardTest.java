package com.valteno.android.whitelabel.fragments.social;

import static com.valteno.android.whitelabel.fragments.social.SocialTests.*;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.go.abclocal.kfsn.android.weather.R;
import com.valteno.android.common.location.WDTLocation;
import com.valteno.android.whitelabel.WHTMainActivity;
import com.valteno.android.whitelabel.fragments.createPostcard.WHTCreatePostcardFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Job 9: the Postcard feature: the card from the location's conditions, a gallery photo, a caption, edit, share. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class CreatePostcardTest {

    @Test
    public void photoAndCaptionMakeTheCardWhichIsSharedAt640() throws Exception {
        feeds(true, true);
        WDTLocation here = locate();
        WHTMainActivity main = main();
        feature(main, "Postcard", WHTCreatePostcardFragment.class);
        ImageView card = view(main, R.id.postcardBackground);
        waitFor(() -> card.getDrawable() instanceof BitmapDrawable);

        view(main, R.id.photoFromGallery).performClick();
        galleryGives(main, Color.GREEN);
        ListView captions = view(main, R.id.captionList);
        assertEquals(View.GONE, main.findViewById(R.id.postcardButtonsLayout).getVisibility());
        assertEquals(Color.GREEN, middle(card));
        captions.performItemClick(captions.getAdapter().getView(3, null, captions), 3, 3);
        assertEquals(View.INVISIBLE, captions.getVisibility());

        view(main, R.id.editPostcardButton).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.postcardButtonsLayout).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.photoCaption).getVisibility());

        main.findViewById(R.id.buttonShare).performClick();
        Intent chooser = started();
        assertEquals(string(R.string.postcardGreeting) + " " + here.getName(),
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_SUBJECT));
        Bitmap shared = shared(chooser);
        assertEquals(640, shared.getWidth());
        assertEquals(640, shared.getHeight());
    }

    private static int middle(ImageView view) {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        return Color.rgb(Color.red(pixel) > 128 ? 255 : 0, Color.green(pixel) > 128 ? 255 : 0, Color.blue(pixel) > 128 ? 255 : 0);
    }
}
