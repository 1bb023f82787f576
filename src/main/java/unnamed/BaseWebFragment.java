package unnamed;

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
 * A feature showing a web page, with an optional toolbar: back (leaves the screen when there is no
 * page to go back to), forward, stop, reload and share (copy the link or open it in the browser).
 * mediaParams holds the feature's config once it is loaded.
 */
public abstract class BaseWebFragment extends MediaFragment {

    protected FeatureParams mediaParams;

    private WebView webView;
    private View toolbarPanel;
    private View backButton;
    private View nextButton;
    private View stopButton;
    private View refreshButton;
    private View shareButton;

    /** The name of the feature, which is its media type too. */
    public abstract String getFeatureName();

    @Override
    public String getMediaType() {
        return getFeatureName();
    }

    @Override
    protected void onConfigLoaded() {
        mediaParams = getMediaConfig();
    }

    public void setMediaConfig(FeatureParams mediaConfig) {
        setConfig(mediaConfig);
    }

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

    protected void hideToolbar() {
        toolbarPanel.setVisibility(View.GONE);
    }

    protected void loadUrl(String url) {
        webView.loadUrl(url);
    }

    /**
     * Sets the page up to load in the web view, and the toolbar buttons the layout has.
     */
    protected void setupWebView() {
        webView.setWebViewClient(new WebViewClient());
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        getActivity().onBackPressed();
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

    private void showShareDialog() {
        final String url = webView.getUrl();
        new AlertDialog.Builder(getActivity())
                .setMessage(url)
                .setPositiveButton("Copy Link", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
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
