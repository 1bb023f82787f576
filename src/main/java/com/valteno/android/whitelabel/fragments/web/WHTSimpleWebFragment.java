/*
 * Shows a web page in a WebView with an optional toolbar of back, forward, stop, reload and share
 * buttons. onActivityCreated reads the title, URL and toolbar flag from the fragment arguments, or
 * from the host activity's intent extras when there are no arguments. It then binds the views,
 * loads the URL and configures the WebView. The nested WebClient holds the fragment only weakly
 * and toggles the progress indicator when links are followed and when pages finish.
 */
package com.valteno.android.whitelabel.fragments.web;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.go.abclocal.kfsn.android.weather.R;

import java.lang.ref.WeakReference;

public class WHTSimpleWebFragment extends Fragment {

	private String title;
	private String url;
	private WebView webView;
	private ProgressBar progressBar;
	
	private View webToolbarPanel;
	
	private View backButton;
	private View nextButton;
	private View stopButton;
	private View refreshButton;
	private View shareButton;
	
	/**
	 * When true, the toolbar panel is set to GONE in onActivityCreated; Bundle.getBoolean yields
	 * false when the key is absent.
	 */
	private boolean toolbarHidden;

	/**
	 * Read by WebClient.shouldOverrideUrlLoading: while true the client returns false, so the
	 * WebView follows links itself.
	 */
	private boolean loadInWebView = true;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return 
				inflater.inflate(R.layout.fragment_web, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Arguments take precedence. The intent extras are used only when the fragment was created
		// without arguments, and then all three values come from the extras.
		Bundle args = getArguments();
		if (args != null) {
			title = args.getString("title");
			url = args.getString("url");
			toolbarHidden = args.getBoolean("toolbarHidden");
		}
		else {
			Intent intent = getActivity().getIntent();
			Bundle extras = intent.getExtras();
			title = extras.getString("title");
			url = extras.getString("url");
			toolbarHidden = extras.getBoolean("toolbarHidden");
		}

		// getView() returns the view built in onCreateView, which has already run by the time
		// onActivityCreated is called.
		View view = getView();

		setWebView((WebView)view.findViewById(R.id.webView));
		// Each toolbar child is looked up on its own; any that the layout lacks stays null, and
		// setupWebView skips wiring it.
		setToolbarViews(
				view.findViewById(R.id.webToolbarPanel),
				view.findViewById(R.id.toolbarBackButton),
				view.findViewById(R.id.toolbarNextButton),
				view.findViewById(R.id.toolbarStopButton),
				view.findViewById(R.id.toolbarRefreshButton),
				view.findViewById(R.id.toolbarShareButton));

		if (toolbarHidden) {
			hideToolbar();
		}
		
		// the layout may have no header text view
		TextView headerTextView = (TextView)view.findViewById(R.id.headerTextView);
		if (headerTextView != null && title != null) {
			headerTextView.setText(title);
		}
		
		// A null URL leaves the WebView blank, while the toolbar handlers are still installed
		// below.
		if (url != null) {
			loadUrl(url);
		}

		setupWebView();
	}

	private void setWebView(WebView webView) {
		this.webView = webView;
	}

	private void setToolbarViews(View toolbarPanel, View backButton, View nextButton, View stopButton, View refreshButton, View shareButton) {
		this.webToolbarPanel = toolbarPanel;
		this.backButton = backButton;
		this.nextButton = nextButton;
		this.stopButton = stopButton;
		this.refreshButton = refreshButton;
		this.shareButton = shareButton;
	}

	private void hideToolbar() {
		webToolbarPanel.setVisibility(View.GONE);
	}

	/**
	 * Installs the client and settings, then attaches a click handler to each toolbar button that
	 * exists. Wide viewport with overview mode fits desktop-width pages to the screen at first,
	 * and built-in zoom lets the user zoom into them.
	 */
	private void setupWebView() {
		webView.setWebViewClient(new WebClient(this));
		
		WebSettings webViewSettings = webView.getSettings();
		webViewSettings.setJavaScriptEnabled(true);
		webViewSettings.setSupportZoom(true);
		webViewSettings.setBuiltInZoomControls(true);
		webViewSettings.setUseWideViewPort(true);
		webViewSettings.setLoadWithOverviewMode(true);
		
		if (backButton != null) {
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Back walks the WebView history first. For example, after following two
					// links, two presses return two pages and a third press leaves the screen.
					if ( webView.canGoBack() ) {
						// Progress is shown before navigating, and the client hides it again in
						// onPageFinished.
						showProgress();
						webView.goBack();
					}
					else {
						// no web history left, so leave the screen
						getActivity().onBackPressed();
					}
				}
			});
		}
		
		if (nextButton != null) {
			nextButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showProgress();
					webView.goForward();
				}
			});
		}
		
		if (stopButton != null) {
			stopButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					webView.stopLoading();
				}
			});
		}
		
		if (refreshButton != null) {
			refreshButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showProgress();
					webView.reload();
				}
			});
		}
		
		if (shareButton != null) {
			shareButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					// The dialog shows the current URL and offers to copy it or to open it in an
					// external app.
					AlertDialog.Builder builder = new AlertDialog.Builder(WHTSimpleWebFragment.this.getActivity());

					builder.setMessage(webView.getUrl());

					builder.setPositiveButton("Copy Link", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// The URL is read again when the button is tapped rather than reused
							// from the message, and null or empty values are ignored.
							final String url = webView.getUrl();
							if (url != null && !url.isEmpty()) {
								// Uses the older android.text.ClipboardManager, whose setText
								// stores plain text.
								ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE); 
								clipboard.setText(url);
							}
						}
					});

					builder.setNegativeButton("Open in browser", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							final String url = webView.getUrl();
							if (url != null && !url.isEmpty()) {
								// ACTION_VIEW lets the system choose an app that handles the URI's
								// scheme.
								Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
								startActivity(i);
							}
						}
					});

					builder.show();

				}
			});
		}
	}

	/**
	 * Protected so subclasses can call it; setWebView must have run first.
	 */
	protected void loadUrl(String url) {
		webView.loadUrl(url);
	}

	private void hideProgress() {
		if (progressBar != null) {
			progressBar.setVisibility(View.INVISIBLE);
		}
	}
	
	private void showProgress() {
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Static nested class with a weak reference, so the WebView, which holds this client, does not
	 * keep the fragment alive.
	 */
	private static class WebClient extends WebViewClient {
		
		private WeakReference<WHTSimpleWebFragment> fragmentRef;

		public WebClient(WHTSimpleWebFragment fragment) {
			fragmentRef = new WeakReference<WHTSimpleWebFragment>(fragment);
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Stays false when the fragment has been collected, so the WebView still loads the
			// link.
			boolean shouldOverride = false;
			
			WHTSimpleWebFragment fragment = fragmentRef.get();
			if (fragment != null) {
				fragment.showProgress();
				shouldOverride = !fragment.loadInWebView;
			}
			return shouldOverride;
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			WHTSimpleWebFragment fragment = fragmentRef.get();
			if (fragment != null) {
				fragment.hideProgress();
				super.onPageFinished(view, url);
			}
		}
	}
}
