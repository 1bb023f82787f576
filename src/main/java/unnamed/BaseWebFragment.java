package unnamed;

import android.view.View;
import android.webkit.WebView;

import com.valteno.android.common.activity.WDTWebToolbar;

/**
 * A feature showing a web page, with an optional toolbar (see {@link WDTWebToolbar}).
 * mediaParams holds the feature's config once it is loaded.
 */
public abstract class BaseWebFragment extends MediaFragment {

    protected FeatureParams mediaParams;

    private final WDTWebToolbar toolbar = new WDTWebToolbar();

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
        toolbar.webView = webView;
    }

    protected void setToolbarViews(View toolbarPanel, View backButton, View nextButton, View stopButton, View refreshButton, View shareButton) {
        toolbar.setToolbarViews(toolbarPanel, backButton, nextButton, stopButton, refreshButton, shareButton);
    }

    protected void hideToolbar() {
        toolbar.toolbarPanel.setVisibility(View.GONE);
    }

    protected void loadUrl(String url) {
        toolbar.webView.loadUrl(url);
    }

    /**
     * Sets the page up to load in the web view, and the toolbar buttons the layout has.
     */
    protected void setupWebView() {
        toolbar.setupWebView();
        toolbar.setupToolbar(getActivity());
    }
}
