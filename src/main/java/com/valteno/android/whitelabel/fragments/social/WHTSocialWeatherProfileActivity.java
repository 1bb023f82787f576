/*
 * Lets the user edit an email address and a name kept in PrefsStore, and returns them to the
 * calling activity. onCreate fills both fields from the store and records whether both were
 * present. That flag then picks the action bar menu, so it must be set before the menu is built.
 * Submit validates the fields and returns a result, while Done and Up only save. A button opens
 * the terms dialog, and the lifecycle tracker is told of each start and stop.
 */
package com.valteno.android.whitelabel.fragments.social;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.go.abclocal.kfsn.android.weather.R;
import com.valteno.android.common.application.ActivityLifecycleTracker;

import unnamed.PrefsStore;
import unnamed.StringUtil;

public class WHTSocialWeatherProfileActivity extends AppCompatActivity {

    private TextView emailView;
    private TextView nameView;
    private ActivityLifecycleTracker tracker;
    /**
     * Computed once in initViews from the stored values, not from later edits, so the menu chosen
     * at creation does not change while the user types.
     */
    private boolean hasRequiredFields;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        tracker = new ActivityLifecycleTracker();

        initViews();
    }

    private void initViews() {
        // Views
        emailView = (TextView) findViewById(R.id.emailAddressField);
        nameView = (TextView) findViewById(R.id.nameField);

        // Required fields available
        final String email = getStoredEmail();
        final String name = getStoredName();
        emailView.setText(email);
        nameView.setText(name);
        hasRequiredFields = StringUtil.hasText(email) && StringUtil.hasText(name);

        // Terms dialog view on button press
        findViewById(R.id.buttonTerms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final FragmentManager fragmentManager = getSupportFragmentManager();
                final TermsConditionsDialog dialog = TermsConditionsDialog.newInstance();
                // The tag names the dialog fragment inside the support fragment manager.
                dialog.show(fragmentManager, "termsConditionsDialog");
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Show submit button if user has required fields already filled, else done button
        final int id = hasRequiredFields ? R.menu.actionbar_profile_submit :
                R.menu.actionbar_profile_done;

        if (!hasRequiredFields) {
            final ActionBar bar = getSupportActionBar();
            // Only the Done path gets an Up arrow. getSupportActionBar() is used without a null
            // check, so the activity's theme must supply an action bar.
            bar.setDisplayHomeAsUpEnabled(true);
        }

        final MenuInflater inf = getMenuInflater();
        inf.inflate(id, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rv;

        switch (item.getItemId()) {
            case R.id.actionSubmit:
                // submitProfile sets the result and finishes the activity itself.
                submitProfile();
                rv = true;
                break;
            case R.id.actionDone:
            // Done and Up only save the profile and finish without setResult, so the caller gets the
            // default cancelled result.
            case android.R.id.home: // Back
                // NOTE: Not actually submitting the form, but saving data

                // Save and back out of activity
                saveProfile();

                finish();
                rv = true;
                break;
            default:
                rv = super.onOptionsItemSelected(item);
                break;
        }

        return rv;
    }

    @Override
    protected void onStart() {
        super.onStart();
        tracker.activityStarted(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        tracker.activityStopped(this);
    }

    private void submitProfile() {

        // Validate inputs
        boolean isEmailValid = isEmailValid();
        boolean isNameValid = isNameValid();

        // Result returned to the requesting activity
        final Intent resultIntent = new Intent();
        // The Bundle exists only when the email is non-empty, so an empty email returns an intent
        // with no extras.
        final Bundle resultData = isEmailValid ? new Bundle() : null;

        // Attach information to intent
        if (resultData != null) {
            // Always true here, because resultData is non-null only when the email check passed;
            // saving on submit is therefore tied to a non-empty email.
            if (isEmailValid) {
                saveProfile();
                resultData.putString("emailAddress", getEmailText());
            }

            // A blank name is left out of the extras rather than sent empty, although saveProfile
            // still stores it as typed.
            if (isNameValid) {
                resultData.putString("name", getNameText());
            }

            resultIntent.putExtras(resultData);
        }

        final int resultCode = isEmailValid ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        setResult(resultCode, resultIntent);

        finish();
    }

    private String getEmailText() {
        return emailView.getText().toString();
    }

    private String getNameText() {
        return nameView.getText().toString();
    }

    private boolean isEmailValid() {
        // The only check is StringUtil.hasText; the email's format is not checked here.
        return StringUtil.hasText(getEmailText());
    }

    private boolean isNameValid() {
        return StringUtil.hasText(getNameText());
    }

    private void saveProfile() {
        // putString takes the value first and the key second. The keys match those read by
        // getStoredEmail and getStoredName, and save() is called after both puts.
        PrefsStore.putString(getEmailText(), "emailAddress");
        PrefsStore.putString(getNameText(), "name");
        PrefsStore.save();
    }

    /**
     * Returns what PrefsStore holds under "emailAddress"; saveProfile writes it, with "name".
     */
    public static String getStoredEmail() {
        return PrefsStore.getString("emailAddress");
    }

    /**
     * Reads the "name" key that saveProfile writes, with the same key as in the result extras.
     */
    public static String getStoredName() {
        return PrefsStore.getString("name");
    }
}
