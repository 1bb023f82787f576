/*
 * Shows a location's current weather from its megafeed in two panels: a primary one, and a
 * secondary one with sunrise, sunset, last-updated time and location name. onCreateView looks up
 * the child views and sets the panel mode. bindConditions copies the conditions into whichever
 * views the layout provides, running from onActivityCreated and again from setLocation once the
 * fragment is attached. When the configuration enables toggling, tapping the fragment cross-fades
 * the two panels; otherwise the secondary panel is made visible. setShowHeader must be called
 * before the view is created, because the header is hidden only in onCreateView.
 */
package com.valteno.android.whitelabel.fragments.location.forecast;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.go.abclocal.kfsn.android.weather.R;
import com.valteno.android.common.dates.WDTDate;
import com.valteno.android.common.location.WDTLocation;

import unnamed.AppInitializer;
import unnamed.AppSettings;
import unnamed.ConfigUtils;
import unnamed.CurrentConditions;
import unnamed.FragmentUtils;
import unnamed.WeatherIconMapper;

public class CurrentConditionsFragment extends Fragment {

    /*
     * UI components
     */
    private WDTLocation location;
    private View primaryPanel;
    private View secondaryPanel;
    /**
     * Tracks which panel the toggle last faded in. It starts true because onCreateView fades the
     * secondary panel out.
     */
    private boolean showingPrimary = true;
    private boolean showHeader = false;
    
    public void setShowHeader(final boolean showHeader) {
        this.showHeader = showHeader;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                
        View toReturn = inflater.inflate(R.layout.fragment_currentcondition_summary, container, false);
        
        // Any lookup can return null when a layout variant omits that view, which is why
        // bindConditions checks each view before use.
        feelsLikeView = (TextView)toReturn.findViewById(R.id.currentConditionFeelsLike);
        tempView = ((TextView)toReturn.findViewById(R.id.currentConditionTemp));
        conditionTextView = ((TextView)toReturn.findViewById(R.id.currentConditionWxText));
        conditionIconView = ((ImageView)toReturn.findViewById(R.id.currentConditionWxImageView));
        humidityView = (TextView)toReturn.findViewById(R.id.humidityTextView);
        dewPointView = (TextView)toReturn.findViewById(R.id.dewPointTextView);
        pressureView = (TextView)toReturn.findViewById(R.id.pressureTextView);
        windView = (TextView)toReturn.findViewById(R.id.windTextView);
        pressureTrendView = (ImageView)toReturn.findViewById(R.id.pressureTrendImage);
        
        // Extra secondary view fields
        sunriseView = ((TextView)toReturn.findViewById(R.id.sunrise));
        sunsetView = ((TextView)toReturn.findViewById(R.id.sunset));
        lastUpdatedView = ((TextView)toReturn.findViewById(R.id.last_updated));
        locationNameView = ((TextView)toReturn.findViewById(R.id.locationName));
        
        primaryPanel = toReturn.findViewById(R.id.currentCondView1);
        secondaryPanel = toReturn.findViewById(R.id.currentCondView2);
        
        headerView = toReturn.findViewById(R.id.currentConditionHeaderView);

        fadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fadein_image);
        // setFillAfter keeps the end state of each fade, so a faded-out panel stays hidden after
        // its animation instead of snapping back.
        fadeInAnimation.setFillAfter(true);
        
        fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fadeout_image);
        fadeOutAnimation.setFillAfter(true);
        
        if(secondaryPanel != null) {
            if(ConfigUtils.isPanelToggleEnabled()) {
                // Fades the secondary panel out at once, so only the primary panel shows until the
                // first tap.
                secondaryPanel.startAnimation(fadeOutAnimation);
                toReturn.setOnClickListener(toggleClickListener);
            } else {
                // Non clickable (always visible) secondary panel
                secondaryPanel.setVisibility(View.VISIBLE);
            }
        }

        if (!this.showHeader && headerView != null) {
            headerView.setVisibility(View.GONE);
        }
        
        return toReturn;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.bindConditions();        
    }
    
    public void setLocation(WDTLocation location){
        this.location = location;
        
        // Binding here only when attached avoids views that do not exist yet; a location set
        // earlier is bound in onActivityCreated.
        if(location != null && location.getMegafeed() != null && FragmentUtils.isFragmentAdded(this)) {
            bindConditions();
        }
    }
    
    private void bindConditions() {
        if (this.location != null && this.location.getMegafeed() != null) {
            CurrentConditions conditions = this.location.getMegafeed().getCurrentConditions();
            if(conditions != null) {

                if(feelsLikeView != null) {
                    this.feelsLikeView.setText(String.format("Feels Like %s", conditions.getFeelsLike()));
                }
                
                Number temp = conditions.getTemperatureValue();
                // Records the temperature in AppSettings only for the location flagged as the
                // current location; getTemperatureValue must return non-null for intValue.
                if(location.isCurrentLocation()) AppSettings.setCurrentTemperature(temp.intValue());
                
                if (this.tempView != null) {
                    tempView.setText(conditions.getTemperature());
                }
                
                if(conditionTextView != null) {
                    conditionTextView.setText(AppInitializer.toDisplayString(conditions.getConditionText()));
                }
                
                if(humidityView != null) {
                    // Humidity gets a percent sign appended, and wind reads as the direction, then
                    // " @ ", then the speed text.
                    humidityView.setText(AppInitializer.toDisplayString(conditions.getHumidity())+"%");
                }
                
                if(dewPointView != null) {
                    dewPointView.setText(conditions.getDewPoint());
                }

                if(windView != null) {
                    windView.setText(AppInitializer.toDisplayString(conditions.getWindDirection()) + " @ " + conditions.getWindSpeed());
                }

                if(pressureView != null) {
                    pressureView.setText(conditions.getPressure());
                }
                
                if(this.sunriseView != null) {
                    sunriseView.setText(conditions.getSunrise());
                }
                
                if(this.sunsetView != null) {
                    sunsetView.setText(conditions.getSunset());
                }
                
                WDTDate updatedDate = conditions.lastUpdated;
                // The last-updated time shows as hour, minutes and AM/PM, without a date.
                String updatedStr = String.format(createTimeFormat().format(updatedDate));
                    
                if(lastUpdatedView != null) {
                    lastUpdatedView.setText(updatedStr);
                }
                
                if(pressureTrendView != null){
                    // FALLING maps to a down arrow and RISING to an up arrow. Any other trend
                    // leaves drawable at 0, which clears the arrow image.
                    int drawable = 0;
                    final CurrentConditions.PressureTrend trend = conditions.getPressureTrend();
                    switch(trend){
                    case FALLING:  drawable = com.valteno.android.whitelabel.R.drawable.pressure_arrow_down; break;
                    case RISING:   drawable = com.valteno.android.whitelabel.R.drawable.pressure_arrow_up; break;
                    default:                            break;
                    }
                    pressureTrendView.setImageResource(drawable);
                }

                int resID = WeatherIconMapper.getIconRes(conditions);
                // A zero icon id leaves whatever icon the view already shows.
                if(conditionIconView != null && resID != 0) {
                    conditionIconView.setImageResource(resID);
                }
                
                if(locationNameView != null) {
                    locationNameView.setText(location.getName());
                }
            }
        }
    }

    private com.valteno.android.common.dates.DateFormatter createTimeFormat() {
        return new com.valteno.android.common.dates.DateFormatter("h:mm a");
    }

    /**
     * Each tap swaps the fade direction of the two panels and flips showingPrimary. It is
     * registered only when the secondary panel exists and toggling is enabled.
     */
    private View.OnClickListener toggleClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if(CurrentConditionsFragment.this.showingPrimary) {
                CurrentConditionsFragment.this.primaryPanel.startAnimation(fadeOutAnimation);
                CurrentConditionsFragment.this.secondaryPanel.startAnimation(fadeInAnimation);
               
            } else {
                CurrentConditionsFragment.this.primaryPanel.startAnimation(fadeInAnimation);
                CurrentConditionsFragment.this.secondaryPanel.startAnimation(fadeOutAnimation);
            }
            
            CurrentConditionsFragment.this.showingPrimary = !CurrentConditionsFragment.this.showingPrimary;
        }
    };
    
    /**
     * View references stay null until onCreateView runs, so a bind attempted earlier skips them
     * through the null checks.
     */
    private TextView feelsLikeView;
    private TextView tempView;
    private TextView conditionTextView;
    private ImageView conditionIconView;
    private TextView humidityView;
    private TextView dewPointView;
    private TextView pressureView;
    private ImageView pressureTrendView;
    private TextView windView;
    
    private TextView sunriseView;
    private TextView sunsetView;
    private TextView lastUpdatedView;
    private TextView locationNameView;

    private View headerView;
    
    /**
     * The toggle starts the fade-out on one panel and the fade-in on the other, and each tap
     * reverses the pairing.
     */
    private Animation fadeInAnimation;
    private Animation fadeOutAnimation;
}
