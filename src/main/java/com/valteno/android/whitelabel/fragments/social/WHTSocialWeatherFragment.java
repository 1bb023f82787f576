/*
 * Runs a three-step weather report: the user picks conditions, adds a photo, confirms a
 * temperature, then uploads and sees a postcard preview. It inflates either the tab layout or a
 * prompt, depending on whether the current location has current conditions; only the tab layout
 * gets tabs and a submit button. Tab fragments call back into setConditions, setPhotoInfo,
 * setTemperature and setCaption, which store values and advance submitState. buildPostcard gathers
 * the stored values for the submit check, upload, tracking and preview. After a successful upload,
 * submission stays disabled for five minutes until a delayed call re-checks it.
 */
package com.valteno.android.whitelabel.fragments.social;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.go.abclocal.kfsn.android.weather.R;
import com.valteno.android.common.application.WDTBaseApplication;
import com.valteno.android.common.dates.WDTDate;
import com.valteno.android.common.location.WDTLocationManager;
import com.valteno.android.common.location.WDTLocation;
import com.valteno.android.whitelabel.WHTMainActivity;
import com.valteno.android.whitelabel.application.WHTApplication;
import com.valteno.android.whitelabel.fragments.media.MediaProvider;
import com.valteno.android.whitelabel.fragments.social.tabs.ConditionsTabFragment;
import com.valteno.android.whitelabel.fragments.social.tabs.PhotoTabFragment;
import com.valteno.android.whitelabel.fragments.social.tabs.TemperatureTabFragment;
import com.valteno.android.whitelabel.gui.WHTHeaderBar;

import java.util.Calendar;
import java.util.List;

import unnamed.ActivityLauncher;
import unnamed.AppSettings;
import unnamed.ConfigUtils;
import unnamed.EventTracker;
import unnamed.FeatureParams;
import unnamed.FeedUploader;
import unnamed.FragmentUtils;
import unnamed.HandlerUtil;
import unnamed.ImageUtils;
import unnamed.PushMessageUtils;
import unnamed.MediaFragment;
import unnamed.PostcardData;
import unnamed.PrefsStore;
import unnamed.PushMessage;
import unnamed.ResourceUtil;
import unnamed.StringUtil;

public class WHTSocialWeatherFragment extends MediaFragment {
  private FragmentTabHost tabHost;
  private String currentTab;
  /**
   * The image URL from setPhotoInfo, or empty; becomes the postcard's photo credit.
   */
  private String photoCredit;
  /**
   * 0 means no conditions chosen; hasConditions and submitReport both test for it.
   */
  private int conditionsIconResId;
  private String conditionsSummary;
  private String conditionsDetail;
  /**
   * True from the start of an upload until its callback; while true, the enabled submit button
   * cancels instead of uploading.
   */
  private boolean uploading = false;
  /**
   * Caption choices from the postcard config with the no-caption string first; stays null when the
   * config has no postcard section.
   */
  private List<String> captions;
  /**
   * The "postcard" section of the media config; supplies the captions and the station image URLs.
   */
  private FeatureParams postcardConfig;
  private String caption;
  /**
   * Whole-number temperature from AppSettings or setTemperature; 0 until one is set.
   */
  private int temperature;
  private FeedUploader feedUploader;
  private RelativeLayout submitLayout;
  /**
   * Time of the last successful upload; null means none, which getSubmitDeadline turns into the
   * distant past.
   */
  private WDTDate lastSubmitDate;
  /**
   * One instance, updated in place by each buildPostcard call.
   */
  private PostcardData postcard;

  // This button gets enabled/disabled. When enabled, it works to submit the weather report
  private TextView submitButton;

  private SubmitState submitState = SubmitState.UNSUBMITTED;

  /**
   * Steps advance only forward. setConditions moves CONDITIONS to PHOTO, a finished photo moves
   * PHOTO to TEMPERATURE, and a successful upload sets SUBMITTED. UNSUBMITTED lasts only until
   * onActivityCreated.
   */
  private enum SubmitState {
    UNSUBMITTED, CONDITIONS, PHOTO, TEMPERATURE, SUBMITTED
  }

  /**
   * Runs when an upload ends; a null errorMessage means success. Either way the button text is
   * reset and a toast shows the success string or the error text. Only on success does it track
   * the report, open the preview, stamp the time, disable submission, schedule the re-check and
   * set SUBMITTED.
   */
  private FeedUploader.UploadCallback uploadCallback = new FeedUploader.UploadCallback() {
    @Override
    public void onUploadComplete(String errorMessage) {
      uploading = false;
      submitButton.setText(R.string.cjSubmitReport);
      boolean uploadSuccess = errorMessage == null;

      String toastMsg = uploadSuccess ? ResourceUtil.getString(R.string.cjUploadSuccess) :
              errorMessage;
      Toast.makeText(getActivity(), toastMsg, Toast.LENGTH_LONG).show();

      if (uploadSuccess) {
        trackReport();
        openPostcardPreview();
        // Stamped before disableSubmit and scheduleRefresh, which both work out the deadline from
        // it: an upload at time T keeps submission off until just after T plus five minutes.
        lastSubmitDate = WDTDate.now();
        disableSubmit();
        scheduleRefresh();
        submitState = SubmitState.SUBMITTED;
      }
    }
  };

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Capture the config values (after a recreation from the saved state, which
    // onActivityCreated would restore only after the tabs have read the captions)
    restoreMediaConfig(savedInstanceState);
    loadPostcardConfig();

    // The tab layout needs a location whose megafeed has current conditions; otherwise the prompt
    // layout says which one is missing.
    WDTLocation currLocation = WDTLocationManager.getInstance().getCurrentLocation();
    boolean hasLocation = currLocation != null;
    boolean hasCurrentConditions = hasLocation && currLocation.getMegafeed() != null &&
        currLocation.getMegafeed().getCurrentConditions() != null;

    int fragmentLayout = 0;
    if (hasLocation && hasCurrentConditions) {
      fragmentLayout = R.layout.fragment_socialweather;
    } else {
      fragmentLayout = R.layout.fragment_socialweather_prompt;
    }

    View view = inflater.inflate(fragmentLayout, container, false);
    submitLayout = (RelativeLayout) view.findViewById(R.id.submitLayout);

    if (fragmentLayout == R.layout.fragment_socialweather_prompt) {
      TextView promptView = (TextView) view.findViewById(R.id.prompt);
      if (promptView != null) {
        // No location gives the location message; a location without conditions gives the
        // conditions message.
        if (!hasLocation) {
          promptView.setText(ResourceUtil.getString(R.string.errPostcardNoCurrentLocation));
        } else if (!hasCurrentConditions) {
          promptView.setText(ResourceUtil.getString(R.string.errPostcardNoCurrentConditions));
        }
      }
    } else {
      // Tabs are attached only here, so with the prompt layout tabHost stays null and every method
      // guarded by tabHost != null does nothing.
      attachTabs(view);
      setupTabListener();
    }
    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Only the first time this fragment instance gets here: it starts the conditions step and
    // clears any photo URI left in the store from an earlier report.
    if (submitState == SubmitState.UNSUBMITTED) {
      submitState = SubmitState.CONDITIONS;
      // Delete the temp photo uri
      PrefsStore.remove("socialWeatherphotoUri");
      PrefsStore.save();
    }
    // setupSubmitButton comes last and, like refreshTabs, does nothing for the prompt layout.
    setupHeader();
    refreshTabs();
    setupSubmitButton();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();

    // The tab host belongs to the destroyed view
    tabHost = null;
  }

  /**
   * Only when hosted by the main activity: resets its header bar, sets the title and adds a
   * Profile text button. In WHTSocialWeatherActivity the action bar menu gives the profile action
   * instead.
   */
  private void setupHeader() {
    final FragmentActivity activity = getActivity();
    if (activity instanceof WHTMainActivity) {
      WHTHeaderBar headerBar = ((WHTMainActivity) activity).getHeaderBar();
      headerBar.reset();
      TextView profileButton = new TextView(activity);
      profileButton.setText("Profile");
      profileButton.setTextColor(0xFF000000);
      profileButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      params.rightMargin = (int) ConfigUtils.dpToPx(5.0F);
      profileButton.setLayoutParams(params);
      headerBar.setTitle("Report Weather");
      headerBar.addButton(profileButton);
      profileButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          openProfile();
        }
      });
    }
  }

  /**
   * Clears the application's refresh-on-resume flag, then starts the profile screen from the host
   * activity with request code 2525.
   */
  public void openProfile() {
    ((WHTApplication) WDTBaseApplication.getInstance()).setRefreshOnResume(false);
    Activity activity = getActivity();
    activity.startActivityForResult(new Intent(activity.getBaseContext(),
            WHTSocialWeatherProfileActivity.class), 2525);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode) {
      case 2525:
        if (resultCode == Activity.RESULT_OK) {
          data.getStringExtra("emailAddress");
          data.getStringExtra("name");
        }
        break;
    }
  }

  @Override
  public String getMediaType() {
    return "SocialWeather";
  }

  /**
   * Reads the postcard section of mediaConfig and makes the captions list start with the
   * no-caption string: [A, B] becomes [no-caption, A, B], while a list that already starts with it
   * is left as is. Only element 0 is compared.
   */
  private void loadPostcardConfig() {
    if (mediaConfig != null) {
      postcardConfig = mediaConfig.getParams("postcard");
      if (postcardConfig != null) {
        captions = postcardConfig.getStringList("captions");
        // Add in the no caption option if it's not there
        if (!ResourceUtil.getString(R.string.postcardNoCaption).equals(captions.get(0))) {
          captions.add(0, ResourceUtil.getString(R.string.postcardNoCaption));
        }
      }
    }
  }

  /**
   * Adds three tabs in a fixed order, weather, photo and temperature, which must match the indices
   * 0, 1 and 2 from tabIndex, since the tab views are later found by index.
   */
  private void attachTabs(View v) {
    if (v == null) {
      return;
    }
    tabHost = (FragmentTabHost)v.findViewById(android.R.id.tabhost);

    if (tabHost != null) {
      tabHost.setup(v.getContext(), getChildFragmentManager(), android.R.id.tabcontent);
      // Hide the tab strip
      tabHost.getTabWidget().setStripEnabled(false);

      LayoutInflater inflater = getActivity().getLayoutInflater();
      // Inflate the custom layout for the tab
      View conditionsTabView = inflater.inflate(R.layout.tabview_social_weather, null);
      View photoTabView = inflater.inflate(R.layout.tabview_social_photo, null);
      View temperatureTabView = inflater.inflate(R.layout.tabview_social_temperature, null);

      // Have the specs pass in the custom view that we've created above
      TabHost.TabSpec conditionsTabSpec = tabHost.newTabSpec("weather").setIndicator(conditionsTabView);
      TabHost.TabSpec photoTabSpec = tabHost.newTabSpec("photo").setIndicator(photoTabView);
      TabHost.TabSpec temperatureTabSpec = tabHost.newTabSpec("temperature").setIndicator(temperatureTabView);

      tabHost.addTab(conditionsTabSpec, ConditionsTabFragment.class, null);
      tabHost.addTab(photoTabSpec, PhotoTabFragment.class, null);
      tabHost.addTab(temperatureTabSpec, TemperatureTabFragment.class, null);
      // The first tab added is the current one, so the change listener starts out knowing which
      // tab it is leaving.
      currentTab = "weather";
    }
  }

  private void refreshTabs() {
    if (tabHost != null) {
      setupConditionsTab();
      setupPhotoTab();
      setupTemperatureTab();
    }
  }

  /**
   * True once a summary and a non-zero icon id are stored; it decides whether the photo and
   * temperature tabs are enabled.
   */
  private boolean hasConditions() {
    return StringUtil.isNotEmpty(conditionsSummary) &&
        StringUtil.isNotEmpty(conditionsSummary) &&
        conditionsIconResId != 0;
  }

  /**
   * Reapplies any stored conditions through setConditions, so a recreated view shows them again. A
   * tap on the tab image re-shows the weather fragment when that tab is current, and otherwise
   * clicks the tab to switch to it.
   */
  private void setupConditionsTab() {
    final View conditionsTab = conditionsTabView();
    View conditionsImage = conditionsTab.findViewById(R.id.tabImage);
    if (hasConditions()) {
      setConditions(ResourceUtil.getDrawable(conditionsIconResId), conditionsIconResId, conditionsSummary, conditionsDetail);
    }

    // Forward image clicks to the tab
    conditionsImage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (currentTab == "weather") {
          ConditionsTabFragment fragment = (ConditionsTabFragment) findFragment("weather");
          if (fragment != null) {
            fragment.onHiddenChanged(false);
          }
        } else {
          conditionsTab.performClick();
        }
      }
    });
  }

  /**
   * Shows the app's current temperature text and copies its number when that text exists; the tab
   * stays disabled until conditions are chosen.
   */
  private void setupTemperatureTab() {
    // Update the textview
    View temperatureTab = temperatureTabView();
    String temp = AppSettings.getTemperatureText();

    if (temp != null) {
      TextView temperatureLabel = (TextView) temperatureTab.findViewById(R.id.temperatureLabel);
      temperatureLabel.setText(temp);
      temperature = AppSettings.getCurrentTemperature();
    }

    setTemperatureTabEnabled(hasConditions());
  }

  private void setTemperatureTabEnabled(boolean enabled) {
    View temperatureTab = temperatureTabView();
    temperatureTab.setEnabled(enabled);
    temperatureTab.setClickable(enabled);
  }

  /**
   * Enables the photo tab only once conditions exist, and forwards taps on its image to the tab so
   * tapping either one switches tabs.
   */
  private void setupPhotoTab() {
    final View photoTab = photoTabView();
    View photoImage = photoTab.findViewById(R.id.tabImage);

    setPhotoTabEnabled(hasConditions());

    // Forward image clicks to the tab
    photoImage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        photoTab.performClick();
      }
    });
  }

  /**
   * The image is toggled as well as the tab, since the image has its own forwarding click
   * listener.
   */
  private void setPhotoTabEnabled(boolean enabled) {
    View photoTab = photoTabView();
    photoTab.setEnabled(enabled);
    photoTab.setClickable(enabled);

    View photoImage = photoTab.findViewById(R.id.tabImage);
    photoImage.setEnabled(enabled);
    photoImage.setClickable(enabled);
  }

  /**
   * On each change, tells the previous tab's fragment it is hidden and the new one it is shown,
   * then records the new id; currentTab must still hold the previous id when this runs.
   */
  private void setupTabListener() {
    if (tabHost != null) {
      tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
        @Override
        public void onTabChanged(String tabId) {

          // Notify the old and the new tab fragment
          Fragment currFragment = findFragment(currentTab);
          if (currFragment != null) {
            currFragment.onHiddenChanged(true);
          }

          currFragment = findFragment(tabId);
          if (currFragment != null) {
            currFragment.onHiddenChanged(false);
          }

          currentTab = tabId;
        }
      });
    }
  }

  /**
   * Only for the tab layout: finds the button in the fragment's view and sets its state and slide
   * position from canSubmit.
   */
  private void setupSubmitButton() {
    if (tabHost != null) {
      submitButton = (TextView) getView().findViewById(R.id.buttonSubmit);
      updateSubmitState();
    }
  }

  public void switchTab(String tabId) {
    tabHost.setCurrentTab(tabIndex(tabId));
  }

  /**
   * Maps a tab id to its position as added in attachTabs; any other id, weather included, gives 0.
   */
  private int tabIndex(String tabId) {
    int index = 0;
    if ("photo".equals(tabId)) {
      index = 1;
    } else if ("temperature".equals(tabId)) {
      index = 2;
    }
    return index;
  }

  private View conditionsTabView() {
    return tabHost.getTabWidget().getChildAt(tabIndex("weather"));
  }

  private View temperatureTabView() {
    return tabHost.getTabWidget().getChildAt(tabIndex("temperature"));
  }

  private View photoTabView() {
    return tabHost.getTabWidget().getChildAt(tabIndex("photo"));
  }

  /**
   * Receives the user's chosen conditions: stores them, shows the icon and summary on the tab,
   * passes the choice to the weather tab fragment, and enables the photo and temperature tabs.
   * Only the first choice, while in CONDITIONS, moves on to the photo step; later changes stay on
   * the current tab.
   */
  public void setConditions(Drawable drawable, int conditionsIconResId, String conditionsSummary, String conditionsDetail) {
    if (tabHost != null) {
      this.conditionsSummary = conditionsSummary;
      this.conditionsDetail = conditionsDetail;
      this.conditionsIconResId = conditionsIconResId;

      View conditionsTab = conditionsTabView();
      if (conditionsTab != null) {
        ImageView conditionsImage = (ImageView) conditionsTab.findViewById(R.id.tabImage);
        conditionsImage.setImageDrawable(drawable);
        TextView conditionsLabel = (TextView) conditionsTab.findViewById(R.id.tabLabel);
        conditionsLabel.setText(conditionsSummary);
        ConditionsTabFragment currFragment = (ConditionsTabFragment) findFragment(currentTab);
        // Expects the current tab to be the weather tab, since the fragment found by currentTab is
        // cast to ConditionsTabFragment.
        currFragment.onConditionSelected(drawable, conditionsIconResId);
      }
      setTemperatureTabEnabled(true);
      setPhotoTabEnabled(true);
      if (submitState == SubmitState.CONDITIONS) {
        submitState = SubmitState.PHOTO;
        switchTab("photo");
      }
    }
  }

  public void setPhotoInfo(String label, String imageURL, boolean photoDone) {
    if (tabHost != null) {
      // Stores the image URL as the photo credit, or empty when none is given.
      this.photoCredit = StringUtil.isNotEmpty(imageURL) ? imageURL : "";
      View photoTab = photoTabView();
      if (photoTab != null) {
        if (StringUtil.isNotEmpty(label)) {
          TextView photoLabel = (TextView) photoTab.findViewById(R.id.tabLabel);
          photoLabel.setText(label);
        }
      }
      // Only a finished photo (a caption picked or skipped) advances to the temperature step and
      // re-checks submission.
      if (submitState == SubmitState.PHOTO && photoDone) {
        submitState = SubmitState.TEMPERATURE;
        switchTab("temperature");
        updateSubmitState();
      }
    }
  }

  /**
   * Updates the tab label and the stored number only; it does not re-check submission, so the
   * button changes on the next updateSubmitState.
   */
  public void setTemperature(String label, int temp) {
    if (tabHost != null) {
      View temperatureTab = temperatureTabView();
      if (temperatureTab != null) {
        TextView temperatureLabel = (TextView) temperatureTab.findViewById(R.id.temperatureLabel);
        temperatureLabel.setText(label);
      }
      this.temperature = temp;
    }
  }

  private Fragment findFragment(String tag) {
    return FragmentUtils.findByTag(this, tag);
  }

  /**
   * Built once, through MediaProvider, from the cellJournalistFeed section of the media request.
   * While the request or that section is missing it stays null, and the next call tries again.
   */
  private FeedUploader getFeedUploader() {
    if (feedUploader == null) {
      PushMessage request = getMediaRequest();
      PushMessage feedInfo = request != null ? PushMessageUtils.getNestedMessage(request,
          "cellJournalistFeed") : null;
      feedUploader = feedInfo != null ? (FeedUploader) MediaProvider.create(feedInfo) : null;
    }
    return feedUploader;
  }

  /**
   * Fills the shared postcard with the current location, station image URLs, temperature, and any
   * non-empty conditions, photo credit and caption. Empty values are skipped, not cleared, so an
   * earlier value stays. The same object comes back each time.
   */
  public PostcardData buildPostcard() {
    if (postcard == null) {
      postcard = new PostcardData();
    }
    WDTLocation currLocation = WDTLocationManager.getInstance().getCurrentLocation();
    if (currLocation != null) {
      postcard.setLocationName(currLocation.getName());
      postcard.setPosition(currLocation.getLatLng());
    }
    // The station's images, which the preview draws on the postcard
    if (postcardConfig != null) {
      postcard.setStationLogoUrl(postcardConfig.getString("stationLogoURL"));
      postcard.setBrandingImageUrl(postcardConfig.getString("brandingImageURL"));
    }

    // Set every time, so a temperature never set goes in as 0.
    postcard.setTemperature(Integer.valueOf(temperature));
    if (StringUtil.isNotEmpty(conditionsSummary)) {
      postcard.setConditionsSummary(conditionsSummary);
    }

    if (StringUtil.isNotEmpty(conditionsDetail)) {
      postcard.setConditionsDetail(conditionsDetail);
    }

    if (StringUtil.isNotEmpty(photoCredit)) {
      postcard.setPhotoCredit(photoCredit);
    }

    if (StringUtil.isNotEmpty(caption)) {
      postcard.setCaption(caption);
    }
    return postcard;
  }

  public void setCaption(String caption) {
    this.caption = caption;
  }

  /**
   * Picks the image to upload: the stored photo loaded with a 640, 640 size, else the conditions
   * icon. It compresses that to JPEG at quality 100 and uploads it with the postcard's title,
   * caption and text and the stored profile email. The button then shows the uploading text until
   * uploadCallback runs. With no bitmap or no bytes, nothing is uploaded.
   */
  private void submitReport() {
    Bitmap bitmap = null;
    Uri uri = null;
    String photoUri = PrefsStore.getString("socialWeatherphotoUri");
    FeedUploader uploader = getFeedUploader();
    // Without a report feed in the media request there is nowhere to upload to.
    if (uploader == null) {
      return;
    }
    uploader.setUploading(true);
    if (photoUri != null && uploader != null) {
      uri = Uri.parse(photoUri);
      if (uri != null) {
        bitmap = ImageUtils.loadUri(uri, 640, 640);
      }
    }

    // No photo, or it failed to load: fall back to the chosen conditions icon.
    if (bitmap == null && conditionsIconResId != 0) {
      bitmap = ImageUtils.loadResource(conditionsIconResId, 0, 0);
    }

    if (bitmap != null) {
      byte[] bytes = ImageUtils.compress(bitmap, Bitmap.CompressFormat.JPEG, 100);
      if (bytes != null) {
        PostcardData postcard = buildPostcard();
        uploader.setCaption(postcard.getCaption());
        uploader.upload(postcard.getTitle(), WHTSocialWeatherProfileActivity.getStoredEmail(),
            postcard.toString(), "image/jpeg", bytes, uploadCallback);
        // The upload gets only the compressed bytes, so the bitmap is not needed past this point.
        bitmap.recycle();
        submitButton.setText(R.string.cjUploadingImage);
        uploading = true;
      }
    }
  }

  /**
   * Null when the media config has no postcard section.
   */
  public List<String> getCaptions() {
    return captions;
  }

  /**
   * Enables or disables the button from canSubmit and slides the submit bar over 500 ms. Its
   * bottom margin goes from -60 dp to 0 when submission is allowed and from 0 to -60 dp when it is
   * not. The animation runs on every call.
   */
  private void updateSubmitState() {
    boolean canSubmit = canSubmit();
    submitButton.setEnabled(canSubmit);

    Integer startMarginBottom = Math.round(ConfigUtils.dpToPx(-60.0F));
    Integer endMarginBottom = Math.round(ConfigUtils.dpToPx(0.0F));
    if (canSubmit) {
      enableSubmit();
    } else {
      startMarginBottom = Math.round(ConfigUtils.dpToPx(0.0F));
      endMarginBottom = Math.round(ConfigUtils.dpToPx(-60.0F));
      disableSubmit();
    }

    // Slide the button in/out
    ValueAnimator anim = ValueAnimator.ofInt(startMarginBottom, endMarginBottom);
    anim.setDuration(500);
    anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.
                MarginLayoutParams) submitLayout.getLayoutParams();
        layoutParams.setMargins(0, 0, 0, (Integer) animation.getAnimatedValue());
        submitLayout.setLayoutParams(layoutParams);
      }
    });
    anim.start();
  }

  /**
   * Needs three things: the wait since the last upload is over, and the built postcard has
   * non-empty conditions text and temperature text. Before any upload the deadline lies five
   * minutes past the distant past, so only the two texts count.
   */
  private boolean canSubmit() {
    PostcardData postcard = buildPostcard();
    boolean dateOk = WDTDate.now().isAfter(getSubmitDeadline());
    boolean conditionsOk = StringUtil.isNotEmpty(postcard.getConditionsText());
    boolean tempOk = StringUtil.isNotEmpty(postcard.getTemperatureText());

    return dateOk && conditionsOk && tempOk;
  }

  /**
   * Five minutes after the last upload; a missing time is first set to the distant past, so a
   * report never sent has a deadline long gone.
   */
  private WDTDate getSubmitDeadline() {
    if (lastSubmitDate == null) {
      lastSubmitDate = WDTDate.distantPast();
    }

    return WDTDate.add(lastSubmitDate, Calendar.MINUTE, 5);
  }

  /**
   * The same button cancels an upload in progress; otherwise it submits when a profile email is
   * stored, or opens the profile screen so one can be entered.
   */
  private void enableSubmit() {
    submitButton.setEnabled(true);
    submitButton.setText(R.string.cjSubmitReport);
    submitButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (uploading) {
          getFeedUploader().cancel();

        } else {
          String email = WHTSocialWeatherProfileActivity.getStoredEmail();
          if (StringUtil.isNotEmpty(email)) {
            submitReport();
          } else {
            openProfile();
          }
        }
      }
    });
  }

  /**
   * The waiting text appears only inside the five-minute wait; when missing data is the cause, the
   * text stays as it was. The button is also greyed out and loses its listener.
   */
  private void disableSubmit() {
    boolean allowedAfterWait = WDTDate.now().isAfter(getSubmitDeadline());
    if (!allowedAfterWait) {
      submitButton.setText(R.string.cjSubmissionDisabled);
    }
    submitButton.setEnabled(false);
    submitButton.setTextColor(Color.parseColor("#cccccc"));
    submitButton.setOnClickListener(null);
  }

  /**
   * Posts updateSubmitState to run once the deadline passes; right after an upload the delay is
   * about five minutes.
   */
  private void scheduleRefresh() {
    WDTDate date = getSubmitDeadline();
    long ms = date.timeFromNow().toMillis();
    HandlerUtil.postDelayed(new Runnable() {
      @Override
      public void run() {
        updateSubmitState();
      }
    }, ms);
  }

  /**
   * Logs a REPORT event with the current postcard and the fragment's analytics.
   */
  private void trackReport() {
    EventTracker.track(EventTracker.EventType.REPORT, buildPostcard(), getAnalytics());
  }

  /**
   * Passes the media request and the postcard as JSON strings in the "mediaConfig" and "postcard"
   * extras that the preview parses. It clears the application's refresh-on-resume flag and starts
   * the preview from the base context, which as a non-activity context needs the new-task flag.
   */
  private void openPostcardPreview() {
    Activity activity = getActivity();
    PostcardData postcard = buildPostcard();

    PushMessage request = getMediaRequest();
    Bundle bundle = new Bundle();
    bundle.putString("mediaConfig", request.toString());
    bundle.putString("postcard", postcard.toString());

    WHTApplication application = (WHTApplication) WDTBaseApplication.getInstance();
    application.setRefreshOnResume(false);

    ActivityLauncher.launch(activity.getBaseContext(), WHTPostcardPreviewActivity.class,
        bundle, Intent.FLAG_ACTIVITY_NEW_TASK);
  }
}
