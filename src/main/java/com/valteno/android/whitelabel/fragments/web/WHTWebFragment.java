/*
 * Web feature screen whose title, URL and toolbar flag come from the feature's media
 * configuration. setMediaConfig resolves them against the activity's intent extras and the
 * fragment arguments, and loadArguments reads them again from mediaParams when the view is
 * created. onActivityCreated then binds the views, loads the URL and configures the WebView
 * through the base class. The header bar of the hosting WHTMainActivity is reset to this screen's
 * title on creation and each time the fragment is shown again.
 */
package com.valteno.android.whitelabel.fragments.web;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.go.abclocal.kfsn.android.weather.R;
import com.valteno.android.whitelabel.WHTMainActivity;
import com.valteno.android.whitelabel.gui.WHTHeaderBar;

import unnamed.BaseWebFragment;
import unnamed.DebugLog;
import unnamed.FeatureParams;

/**
 * WHTWebFragment.java 
 *
 * Whitelabel WebView implementation. Loads its title, URL and toolbar setting
 * from the media configuration.
 *
 */
public class WHTWebFragment extends BaseWebFragment {

	// Media configuration settings
	private String summaryImageUrl;
	private String title;
	private String url;
	private boolean toolbarHidden;
	private String headerTitle = null;
	
	@Override
	public String getFeatureName() {
		return "Web";
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Runs before inflation so title, url and toolbarHidden are set when onActivityCreated
		// uses them; when mediaParams is null, the values from setMediaConfig are kept.
		loadArguments();
		return
				inflater.inflate(R.layout.fragment_web_summary, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		View view = getView();

		updateHeaderBar();
		
		setWebView((WebView) view.findViewById(R.id.webView));
		setToolbarViews(
				view.findViewById(R.id.webToolbarPanel),
				view.findViewById(R.id.toolbarBackButton),
				view.findViewById(R.id.toolbarNextButton),
				view.findViewById(R.id.toolbarStopButton),
				view.findViewById(R.id.toolbarRefreshButton),
				view.findViewById(R.id.toolbarShareButton));
		
		if (toolbarHidden) {
			super.hideToolbar();
		}
		
		// this layout has no header text view
		TextView headerTextView = null;
		if (headerTextView != null && title != null) {
			headerTextView.setText(title);
		}
		
		if (url != null) {
			loadUrl(url);
		}
		
		setupWebView();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		// Hidden fragments share the activity's header bar, so it is redrawn only when this
		// fragment becomes visible.
		if (!hidden) {
			updateHeaderBar();
		}
	}


	protected void updateHeaderBar() {
		// The cast requires the host to be a WHTMainActivity; any other host throws
		// ClassCastException.
		WHTHeaderBar headerBar = ((WHTMainActivity)getActivity()).getHeaderBar();
		if (headerBar != null) {
			headerBar.reset();

			if (headerTitle != null) {
				headerBar.setTitle(headerTitle);
			}
		}
	}
	
	public void loadArguments() {
		if (mediaParams != null) {
			summaryImageUrl = mediaParams.getString("summaryImageUrl");
			title = mediaParams.getString("title");
			url = mediaParams.getString("url");
			toolbarHidden = mediaParams.getBoolean("toolbarHidden", false);
			
			// headerTitle mirrors title, so the header bar shows the configured title.
			headerTitle = title;
		}
	}

	@Override
	public void setMediaConfig(FeatureParams mediaConfig) {
		super.setMediaConfig(mediaConfig);

		DebugLog.log("------- setMediaConfig");
		
		summaryImageUrl = mediaConfig.getString("summaryImageUrl");
		
		Bundle bundle = null;
		// getActivity() is null before the fragment is attached, and then a null extras bundle is
		// passed for resolution.
		Activity activity = getActivity();
		if (activity != null) {
			bundle = activity.getIntent().getExtras();
		}

		Bundle fragmentArgs = getArguments();
		title = mediaConfig.resolveString("title", bundle, fragmentArgs);
		url = mediaConfig.resolveString("url", bundle, fragmentArgs);
		toolbarHidden = mediaConfig.resolveBoolean("toolbarHidden", false, bundle, fragmentArgs);

		headerTitle = title;
	}
}
