/*
 * Fills a store preview panel with a title and a description of the features not yet bought, based
 * on purchase state in AppConfig2 and alert types from PushManager. onFinishInflate looks up the
 * title, description and buy-button views. The setters do nothing until those views are found, but
 * refreshContent writes to the buy button directly, so it needs the layout to be inflated first.
 */
package com.valteno.android.whitelabel.store;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valteno.android.pushlib.PushManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import unnamed.AppConfig2;
import unnamed.StringUtil;

public class WDTStorePreviewView extends LinearLayout {

	private TextView titleView;
	private TextView descriptionView;
	private Button buyButton;
	
	public WDTStorePreviewView(Context context) {
		super(context);
	}

	public WDTStorePreviewView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		titleView = (TextView)findViewById(android.support.design.R.id.title);
		descriptionView = (TextView)findViewById(com.go.abclocal.kfsn.android.weather.R.id.description);
		buyButton = (Button)findViewById(com.google.android.gms.R.id.buyButton);
	}

	public void setTitle(String title) {
		if (titleView != null) {
			titleView.setText(title);
		}
	}
	
	public void setDescription(String description) {
		if (descriptionView != null) {
			descriptionView.setText(description);
		}
	}

	public void setBuyButtonText(String text) {
		if (buyButton != null) {
			buyButton.setText(text);
		}
	}
	
	public void setBuyButtonOnClickListener(OnClickListener l) {
		if (buyButton != null) {
			buyButton.setOnClickListener(l);
		}
	}
	
	public void refreshContent() {
        this.buyButton.setText("STORE");

        AppConfig2 config = AppConfig2.getInstance();
        // Each flag is true when that feature is still unbought. Severe weather counts as unbought
        // if either of its two alert purchases is missing.
        boolean lightning = !config.isPurchased(AppConfig2.Feature.LIGHTNING);
        boolean severeWeather = !config.isPurchased(AppConfig2.Feature.ALL_ALERTS) || !config.isPurchased(AppConfig2.Feature.ALERT_TYPES);
        boolean backgroundTracking = !config.isPurchased(AppConfig2.Feature.BACKGROUND_TRACKING);
        // pushLimit is the number of alert types already included.
        Integer pushLimit = Integer.valueOf(config.getIncludedAlertTypes().size());

        List<String> featuresList = new ArrayList<String>();

        if (lightning) {
            featuresList.add("Lightning");
        }

        if (severeWeather) {
            String weatherString;
            // The word "More" is added when some alert types are already included.
            if (pushLimit.intValue() > 0) {
                weatherString = "More Severe Weather Notifications";
            } else {
                weatherString = "Severe Weather Notifications";
            }
            featuresList.add(weatherString);
        }

        // Features not yet bought joined with "+", e.g. "Lightning+Severe Weather Notifications".
        setTitle(StringUtil.join(featuresList, "+"));

        StringBuilder summaryBuilder = new StringBuilder();
        List<String> summaryList = new ArrayList<String>();

        if (lightning) {
            summaryList.add("nearby lightning strikes (saved locations only)");
        }

        if (severeWeather) {
            Integer alertLimit = Integer.valueOf(PushManager.getInstance().getAlertTypes().size());
            String locationSpecification;
            String notificationSpecification;
            if (pushLimit.intValue() > 0) {
                // For example, 12 alert types with 4 included gives "8 more"; with none included
                // it gives "12".
                locationSpecification = String.format(Locale.US, "%d more", new Object[]{Integer.valueOf(alertLimit.intValue() - pushLimit.intValue())});
            }
            else {
                locationSpecification = String.format(Locale.US, "%d", new Object[]{alertLimit});
            }
            // The location scope shown depends on whether background tracking is still unbought.
            if (backgroundTracking) {
                notificationSpecification = "(saved locations + current location)";
            }
            else {
                notificationSpecification = "(saved locations only)";
            }
            summaryList.add(String.format("%s severe weather alert types %s", new Object[]{locationSpecification, notificationSpecification}));
        }

        summaryBuilder.append(StringUtil.join(summaryList, ", "));
        // For example: "Get push notifications for nearby lightning strikes (saved locations
        // only), 8 more severe weather alert types (saved locations only)."
        setDescription(String.format("Get push notifications for %s.", new Object[]{summaryBuilder.toString()}));
	}
}
