/*
 * Tests the profile form opened from the report screen's menu. Done stores the email and name,
 * which the form's static getters then return. When the form is opened again with a stored
 * profile, its menu offers submit, which returns the typed values as an OK result and stores them.
 * The second test opens the form with no intent and checks that it fills from the stored profile
 * and that Up leaves that profile unchanged.
 */
package com.valteno.android.whitelabel.fragments.social;

import static com.valteno.android.whitelabel.fragments.social.SocialTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.go.abclocal.kfsn.android.weather.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;

/** Job 6: the profile from the report's menu: email and name, saved; then submit returns them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class ProfileTest {

    /** Also: the name was never saved, so the form never offered submit. */
    @Test
    public void doneSavesEmailAndNameAndTheNextFormSubmitsThem() {
        // No current conditions are needed here, because the profile is reached through the report
        // screen's menu.
        feeds(false, true);
        locate();
        WHTSocialWeatherActivity report = tapReport(main());
        shadowOf(report).clickMenuItem(R.id.actionProfile);
        // started() gives the intent launched by the menu click; it is kept so the form can be
        // opened twice from it.
        Intent intent = started();
        WHTSocialWeatherProfileActivity form = open(WHTSocialWeatherProfileActivity.class, intent);
        ((TextView) form.findViewById(R.id.emailAddressField)).setText("ann@example.com");
        ((TextView) form.findViewById(R.id.nameField)).setText("Ann");
        // Done must both finish the form and store both fields before the getters are read.
        shadowOf(form).clickMenuItem(R.id.actionDone);
        assertTrue(form.isFinishing());
        assertEquals("ann@example.com", WHTSocialWeatherProfileActivity.getStoredEmail());
        assertEquals("Ann", WHTSocialWeatherProfileActivity.getStoredName());

        form = open(WHTSocialWeatherProfileActivity.class, intent);
        RoboMenu menu = new RoboMenu(form);
        // onCreateOptionsMenu is called on a RoboMenu to see which items the form offers; once a
        // profile is stored, submit is among them.
        form.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.actionSubmit));
        ((TextView) form.findViewById(R.id.emailAddressField)).setText("bob@example.com");
        ((TextView) form.findViewById(R.id.nameField)).setText("Bob");
        shadowOf(form).clickMenuItem(R.id.actionSubmit);
        // The result carries the values typed now, not the stored ones, under the extras
        // emailAddress and name. Submit also stores the new email.
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        assertEquals("bob@example.com", shadowOf(form).getResultIntent().getStringExtra("emailAddress"));
        assertEquals("Bob", shadowOf(form).getResultIntent().getStringExtra("name"));
        assertEquals("bob@example.com", WHTSocialWeatherProfileActivity.getStoredEmail());
    }

    /** Also: the form showed empty fields, and Up saved them over the stored profile. */
    @Test
    public void theFormShowsTheStoredProfileAndUpKeepsIt() {
        // A null intent is enough for the form to show, save and load the profile.
        WHTSocialWeatherProfileActivity form = open(WHTSocialWeatherProfileActivity.class, null);
        ((TextView) form.findViewById(R.id.emailAddressField)).setText("ann@example.com");
        ((TextView) form.findViewById(R.id.nameField)).setText("Ann");
        shadowOf(form).clickMenuItem(R.id.actionDone);

        form = open(WHTSocialWeatherProfileActivity.class, null);
        // The fields are read from the decor view and must already hold the stored profile when
        // the form is created.
        assertEquals("ann@example.com", text(form.getWindow().getDecorView(), R.id.emailAddressField));
        assertEquals("Ann", text(form.getWindow().getDecorView(), R.id.nameField));
        // android.R.id.home is Up, which must not write the fields over what is stored.
        shadowOf(form).clickMenuItem(android.R.id.home);
        assertEquals("ann@example.com", WHTSocialWeatherProfileActivity.getStoredEmail());
        assertEquals("Ann", WHTSocialWeatherProfileActivity.getStoredName());
    }
}
