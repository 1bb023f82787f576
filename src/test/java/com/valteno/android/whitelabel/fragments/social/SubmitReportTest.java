/*
 * Drives the social weather report screen from end to end under Robolectric, using the shared
 * SocialTests helpers to seed the feed server and the location, fill in a report, tap submit and
 * read back what the server received. The first test takes the path through the profile form when
 * no email is stored. It then checks the uploaded JSON, the success toast, the preview screen and
 * the locked submit button. The second test opens a report whose media config has no report feed
 * and checks that nothing is sent.
 */
package com.valteno.android.whitelabel.fragments.social;

import static com.valteno.android.whitelabel.fragments.social.SocialTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.go.abclocal.kfsn.android.weather.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import feedserver.FeedServer;
import unnamed.AppSettings;
import unnamed.PrefsStore;

/** Job 5: submit opens the profile without an email, else uploads the report to the feed server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class SubmitReportTest {

    @Test
    public void withoutEmailTheProfileFirstThenTheReportIsUploadedAndSubmitWaitsFiveMinutes() throws Exception {
        FeedServer server = feeds(true, true);
        locate();
        // The report starts from 72; both the upload's title and its postcard must carry this
        // value.
        AppSettings.setCurrentTemperature(72);
        WHTSocialWeatherActivity report = tapReport(main());
        pickCondition(report, 0);
        view(report, R.id.skipButton).performClick();
        TextView submit = view(report, R.id.buttonSubmit);
        // The button is on before any email is stored, so the missing email is dealt with by the
        // tap, not by disabling the button.
        assertTrue(submit.isEnabled());

        // With no email stored, this first tap starts the profile screen instead of uploading.
        submit.performClick();
        Intent profile = started();
        assertEquals(WHTSocialWeatherProfileActivity.class.getName(), profile.getComponent().getClassName());
        WHTSocialWeatherProfileActivity form = open(WHTSocialWeatherProfileActivity.class, profile);
        ((TextView) form.findViewById(R.id.emailAddressField)).setText("ann@example.com");
        ((TextView) form.findViewById(R.id.nameField)).setText("Ann");
        // Done on the profile form makes the typed email the one the upload carries, and the same
        // submit button is then tapped a second time.
        shadowOf(form).clickMenuItem(R.id.actionDone);

        submit.performClick();
        // The upload is not finished when performClick returns, so the test waits until exactly
        // one body has reached the reports path.
        waitFor(() -> server.received("/socialweather/reports").size() == 1);
        List<byte[]> uploads = server.received("/socialweather/reports");
        JSONObject upload = new JSONObject(new String(uploads.get(0), StandardCharsets.UTF_8));
        JSONObject postcard = upload.getJSONObject("postcard");
        assertEquals("ann@example.com", upload.getString("email"));
        // The title joins condition, temperature and place: with condition 0 arriving as Clear and
        // 72 stored above, it is "Clear, 72° in " followed by the postcard's location name.
        assertEquals("Clear, 72° in " + postcard.getString("locationName"), upload.getString("title"));
        assertEquals(72, postcard.getInt("temperature"));
        assertEquals("Clear", postcard.getString("conditionsSummary"));
        assertEquals("image/jpeg", upload.getString("contentType"));
        // The image travels Base64 encoded inside the JSON, and its first two decoded bytes must
        // be the JPEG start-of-image marker, which matches the declared content type.
        byte[] image = Base64.getDecoder().decode(upload.getString("image"));
        assertTrue(image[0] == (byte) 0xFF && image[1] == (byte) 0xD8);

        // After the success toast, the preview screen is started with the postcard as a JSON
        // string extra.
        waitFor(() -> ShadowToast.showedToast(string(R.string.cjUploadSuccess)));
        Intent preview = started();
        assertEquals(WHTPostcardPreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals("Clear", new JSONObject(preview.getStringExtra("postcard")).getString("conditionsSummary"));
        // A sent report turns the button off and replaces its text with the disabled message.
        assertFalse(submit.isEnabled());
        assertEquals(string(R.string.cjSubmissionDisabled), submit.getText().toString());

        // Read as milliseconds, 299000 is one second short of the five minutes in the test's name,
        // so the button must still be off just before the wait ends.
        idle(299000);
        assertFalse(submit.isEnabled());
    }

    /** A report opened with no report feed in its config: submit crashed on the missing uploader. */
    @Test
    public void withoutAReportFeedSubmitSendsNothing() {
        FeedServer server = feeds(true, true);
        locate();
        AppSettings.setCurrentTemperature(72);
        // An email is stored and saved first, so the tap goes straight to submitting instead of to
        // the profile form.
        PrefsStore.putString("ann@example.com", "emailAddress");
        PrefsStore.save();
        // The intent is built by hand, and its media config holds only postcard captions with no
        // report feed entry.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WHTSocialWeatherActivity.class)
                .putExtra("mediaConfig", "{\"postcard\":{\"captions\":[\"Sunny skies!\"]}}");
        WHTSocialWeatherActivity report = open(WHTSocialWeatherActivity.class, intent);
        pickCondition(report, 0);
        view(report, R.id.skipButton).performClick();
        TextView submit = view(report, R.id.buttonSubmit);
        submit.performClick();
        // After a second of idling, nothing may have reached the reports path, and the button
        // keeps its normal submit text rather than the disabled one.
        idle(1000);
        assertTrue(server.received("/socialweather/reports").isEmpty());
        assertEquals(string(R.string.cjSubmitReport), submit.getText().toString());
    }
}
