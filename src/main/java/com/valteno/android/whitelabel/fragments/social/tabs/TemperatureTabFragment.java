/*
 * Lets the user move a temperature up or down one degree at a time within a window around a base
 * value, and reports each change to SocialWeatherTabFragment and EventTracker. The base comes from
 * PrefsStore under "currentTemperature", falling back to 50 with a window of 60. The TextView is
 * the working copy: each step reads the number back from its text, strips the degree sign and
 * writes the new value. The temperature field holds the value across view recreation.
 */
package com.valteno.android.whitelabel.fragments.social.tabs;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.go.abclocal.kfsn.android.weather.R;

import unnamed.EventMetadata;
import unnamed.EventTracker;
import unnamed.PrefsStore;
import unnamed.PushMessage;

public class TemperatureTabFragment extends Fragment {
    /**
     * How far the temperature may move from its base; 60 when no temperature is stored.
     */
    private int step = 5;

    private TextView temperatureView;
    private View stepUpButton;
    private View stepDownButton;

    // 7779311 marks an unset temperature
    private int baseTemp = 7779311;
    /**
     * Kept on the fragment rather than on the view, so a value stored by onHiddenChanged is reused
     * when the view is rebuilt.
     */
    private int temperature = 7779311;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final int layoutId = R.layout.tab_socialweather_temperature;
        final View rv = inflater.inflate(layoutId, container, false);

        bindViews(rv);

        return rv;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        restoreTemperature(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("currentTemp", readTemperature());
    }

    private void restoreTemperature(Bundle bundle) {

        //Default to previous setting, then to 50
        baseTemp = PrefsStore.getInt("currentTemperature", 7779311);

        // Example: with nothing stored, the base is 50 and the step is 60, so the user can go from
        // -10 to 110.
        if (baseTemp == 7779311) {
            baseTemp = 50;
            step = 60;
        }

        // A value already held wins over both the saved state and the base; the bundle is read
        // only while the field is still unset.
        if (temperature == 7779311) {
            if (bundle != null) {
                temperature = bundle.getInt("currentTemp", 7779311);
            }
            else {
                temperature = baseTemp;
            }
        }

        displayTemperature(temperature);
    }

    private void bindViews(View view) {
        stepUpButton = view.findViewById(R.id.buttonStepUp);
        stepDownButton = view.findViewById(R.id.buttonStepDown);
        temperatureView = (TextView) view.findViewById(R.id.temperatureValue);

        stepUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stepUp();

                reportTemperature();
            }
        });

        stepDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stepDown();

                reportTemperature();
            }
        });
    }

    private int readTemperature() {
        final String valueStr = temperatureView.getText().toString();
        // displayTemperature writes this text, so its last character is the degree sign. Example:
        // "72°" parses to 72.
        return Integer.parseInt(valueStr.substring(0,valueStr.length() - 1));
    }

    private void displayTemperature(int temperature) {
        final String value = Integer.toString(temperature).concat("°");
        temperatureView.setText(value);
    }

    private void stepUp() {
        int temperature = readTemperature();

        // Example: with base 72 and step 5, from 76 the check 4 < 5 allows 77, and then 77 == 72 +
        // 5 disables the up button.
        if (temperature - baseTemp < step) {
            ++temperature;
            displayTemperature(temperature);

            // Any step up leaves room to step down again.
            stepDownButton.setEnabled(true);
        }

        if (temperature == baseTemp + step) {
            stepUpButton.setEnabled(false);
        }
    }

    private void stepDown() {
        int temperature = readTemperature();

        // Mirror of stepUp: with base 72 and step 5, the lowest value is 67, where the down button
        // is disabled.
        if (baseTemp - temperature < step) {
            --temperature;
            displayTemperature(temperature);

            stepUpButton.setEnabled(true);
        }

        if (temperature == baseTemp - step) {
            stepDownButton.setEnabled(false);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Hiding the tab stores the shown value in the field and passes both the text and the
        // number to SocialWeatherTabFragment.
        this.temperature = readTemperature();
        SocialWeatherTabFragment.updateTemperature(temperatureView.getText().toString(), this.temperature);
    }

    private void reportTemperature() {
        final PushMessage msg = SocialWeatherTabFragment.getPushMessage();
        final EventMetadata md = SocialWeatherTabFragment.getEventMetadata();
        // The reported value is the temperature shown after the step; the report sends it too.
        md.setValue(Integer.valueOf(readTemperature()));
        SocialWeatherTabFragment.updateTemperature(temperatureView.getText().toString(), readTemperature());

        // Logged after each button press, even when the limit kept the value from changing.
        EventTracker.logEvent("temperature_changed", md, msg);
    }
}
