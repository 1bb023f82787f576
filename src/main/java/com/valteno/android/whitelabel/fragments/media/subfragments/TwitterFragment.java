/*
 * Shows a Twitter timeline in a media section, together with a login button and a prompt to
 * install the app. bindItem supplies the TwitterProvider; onActivityCreated builds the timeline
 * adapter from it and then wires the login button and the login state. The ActivityResultRouter
 * singleton is shared state: the login button is registered with it, one observer on it re-runs
 * setupLoginButton to hide the button after login, and a LoginStateHelper listener refreshes the
 * timeline. A header click opens the tweet composer.
 */
package com.valteno.android.whitelabel.fragments.media.subfragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.go.abclocal.kfsn.android.weather.R;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;
import com.twitter.sdk.android.tweetui.TweetTimelineListAdapter;
import com.valteno.android.common.application.WDTBaseApplication;
import com.valteno.android.whitelabel.application.WHTApplication;
import com.valteno.android.whitelabel.fragments.media.MediaSectionFragment;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

import unnamed.ActivityLauncher;
import unnamed.ActivityResultRouter;
import unnamed.LoginStateHelper;
import unnamed.TwitterProvider;

/**
 * Implementation of {@link com.valteno.android.whitelabel.fragments.media.MediaSectionFragment} that displays Twitter
 * content via the Twitter SDK
 */
public class TwitterFragment extends MediaSectionFragment {

    /**
     * Stays null unless bindItem ran, in which case no timeline adapter is built.
     */
    private TwitterProvider timelineProvider;
    private TweetTimelineListAdapter timelineAdapter;
    /**
     * Looked up once; the null check in setupLoginButton makes later calls only update visibility.
     */
    private TwitterLoginButton loginButton;

    private LoginStateHelper loginStateHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout is expected to contain android.R.id.list and twitterLoginButton, while
        // installAppPrompt is optional.
        return inflater.inflate(R.layout.fragment_twitter, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Setup timeline adapter
        if (timelineProvider != null) {
            ListView twitterListView = (ListView) getView().findViewById(android.R.id.list);
            timelineAdapter = timelineProvider.createAdapter(getContext());
            twitterListView.setAdapter(timelineAdapter);
        }

        // The button is set up before the login-state listener is created.
        setupLoginButton();
        setupLoginState();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Sets up the login button for the tab.
     */
    private void setupLoginButton() {
        // First call only: the button is found, handed to the router, and an observer is added.
        // The observer calls back into this method, which then skips this block because
        // loginButton is set, so no second observer is added.
        if (loginButton == null) {
            loginButton = (TwitterLoginButton) getView().findViewById(R.id.twitterLoginButton);
            ActivityResultRouter.getInstance().register(loginButton);

            final ActivityResultRouter router = ActivityResultRouter.getInstance();
            router.addObserver(new Observer() {
                @Override
                public void update(Observable observable, Object o) {
                    // Refresh button state once logged in
                    if (router.isLoggedIn()) {
                        setupLoginButton();
                    }
                }
            });
        }

        // Example: not logged in and app not installed shows both button and prompt; not logged in
        // but installed shows only the button; logged in hides both and sets the application flag
        // to true.
        boolean loggedIn = ActivityResultRouter.getInstance().isLoggedIn();
        loginButton.setVisibility(loggedIn ? View.GONE : View.VISIBLE);

        // tells the main application layer whether the user is logged in
        ((WHTApplication) WDTBaseApplication.getInstance()).setTwitterLoggedIn(loggedIn);

        // If the twitter platform is available we will not inform the user we need them to login
        // via the native app
        View rootView = getView();
        // Skipped when the layout has no prompt or the view no longer exists.
        View installPrompt = rootView != null ? rootView.findViewById(R.id.installAppPrompt) : null;
        if (installPrompt != null) {
            // Checked by the package name of the official app.
            boolean isTwitterInstalled = ActivityLauncher.isAppInstalled("com.twitter.android");
            boolean shouldDisplay = !isTwitterInstalled && !loggedIn;
            installPrompt.setVisibility(shouldDisplay ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Sets up a {@link LoginStateHelper} that updates the timeline when the login state changes.
     */
    private void setupLoginState() {
        final ActivityResultRouter router = ActivityResultRouter.getInstance();
        // Created once per fragment instance, so a repeated onActivityCreated adds no second
        // listener.
        if (loginStateHelper == null) {
            loginStateHelper = new LoginStateHelper(TwitterFragment.this);
            loginStateHelper.observe(router, new LoginStateHelper.LoginStateListener() {
                @Override
                public void onStateChanged(Observable observable, Object data) {
                    // Update the timeline once logged in
                    if (router.isLoggedIn() && timelineAdapter != null) {
                        // Reloads the timeline with no completion callback.
                        timelineAdapter.refresh(null);
                    }
                }
            });
        }
    }

    @Override
    public void bindItem(Object dataSource, String title, String key) {
        // setupSection gets null as its data source; the three refresh overrides below are empty,
        // and the timeline adapter loads its own content.
        timelineProvider = ((TwitterProvider) dataSource);
        setupSection(title, key, null);
    }

    @Override
    protected void onHeaderClicked() {

    }

    @Override
    protected void onItemSelected(int index) {

    }

    @Override
    public View.OnClickListener getHeaderClickListener() {
        // A new listener per call; it opens the composer with no preset text.
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new TweetComposer.Builder(getActivity()).show();
            }
        };
    }

    @Override
	protected void refreshCustomBlockLayout(List<?> data) {
	}

	@Override
	protected void refreshAdapterLayout(List<?> data) {
	}

    @Override
    protected void refreshCustomHorizontalScrollLayout(List<?> data) {
    }
}
