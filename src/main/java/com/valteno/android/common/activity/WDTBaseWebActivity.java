package com.valteno.android.common.activity;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A screen showing a web page with a toolbar: back (leaves the screen when there is no page to go
 * back to), forward, stop, reload and share (copy the link or open it in the browser).
 */
public class WDTBaseWebActivity extends AppCompatActivity {

    private WebView webView;
    private View toolbarPanel;
    private View backButton;
    private View nextButton;
    private View stopButton;
    private View refreshButton;
    private View shareButton;

    protected void setWebView(WebView webView) {
        this.webView = webView;
    }

    protected void setToolbarViews(View toolbarPanel, View backButton, View nextButton, View stopButton, View refreshButton, View shareButton) {
        this.toolbarPanel = toolbarPanel;
        this.backButton = backButton;
        this.nextButton = nextButton;
        this.stopButton = stopButton;
        this.refreshButton = refreshButton;
        this.shareButton = shareButton;
    }

    /**
     * Joins the toolbar buttons the layout has to the web view.
     */
    protected void setupToolbar() {
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        onBackPressed();
                    }
                }
            });
        }
        if (nextButton != null) {
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    webView.goForward();
                }
            });
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    webView.stopLoading();
                }
            });
        }
        if (refreshButton != null) {
            refreshButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    webView.reload();
                }
            });
        }
        if (shareButton != null) {
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showShareDialog();
                }
            });
        }
    }

    /**
     * Pages and their links load in the web view.
     */
    protected void setupWebView() {
        webView.setWebViewClient(new WebViewClient());
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
    }

    protected void loadUrl(String url) {
        webView.loadUrl(url);
    }

    private void showShareDialog() {
        final String url = webView.getUrl();
        new AlertDialog.Builder(this)
                .setMessage(url)
                .setPositiveButton("Copy Link", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setPrimaryClip(ClipData.newPlainText(url, url));
                    }
                })
                .setNegativeButton("Open in browser", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                })
                .show();
    }
}
