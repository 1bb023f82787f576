package com.valteno.android.whitelabel.fragments.social;

import static com.valteno.android.whitelabel.fragments.social.SocialTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;

import com.go.abclocal.kfsn.android.weather.R;
import com.valteno.android.whitelabel.WHTMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import feedserver.FeedServer;
import unnamed.PrefsStore;

/** Job 8: after an upload the preview draws the postcard with logo and branding, and shares it at 640x640. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class PostcardPreviewTest {

    /** Also: the photo was given up at the first drawing, so images that came later were never drawn. */
    @Test
    public void previewDrawsPhotoLogoAndBrandingAndSharesA640Square() throws Exception {
        FeedServer server = feeds(true, true);
        server.put("/postcard/logo.png", png(Color.RED, 100, 100));
        server.put("/postcard/branding.png", png(Color.BLUE, 400, 40));
        locate();
        PrefsStore.putString("ann@example.com", "emailAddress");
        WHTMainActivity main = main();
        feature(main, "Report Weather", WHTSocialWeatherFragment.class);
        pickCondition(main, 0);
        view(main, R.id.chooseFromLibraryButton).performClick();
        galleryGives(main, Color.GREEN);
        ListView captions = view(main, R.id.captionList);
        captions.performItemClick(captions.getAdapter().getView(3, null, captions), 3, 3);
        view(main, R.id.buttonSubmit).performClick();
        waitFor(() -> server.received("/socialweather/reports").size() == 1);
        final Intent[] preview = new Intent[1];
        // Only the preview's own start counts: a screen that an earlier test left may start another.
        waitFor(() -> (preview[0] = started()) != null
                && String.valueOf(preview[0].getComponent()).contains(WHTPostcardPreviewActivity.class.getName()));

        WHTPostcardPreviewActivity screen = open(WHTPostcardPreviewActivity.class, preview[0]);
        ImageView postcard = view(screen, R.id.postcard);
        // Picasso delivers in batches after a delay on its own thread, which the clock has to reach
        for (int i = 0; i < 100 && !(postcard.getDrawable() instanceof BitmapDrawable
                && drawn(postcard, 0.95) == Color.BLUE && drawn(postcard, 0.75) == Color.RED); i++) {
            idle(250);
            Thread.sleep(50);
        }
        assertEquals(Color.BLUE, drawn(postcard, 0.95));
        assertEquals(Color.RED, drawn(postcard, 0.75));
        assertEquals(Color.GREEN, drawn(postcard, 0.5));

        view(screen, R.id.buttonSubmit).performClick();
        Bitmap shared = shared(started());
        assertEquals(640, shared.getWidth());
        assertEquals(640, shared.getHeight());

        // The next card of the session: Picasso hands the preview the logo it holds while the screen is created.
        storedPhoto(Color.GREEN, "socialWeatherphotoUri");
        ImageView again = view(open(WHTPostcardPreviewActivity.class, preview[0]), R.id.postcard);
        assertEquals(Color.RED, drawn(again, 0.75));
    }

    /** The preview turned (recreated) after its first drawing: the photo was given up then, so the card went blank. */
    @Test
    public void aTurnedPreviewKeepsThePhoto() throws Exception {
        storedPhoto(Color.GREEN, "socialWeatherphotoUri");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WHTPostcardPreviewActivity.class)
                .putExtra("postcard", "{\"temperature\":72,\"conditionsSummary\":\"Clear\"}");
        ActivityController<WHTPostcardPreviewActivity> screen =
                Robolectric.buildActivity(WHTPostcardPreviewActivity.class, intent).setup().visible();
        idle(500);
        assertTrue(((ImageView) screen.get().findViewById(R.id.postcard)).getDrawable() instanceof BitmapDrawable);

        screen.recreate();
        idle(500);
        ImageView postcard = view(screen.get(), R.id.postcard);
        assertTrue(postcard.getDrawable() instanceof BitmapDrawable);
        assertEquals(Color.GREEN, drawn(postcard, 0.5));
    }

    /** The colour at a height (fraction) of the card: photo in the middle, logo above the banner at the left. */
    private static int drawn(ImageView view, double y) {
        Bitmap card = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int x = y > 0.9 ? card.getWidth() / 2 : y > 0.6 ? (int) (card.getWidth() * 0.15) : card.getWidth() / 2;
        int pixel = card.getPixel(x, y > 0.9 ? card.getHeight() - 25 : (int) (card.getHeight() * y));
        return Color.rgb(Color.red(pixel) > 128 ? 255 : 0, Color.green(pixel) > 128 ? 255 : 0, Color.blue(pixel) > 128 ? 255 : 0);
    }
}
