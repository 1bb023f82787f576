/*
 * Gives a web screen its toolbar by forwarding each call to one WDTWebToolbar. Subclasses pass the
 * web view and toolbar views first, and only then call setupToolbar, setupWebView and loadUrl,
 * since those use what was passed.
 */
package com.valteno.android.common.activity;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;

/**
 * A screen showing a web page with a toolbar (see {@link WDTWebToolbar}).
 */
public class WDTBaseWebActivity extends AppCompatActivity {

    private final WDTWebToolbar toolbar = new WDTWebToolbar();

    protected void setWebView(WebView webView) {
        toolbar.webView = webView;
    }

    protected void setToolbarViews(View toolbarPanel, View backButton, View nextButton, View stopButton, View refreshButton, View shareButton) {
        toolbar.setToolbarViews(toolbarPanel, backButton, nextButton, stopButton, refreshButton, shareButton);
    }

    protected void setupToolbar() {
        toolbar.setupToolbar(this);
    }

    protected void setupWebView() {
        toolbar.setupWebView();
    }

    /**
     * Needs setWebView first, because toolbar.webView starts out null.
     */
    protected void loadUrl(String url) {
        toolbar.webView.loadUrl(url);
    }
}
