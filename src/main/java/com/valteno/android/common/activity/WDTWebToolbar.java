package com.valteno.android.common.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The web view of a web screen and its toolbar: back (leaves the screen when there is no page to
 * go back to), forward, stop, reload and share (copy the link or open it in the browser).
 */
public class WDTWebToolbar {

    public WebView webView;
    public View toolbarPanel;
    /** Back, next, stop, refresh and share, in that order; those the layout lacks are null. */
    private View[] buttons;

    public void setToolbarViews(View toolbarPanel, View... buttons) {
        this.toolbarPanel = toolbarPanel;
        this.buttons = buttons;
    }

    /**
     * Joins the toolbar buttons the layout has to the web view.
     */
    public void setupToolbar(final Activity activity) {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == buttons[0]) {
                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        activity.onBackPressed();
                    }
                } else if (v == buttons[1]) {
                    webView.goForward();
                } else if (v == buttons[2]) {
                    webView.stopLoading();
                } else if (v == buttons[3]) {
                    webView.reload();
                } else {
                    showShareDialog(activity);
                }
            }
        };
        for (View button : buttons) {
            if (button != null) {
                button.setOnClickListener(listener);
            }
        }
    }

    /**
     * Pages and their links load in the web view.
     */
    public void setupWebView() {
        webView.setWebViewClient(new WebViewClient());
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
    }

    private void showShareDialog(final Activity activity) {
        final String url = webView.getUrl();
        new AlertDialog.Builder(activity)
                .setMessage(url)
                .setPositiveButton("Copy Link", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setPrimaryClip(ClipData.newPlainText(url, url));
                    }
                })
                .setNegativeButton("Open in browser", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                })
                .show();
    }
}
