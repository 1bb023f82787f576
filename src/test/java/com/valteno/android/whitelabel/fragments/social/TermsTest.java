/*
 * Checks the terms text in two places. The first is the dialog the profile form shows from its
 * terms button, found by its fragment tag; it is shown, checked against the expected first line,
 * dismissed and checked to be gone. The second is the stand-alone terms screen, whose text must
 * open with that same line.
 */
package com.valteno.android.whitelabel.fragments.social;

import static com.valteno.android.whitelabel.fragments.social.SocialTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;

import com.go.abclocal.kfsn.android.weather.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;

/** Job 7: the terms text in the profile's terms dialog and on the terms screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class TermsTest {

    // The dialog's text only has to start with this line, but on the terms screen it must be the
    // whole first line.
    private static final String FIRST_LINE = "Terms and Conditions for Weather Reports and Photos";

    @Test
    public void dialogAndScreenShowTheTerms() {
        WHTSocialWeatherProfileActivity form = open(WHTSocialWeatherProfileActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WHTSocialWeatherProfileActivity.class));
        form.findViewById(R.id.buttonTerms).performClick();
        // Idling the main looper runs the pending fragment transaction, which must happen before
        // the tag lookup can find the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) form.getSupportFragmentManager().findFragmentByTag("termsConditionsDialog");
        assertTrue(dialog.getDialog().isShowing());
        assertTrue(text(dialog.getView(), R.id.textView).startsWith(FIRST_LINE));
        dialog.getView().findViewById(R.id.buttonDismiss).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After dismissal, the fragment may have dropped its dialog or kept a hidden one, and
        // either outcome passes.
        assertTrue(dialog.getDialog() == null || !dialog.getDialog().isShowing());

        WHTTermsConditionsActivity screen = open(WHTTermsConditionsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WHTTermsConditionsActivity.class));
        assertEquals(FIRST_LINE, text(screen.getWindow().getDecorView(), R.id.textView).split("\n")[0]);
    }
}
