/*
 * Shows a forecast text in a text view that scrolls on its own. newInstance writes the text to a
 * field and also to the fragment's arguments under the key "forecastText". When the activity is
 * created, populateForecastText reads that argument back and puts it into the layout's
 * forecastText view. A fragment rebuilt from its arguments alone still shows the text.
 */
package com.valteno.android.whitelabel.fragments.location.audioForecast;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.go.abclocal.kfsn.android.weather.R;

/**
 * Shows the forecast text in a scrolling view. The text is set by newInstance and kept in the
 * fragment's arguments, so a recreated fragment shows it again.
 */
public class AudioForecastDetailFragment extends Fragment {

    private String forecastText;

    public static AudioForecastDetailFragment newInstance(String forecastText) {
        AudioForecastDetailFragment fragment = new AudioForecastDetailFragment();
        fragment.setForecastText(forecastText);

        return fragment;
    }

    private void setForecastText(String forecastText) {
        this.forecastText = forecastText;
        Bundle args = new Bundle();
        // This key must match the one read in populateForecastText. If the two differ, the view is
        // given null and shows nothing.
        args.putString("forecastText", forecastText);
        setArguments(args);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_audioforecast_detail, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        populateForecastText();
    }

    private void populateForecastText() {
        // The arguments win over the field. This matters after a recreation, when only the
        // arguments survive.
        if (getArguments() != null) {
            forecastText = getArguments().getString("forecastText");
        }
        // getView() is set here because onActivityCreated runs after onCreateView has returned the
        // inflated layout.
        TextView forecastTextView = (TextView) getView().findViewById(R.id.forecastText);
        if (forecastTextView != null) {
            // With a ScrollingMovementMethod, a text longer than the view scrolls inside the
            // TextView itself, so no ScrollView is needed.
            forecastTextView.setMovementMethod(new ScrollingMovementMethod());
            forecastTextView.setText(forecastText);
        }
    }
}
