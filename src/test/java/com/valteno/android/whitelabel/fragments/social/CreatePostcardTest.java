/*
 * Exercises the postcard screen in the main activity: a card drawn from the location's conditions,
 * a gallery photo put on it, a caption picked from a list, the edit mode, and a share. Tests build
 * on one another's steps: wait for the card to become a bitmap, pick a photo with galleryGives,
 * then read the card's middle pixel. Further tests check that the card's photo stays off the
 * report screen, that an answer with no photo keeps the stored one, that a logo arriving after the
 * screen is removed throws nothing, and that a config without postcard params still draws. One
 * test renders style B on its own, without an activity.
 */
package com.valteno.android.whitelabel.fragments.social;

import static com.valteno.android.whitelabel.fragments.social.SocialTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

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

import com.squareup.picasso.Picasso;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import feedserver.FeedServer;
import unnamed.ActivityLauncher;
import unnamed.FeatureParams;
import unnamed.PostcardData;
import unnamed.PostcardLayoutB;
import unnamed.PrefsStore;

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
        // The card counts as drawn once its drawable is a bitmap.
        waitFor(() -> card.getDrawable() instanceof BitmapDrawable);

        view(main, R.id.photoFromGallery).performClick();
        // Picking a gallery photo brings up the caption list and hides the card's buttons while it
        // is shown.
        galleryGives(main, Color.GREEN);
        ListView captions = view(main, R.id.captionList);
        assertEquals(View.GONE, main.findViewById(R.id.postcardButtonsLayout).getVisibility());
        assertEquals(Color.GREEN, middle(card));
        // Picks the row at position 3, with id 3, as a tap on the list would; the list is then
        // hidden.
        captions.performItemClick(captions.getAdapter().getView(3, null, captions), 3, 3);
        assertEquals(View.INVISIBLE, captions.getVisibility());

        // Edit brings the buttons back and shows the caption on the card.
        view(main, R.id.editPostcardButton).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.postcardButtonsLayout).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.photoCaption).getVisibility());

        main.findViewById(R.id.buttonShare).performClick();
        // The share goes through a chooser whose wrapped intent, in EXTRA_INTENT, carries the
        // subject: the greeting, one space, then the location's name.
        Intent chooser = started();
        assertEquals(string(R.string.postcardGreeting) + " " + here.getName(),
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_SUBJECT));
        Bitmap shared = shared(chooser);
        // The shared image is 640 by 640, whatever the card's size on screen.
        assertEquals(640, shared.getWidth());
        assertEquals(640, shared.getHeight());
    }

    /**
     * The report's photo tab, left open on another tab, took the card's photo as the report's. Also:
     * a gallery answer without a photo crashed.
     */
    @Test
    public void theCardsPhotoStaysOffTheReportAndAnEmptyAnswerKeepsIt() throws Exception {
        feeds(true, true);
        locate();
        WHTMainActivity main = main();
        feature(main, "Report Weather", WHTSocialWeatherFragment.class);
        // A pick opens the report's other tabs, so its photo tab exists while the postcard is
        // shown.
        pickCondition(main, 0);
        ImageView reportPhoto = view(main, R.id.photoPreview);
        feature(main, "Postcard", WHTCreatePostcardFragment.class);
        ImageView card = view(main, R.id.postcardBackground);
        view(main, R.id.photoFromGallery).performClick();
        galleryGives(main, Color.GREEN);

        // The gallery answer meant for the card must leave the report's photo empty.
        assertNull(reportPhoto.getDrawable());

        String photo = PrefsStore.getString("postcardPhotoUri");
        // A chosen-image message with no photo must leave the stored photo and the card's green
        // untouched.
        ActivityLauncher.sendMessage("msgImageChosen", null);
        idle(100);
        assertEquals(photo, PrefsStore.getString("postcardPhotoUri"));
        assertEquals(Color.GREEN, middle(card));
    }

    /** Also: a logo that arrived after the screen's view was gone crashed on the missing view. */
    @Test
    public void aLogoArrivingAfterTheViewIsGoneDrawsNothing() throws Exception {
        FeedServer server = feeds(true, true);
        // A 100 by 100 red logo is served for the card to fetch.
        server.put("/postcard/logo.png", png(Color.RED, 100, 100));
        locate();
        // A stored photo lets the card draw at once without a gallery pick.
        storedPhoto(Color.GREEN, "postcardPhotoUri");
        WHTMainActivity main = main();
        String logo = "http://localhost:8917/postcard/logo.png";
        // Dropped from Picasso's cache so the logo is fetched again and arrives late, not from
        // memory.
        Picasso.with(main).invalidate(logo);
        Map<String, Object> params = new HashMap<>();
        // The captions are given as a mutable ArrayList.
        params.put("captions", new ArrayList<>(Collections.singletonList("Sunny skies!")));
        params.put("stationLogoURL", logo);
        WHTCreatePostcardFragment postcard = postcard(main, new FeatureParams(Collections.singletonMap("postcard", params)));
        idle(50);
        // commitNow removes the screen synchronously, before the logo has been delivered.
        main.getSupportFragmentManager().beginTransaction().remove(postcard).commitNow();
        // Picasso delivers in batches after a delay on its own thread, which the clock has to reach
        for (int i = 0; i < 20; i++) {
            // Twenty rounds give 5 seconds of clock and 1 second of real time; the test passes as
            // long as nothing throws meanwhile.
            idle(250);
            Thread.sleep(50);
        }
    }

    /** A postcard feature whose config has no postcard params (no captions, logo or branding). */
    @Test
    public void aConfigWithoutPostcardParamsStillShowsTheCard() {
        feeds(true, true);
        locate();
        WHTMainActivity main = main();
        // The config holds only a title, so the postcard screen gets no postcard params.
        postcard(main, new FeatureParams(Collections.singletonMap("title", "Postcard")));
        ImageView card = view(main, R.id.postcardBackground);
        // Passes once the card is drawn as a bitmap.
        waitFor(() -> card.getDrawable() instanceof BitmapDrawable);
    }

    /** Style B drew its frame once more over the footer on a given bitmap, unlike over a photo. */
    @Test
    public void styleBKeepsTheBannerOverItsFrame() {
        PostcardData data = new PostcardData();
        data.setTemperature(72);
        Bitmap banner = Bitmap.createBitmap(300, 40, Bitmap.Config.ARGB_8888);
        banner.eraseColor(Color.BLUE);
        // Renders style B on a blank 300 by 300 bitmap with a 300 by 40 blue banner.
        Bitmap card = new PostcardLayoutB(RuntimeEnvironment.getApplication(), data)
                .renderWithBackground(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888), 300, 300, null, banner);
        // The point (150, 295) is the card's horizontal middle, five rows above its bottom edge;
        // it must show the banner's blue, not the frame.
        assertEquals(Color.BLUE, card.getPixel(150, 295));
    }

    /** The postcard screen on that config, added to the main screen. */
    private static WHTCreatePostcardFragment postcard(WHTMainActivity main, FeatureParams config) {
        WHTCreatePostcardFragment postcard = new WHTCreatePostcardFragment();
        // The config is applied before the fragment is added, so it is in place when the view is
        // built.
        postcard.applyMediaConfig(config);
        // commitNow adds it synchronously, so its view exists when this returns.
        main.getSupportFragmentManager().beginTransaction().add(R.id.tabContentLayout, postcard).commitNow();
        return postcard;
    }

    private static int middle(ImageView view) {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        // Each channel is rounded to 0 or 255 at 128, so a scaled or compressed color still
        // matches a pure one; a pixel of (10, 240, 12) becomes (0, 255, 0), which equals
        // Color.GREEN since Color.rgb sets full alpha.
        return Color.rgb(Color.red(pixel) > 128 ? 255 : 0, Color.green(pixel) > 128 ? 255 : 0, Color.blue(pixel) > 128 ? 255 : 0);
    }
}
