/*
 * Hosts the main weather screen: creation builds the interface through FeaturePagerModel, attaches
 * the location list hidden, then checks the launching intent for a push alert. A push alert, from
 * the intent or from the broadcast receiver, shows a touch-consuming popup, waits 3000 ms, then
 * pops the back stack, selects and refreshes the alert's location and hands the alert to the
 * interface fragment. While resumed, an observer on AppConfig rebuilds the interface on each
 * notification, and detachInterface tears down the old one first only when the application asks
 * for a reload. Key, back, menu, post-create and configuration callbacks go to the interface
 * fragment first whenever mainScreen is set.
 */
package com.valteno.android.whitelabel;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.go.abclocal.kfsn.android.weather.R;
import com.valteno.android.common.activity.WDTBaseFragmentActivity;
import com.valteno.android.common.application.WDTBaseApplication;
import com.valteno.android.common.location.WDTLocationManager;
import com.valteno.android.common.location.WDTLocation;
import com.valteno.android.common.push.PushAlertNotifier;
import com.valteno.android.common.push.PushAlertUtils;
import com.valteno.android.common.push.WDTGooglePushService;
import com.valteno.android.common.push.WDTPushAlertBroadcastReceiver;
import com.valteno.android.pushlib.WDTPushAlert;
import com.valteno.android.whitelabel.application.AppLifecycle;
import com.valteno.android.whitelabel.application.WHTApplication;
import com.valteno.android.whitelabel.fragments.location.WHTLocationListFragment;
import com.valteno.android.whitelabel.fragments.settings.WHTSettingsFragment;
import com.valteno.android.whitelabel.fragments.support.WHTSupportFragment;
import com.valteno.android.whitelabel.gui.WHTHeaderBar;

import java.util.Observable;
import java.util.Observer;

import unnamed.ActivityLauncher;
import unnamed.ActivityResultListener;
import unnamed.ActivityResultListenerRegistry;
import unnamed.ActivityResultRouter;
import unnamed.AlertRepository;
import unnamed.AppConfig;
import unnamed.AppInitializer;
import unnamed.ConfigUtils;
import unnamed.DebugLog;
import unnamed.FacebookSession;
import unnamed.FeaturePagerModel;
import unnamed.FragmentUtils;
import unnamed.HandlerUtil;
import unnamed.InterfaceFragment;
import unnamed.MainScreen;

/**
 * Main activity for the White Label App. Initializes the main app screen and shows push notification messages
 */
public class WHTMainActivity extends WDTBaseFragmentActivity implements PushAlertNotifier.OnPushAlertListener, WHTHeaderBar.HeaderBarHost {

    /**
     * The popup views are set only in bindViews, so the popup methods need loadInterface to have
     * run first.
     */
    private TextView popupTextView;
    private View popupOuterView;
    private View popupProgressBar;
    /**
     * Null means no interface is loaded; ensureLoaded treats null as the signal to build one, and
     * detachInterface sets it back to null.
     */
    private FeaturePagerModel mainScreen;
    private View fullLayout;          // Root layout, handed to the interface to block and unblock touches
    private WHTHeaderBar headerBar;

    /**
     * Set in hideLocationFragment; the support and settings screens hide it in the same
     * transaction that adds them.
     */
    private WHTLocationListFragment locationFragment = null;
    private WHTSupportFragment supportFragment = null;
    private WHTSettingsFragment settingsFragment = null;

    private WDTPushAlertBroadcastReceiver pushAlertReceiver;
    private Observer dataObserver;
    /**
     * Makes repeated block or unblock calls reach the interface only on a change of state; the
     * flag still flips while mainScreen is null.
     */
    private boolean touchBlocked = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // finish() only requests the close, so the rest of onCreate still runs.
        if(AppLifecycle.isExiting()) {
            this.finish();
        }

        WDTBaseApplication.getInstance().registerActivity(this, WHTMainActivity.class);

        // Phones are locked to portrait; other devices keep the default orientation.
        if (ConfigUtils.isPhone()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        ensureLoaded();
	}

    /**
     * Loads only while mainScreen is null, so onCreate followed by onStart builds the interface
     * once; after detachInterface clears it, the next onStart rebuilds it and checks the current
     * intent for a push alert again.
     */
    private void ensureLoaded() {
        if (mainScreen == null) {
            loadInterface();
            handlePushAlertIntent();
        }
    }

    /**
     * Must follow setContentView, since the ids resolve against the content view just set.
     */
    private void bindViews() {
        popupOuterView = findViewById(R.id.infoPopupOuterView);
        popupTextView = (TextView) findViewById(R.id.infoPopupTextView);
        popupProgressBar = findViewById(R.id.infoPopupProgressBar);
        fullLayout = findViewById(R.id.layoutFull);
        headerBar = (WHTHeaderBar) findViewById(R.id.toolbar);
    }

    /**
     * The location list gets the current interface before it is hidden. It is added to the
     * layout's container once (a layout fragment could not be inflated again when the interface
     * is reloaded); a reload finds it there.
     */
    private void hideLocationFragment() {
        // The interface is read before the fragment is hidden so the list can report selections to
        // it.
        InterfaceFragment uiFragment = mainScreen.getInterface();
        locationFragment = (WHTLocationListFragment) getSupportFragmentManager()
                .findFragmentById(R.id.locationFragment);
        if (locationFragment == null) {
            locationFragment = new WHTLocationListFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.locationFragment, locationFragment).commit();
        }
        if (locationFragment != null) {
            // Each reload points the listener at the newly attached interface, and the hide goes
            // in its own commit.
            locationFragment.setListener(uiFragment);
            getSupportFragmentManager().beginTransaction().hide(locationFragment).commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The Facebook session and the result router see every result before the request-code
        // switch.
        FacebookSession.getInstance().onActivityResult(requestCode, resultCode, data);
        ActivityResultRouter.getInstance().onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Request code 7000 sends the picked Uri as msgImageChosen, but only when both the
            // result and its data are present.
            case 7000:
                // A result with no data chose no image, so nothing is sent.
                if (resultCode == RESULT_OK && data != null) {
                    ActivityLauncher.sendMessage("msgImageChosen", data.getData());
                }
            break;
            case 7001:
                if(resultCode == RESULT_OK){
                    // Unlike 7000, a successful result with no data still sends msgPhotoAvailable,
                    // carrying a null Uri.
                    Uri selectedImageUri = data == null ? null : data.getData();
                    ActivityLauncher.sendMessage("msgPhotoAvailable", selectedImageUri);
                }
            break;
            case 10002:
                // Request code 10002 reaches the registered listener only on RESULT_OK; with no
                // listener registered the result is dropped.
                if (resultCode == RESULT_OK) {
                    ActivityResultListener routeListener = ActivityResultListenerRegistry.getInstance().getListener();
                    if (routeListener != null) {
                        routeListener.onActivityResult(requestCode, resultCode, data);
                    }
                }
            break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // handlePushAlertIntent reads getIntent(), so the new intent must be stored first or the
        // alert from the launching intent would be handled again.
        setIntent(intent);
        handlePushAlertIntent();
    }

	@Override
	public void onStart(){
		super.onStart();
        ensureLoaded();
	}
	
	@Override
	public void onResume(){
		super.onResume();
        ((WHTApplication) WDTBaseApplication.getInstance()).setRefreshOnResume(true);
        // Paired with unregisterObservers in onPause, so config changes rebuild the interface only
        // while the activity is in the foreground.
        registerObservers();
	}

    @Override
    public void onPause() {
        super.onPause();
        unregisterObservers();
    }
	
	@Override
	public void onStop() {
		super.onStop();
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Tears down the interface, when the application asks for a reload, so the following
        // onStart rebuilds it through ensureLoaded.
        detachInterface();
    }

    /**
     * Steps run in order: detach any old interface, set the layout, bind views, attach the new
     * screen, then wire the location list, since it needs the new interface.
     */
    private void loadInterface() {
        AppInitializer.init(AlertRepository.getInstance());
        boolean attached = detachInterface();
        setContentView(FeaturePagerModel.getLayoutId());
        bindViews();
        DebugLog.log("WHTMainActivity - loadInterface");
        mainScreen = FeaturePagerModel.attachTo(this);
        hideLocationFragment();
        InterfaceFragment uiFragment = mainScreen.getInterface();
        // attached is true only when this call detached a live interface, as on an
        // observer-triggered reload; on the load from onCreate the activity's own onPostCreate
        // forwards the call instead.
        if (attached) {
            uiFragment.onPostCreate(null);
        }
        uiFragment.onMainScreenChanged(mainScreen);
    }



    /**
     * Returns whether a live screen was detached; when the application does not ask for a reload
     * it changes nothing and returns false, though loadInterface still sets the layout afresh.
     */
    private boolean detachInterface() {
        if (!((WHTApplication) WDTBaseApplication.getInstance()).shouldReloadInterface()) {
            return false;
        }
        boolean attached = mainScreen != null;
        if (attached) {
            mainScreen.detach(this);
        }
        mainScreen = null;
        // The old root view is removed from its parent so the next setContentView starts from an
        // empty container.
        View rootLayout = findViewById(R.id.rootLayout);
        if (rootLayout != null) {
            ((ViewGroup) rootLayout.getParent()).removeView(rootLayout);
        }
        return attached;
    }

    private void registerObservers(){
        // The receiver is built once with this activity as both context and listener, and reused
        // on later resumes.
        if(pushAlertReceiver == null)
            pushAlertReceiver = new WDTPushAlertBroadcastReceiver(this, this);
        
        // A fresh observer is created on each resume; dataObserver holds the latest one, which is
        // the one onPause removes.
        dataObserver = new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                loadInterface();
            }
        };
        AppConfig.getInstance().addObserver(dataObserver);
    }

    private void unregisterObservers(){
        AppConfig.getInstance().deleteObserver(dataObserver);
    }

    @Override
    public WHTHeaderBar getHeaderBar() {
        return headerBar;
    }

    /**
     * Only sets the support action bar; getHeaderBar keeps returning the toolbar bound from the
     * layout.
     */
    public void setHeaderBar(WHTHeaderBar headerBar) {
        setSupportActionBar(headerBar);
    }

    public MainScreen getScreen() {
        return mainScreen;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // With no interface loaded the item is reported as unhandled.
        return mainScreen == null ? false : mainScreen.getInterface().onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The interface gets the key first; super handles it when there is no screen, no interface
        // fragment, or the interface returns false.
        boolean ret = false;
        if(mainScreen == null){
            ret = super.onKeyDown(keyCode, event);
        }
        else{
            InterfaceFragment uiFragment = mainScreen.getInterface();
            ret = uiFragment == null ? false : uiFragment.handleKeyDown(keyCode, event);
            if (!ret) {
                ret = super.onKeyDown(keyCode, event);
            }
        }
        return ret;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (mainScreen != null) {
            InterfaceFragment uiFragment = mainScreen.getInterface();
            uiFragment.onPostCreate(savedInstanceState);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(mainScreen != null) {
            InterfaceFragment uiFragment = mainScreen.getInterface();
            uiFragment.onConfigurationChanged(newConfig);
        }
    }

    public void handlePushAlertIntent() {
        // An alert is acted on only when it maps to a location or carries media, for example a
        // location named Downtown shows "Loading alert for Downtown ..."; other alerts are
        // ignored.
        final WDTPushAlert alert = PushAlertUtils.alertFromIntent(getIntent());
        if(alert != null) {
            final WDTLocation location = PushAlertUtils.locationForAlert(alert);
            if(location != null || alert.hasMedia()) {
                if(location != null) {
                    showPopup("Loading alert for " + location.getName() + " ...");
                }
                else {
                    showPopup("Loading media alert...");
                }

                // After 3000 ms the popup is hidden and the alert loaded, so the popup covers the
                // wait.
                HandlerUtil.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hidePopup();
                        loadPushAlert(location, alert);
                        WDTGooglePushService.clearNotifications();
                    }
                }, 3000);
            }
        }
    }


    public void hideTouchBlock() {
        if (touchBlocked) {
            touchBlocked = false;
            if (mainScreen != null) {
                mainScreen.getInterface().unblockTouch(fullLayout);
            }
        }
    }

    public void showTouchBlock() {
        if (!touchBlocked) {
            touchBlocked = true;
            if (mainScreen != null) {
                mainScreen.getInterface().blockTouch(fullLayout);
            }
        }
    }

    /**
     * The support fragment is created once and reused; it is added to fullScreenLayout and the
     * location list is hidden in the same back-stack entry, so one back press reverses both.
     */
    public void showSupportScreen() {
        if (supportFragment == null) {
            supportFragment = new WHTSupportFragment();
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.transition_from_right,
                R.anim.transition_to_left, R.anim.transition_from_left, R.anim.transition_to_right);
        FragmentUtils.addFragment(transaction, this, supportFragment, "Support",
                R.id.fullScreenLayout);

        if (locationFragment != null) {
            transaction.hide(locationFragment);
        }
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Same flow as the support screen, with the settings fragment tagged "Settings".
     */
    public void showSettingsScreen() {
        if (settingsFragment == null) {
            settingsFragment = new WHTSettingsFragment();
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.transition_from_right,
                R.anim.transition_to_left, R.anim.transition_from_left, R.anim.transition_to_right);
        FragmentUtils.addFragment(transaction, this, settingsFragment, "Settings",
                R.id.fullScreenLayout);
        if (locationFragment != null) {
            transaction.hide(locationFragment);
        }
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void onPushAlertReceived(final WDTLocation location, final WDTPushAlert alert) {
        // Unlike the intent path, a load is scheduled even with no location and no media, and no
        // popup is shown without a location.
        if(location != null) {
            showPopup("Loading alert for " + location.getName() + " ...");
        }

        HandlerUtil.postDelayed(new Runnable() {
            @Override
            public void run() {
                hidePopup();
                loadPushAlert(location, alert);
            }
        }, 3000);
    }

    public void loadPushAlert(WDTLocation location, WDTPushAlert alert){
        // The back stack is popped first so the alert lands on the main screen rather than under
        // support or settings.
        FragmentUtils.popBackStack(this, true);
        WDTGooglePushService.clearNotifications();

        // With no location and no media only the popup is hidden; the interface is not told.
        if(location == null && !alert.hasMedia()) {
            hidePopup();
        }
        else {
            if(location != null) {
                // The selection changes only when the alert's location differs from the current
                // one, but the location is refreshed either way.
                if(!location.equals(WDTLocationManager.getInstance().getSelectedLocation())) {
                    WDTLocationManager.getInstance().setSelectedLocation(location);
                }
                location.refresh();
            }

            // With no interface loaded the alert is dropped after the location update.
            if(mainScreen != null) {
                InterfaceFragment uiFragment = mainScreen.getInterface();
                uiFragment.onPushAlertReceived(alert, location);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The interface may consume back first; otherwise a non-empty back stack pops normally,
        // and on an empty stack a second press within 1000 ms exits: press at 0 ms shows the
        // toast, a press at 600 ms cancels the reset and exits, a press at 1200 ms finds the flag
        // cleared and shows the toast again.
        if (mainScreen != null) {
            if (!mainScreen.getInterface().handleBackPressed()) {
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    if (backPressedOnce) {
                        HandlerUtil.removeCallbacks(resetBackPressRunnable);
                        super.onBackPressed();
                    } else {
                        backPressedOnce = true;
                        Toast.makeText(this, "Double tap on the back button to quit.", Toast.LENGTH_SHORT).show();
                        HandlerUtil.postDelayed(resetBackPressRunnable, 1000);
                    }
                } else {
                    super.onBackPressed();
                }
            }
        } else {
            super.onBackPressed();
        }
    }

    private Runnable resetBackPressRunnable = new Runnable() {
        @Override
        public void run() {
            backPressedOnce = false;
        }
    };
    private boolean backPressedOnce = false;

    /**
     * Simple popup box that places itself over the current screen with a message and progress bar.
     */
    public void showPopup(String text) {
        // The touch listener consumes every touch so the screen below stays inert; the popup stays
        // until hidePopup is called.
        popupTextView.setText(text);
        popupOuterView.setVisibility(View.VISIBLE);
        popupProgressBar.setVisibility(View.VISIBLE);
        popupOuterView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return true;
            }
        });
    }

    /**
     * Same as show popup but without a progress bar and with a touch to hide option
     */
    public void showClosablePopup(String text) {
        // Any touch on the popup hides it, and the progress bar is removed since nothing is
        // loading.
        popupTextView.setText(text + " (Touch to close popup)");
        popupOuterView.setVisibility(View.VISIBLE);
        popupProgressBar.setVisibility(View.GONE);
        popupOuterView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                hidePopup();
                return true;
            }
        });
    }

    public void hidePopup() {
        // Clearing the listener stops the popup area from consuming touches once hidden.
        popupTextView.setText("");
        popupOuterView.setVisibility(View.GONE);
        popupOuterView.setOnTouchListener(null);
    }
}
