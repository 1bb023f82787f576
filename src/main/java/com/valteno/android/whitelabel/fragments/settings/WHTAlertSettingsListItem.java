/*
 * A checkable settings row for one alert, keyed by the text of its alertAbbrev view. The checked
 * flag it stores comes from the list, but the check mark and the sync spinner are drawn from
 * PushManager's subscriptions and SyncManager's state, not from the value passed in.
 */
package com.valteno.android.whitelabel.fragments.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.go.abclocal.kfsn.android.weather.R;
import com.valteno.android.pushlib.PushManager;

import java.util.List;

import unnamed.SyncManager;

public class WHTAlertSettingsListItem extends RelativeLayout implements Checkable {
	public WHTAlertSettingsListItem(Context context) {
		super(context);
	}

	public WHTAlertSettingsListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private boolean checked;

	/**
	 * The drawn check ignores the argument. A subscribed alert that is still syncing shows
	 * unchecked with the spinner visible, and it shows checked once syncing ends. When the
	 * subscription list is null, the views are left as they were.
	 */
	@Override
	public void setChecked(boolean checked) {
		final TextView checkTextView = (TextView) findViewById(R.id.alertAbbrev);
		final CheckedTextView checkImageView = (CheckedTextView) findViewById(R.id.alertCheck);
		final String alertName = checkTextView.getText().toString();

		this.checked = checked;

		List<String> activeAlerts = PushManager.getInstance().getSubscribedAlerts();

		if (activeAlerts != null) {
			final boolean currentlyChecked = activeAlerts.contains(alertName);
			final boolean currentlySyncing = SyncManager.getInstance().isSyncing(alertName);

			checkImageView.setChecked(currentlyChecked && !currentlySyncing);

			final ProgressBar progressBar = (ProgressBar) findViewById(R.id.syncProgress);
			final int progressVisibility = currentlySyncing ? View.VISIBLE : View.INVISIBLE;

			progressBar.setVisibility(progressVisibility);
		}
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void toggle() {
		setChecked(!checked);
	}
}
