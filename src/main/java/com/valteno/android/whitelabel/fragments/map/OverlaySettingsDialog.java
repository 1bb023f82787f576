package com.valteno.android.whitelabel.fragments.map;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;

import com.go.abclocal.kfsn.android.weather.R;
import com.google.android.gms.maps.GoogleMap;
import com.valteno.android.common.gui.WDTSegmentedRadioGroup;

import unnamed.AppConfig2;
import unnamed.PrefsStore;
import unnamed.ThemeUtils;

/**
 * <p>Fragment for managing map overlays.</p>
 */
public class OverlaySettingsDialog extends DialogFragment implements View.OnClickListener {

   /**
    * Create a new overlay settings dialog.
    *
    * @return Newly created dialog
    */
   public static OverlaySettingsDialog newInstance() {
      return new OverlaySettingsDialog();
   }

   /**
    * Initialize post-construction
    *
    * @param savedInstanceState Bundle object from last saved state
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // Set the dialog style and theme.
      setStyle(DialogFragment.STYLE_NO_TITLE, ThemeUtils.getDialogTheme());
   }

   /**
    * Callback to create the dialog view
    *
    * @param inflater The LayoutInflater object that can be used to inflate
    *                 any views in the fragment,
    * @param container Parent view to inflate the layout into, may be null.
    * @param savedInstanceState Bundle of previous saved state
    *
    * @return Inflated View object
    */
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.dialog_overlaysettings, container);
      setupViews(view);
      return view;
   }

   /**
    * Only an AbstractMapFragment is kept, as the target fragment, which the fragment manager
    * restores with the dialog. Any other fragment passed here is ignored.
    */
   @Override
   public void setTargetFragment (Fragment fragment, int requestCode) {
      if (fragment instanceof AbstractMapFragment) {
         super.setTargetFragment(fragment, requestCode);
      }
   }

   /**
    * Every control reports straight to the map fragment, which is its listener. If that fragment
    * is gone, the controls stay unbound, but the dismiss button is still wired.
    */
   private void setupViews(View rootView) {
      AbstractMapFragment map = (AbstractMapFragment) getTargetFragment();
      if (map != null) {
         setupBaseMapGroup(map, rootView);
         setupWeatherLayerGroup(map, rootView);
         setupOpacityControls(map, rootView);
         setupLightningToggle(map, rootView);
         setupSocialWeatherToggle(map, rootView);
         setupStormReportToggle(map, rootView);
      }

      Button dismissButton = (Button) rootView.findViewById(R.id.dismissButton);
      dismissButton.setOnClickListener(this);
   }

   private void setupBaseMapGroup(AbstractMapFragment map, View rootView) {
      WDTSegmentedRadioGroup segmentBaseMap =
         (WDTSegmentedRadioGroup)rootView.findViewById(R.id.segmentBaseMap);
      segmentBaseMap.setOnCheckedChangeListener(map);

      // A hybrid map is shown as the satellite segment. Every other map type is shown as standard.
      if (map.getMapType() == GoogleMap.MAP_TYPE_HYBRID) {
         segmentBaseMap.check(R.id.satellite);
      } else {
         segmentBaseMap.check(R.id.standard);
      }
   }

   private void setupWeatherLayerGroup(AbstractMapFragment map, View rootView) {
      WDTSegmentedRadioGroup segmentWeatherLayer =
         (WDTSegmentedRadioGroup)rootView.findViewById(R.id.segmentWeatherLayer);
      segmentWeatherLayer.setOnCheckedChangeListener(map);

      // Only an exact match with the radar base-layer string selects radar. Any other layer
      // selects clouds.
      if (map.getBaseLayer().equals(getString(R.string.radarBaseLayer))) {
         segmentWeatherLayer.check(R.id.radar);
      } else {
         segmentWeatherLayer.check(R.id.clouds);
      }
   }

   private void setupOpacityControls(AbstractMapFragment map, View rootView) {
      SeekBar seekBarOpacity = (SeekBar) rootView.findViewById(R.id.opacity);
      View opacityLabel = rootView.findViewById(R.id.opacityLabel);

      // The opacity slider and its label appear only while the map is animating.
      int visibility = (map.animating ? View.VISIBLE : View.GONE);
      seekBarOpacity.setVisibility(visibility);
      opacityLabel.setVisibility(visibility);

      if (map.animating) {
         // The slider runs opposite to opacity. For example, opacity 0.25 with a max of 100 gives
         // progress 75, and the cast truncates any fraction.
         int progress = (int) ((1.0f - map.getOverlayOpacity()) * seekBarOpacity.getMax());
         seekBarOpacity.setProgress(progress);
         seekBarOpacity.setOnSeekBarChangeListener(map);
      }
   }

   private void setupLightningToggle(AbstractMapFragment map, View rootView) {
      CheckBox lightningCheckbox = (CheckBox) rootView.findViewById(R.id.checkboxLightning);
      boolean hidden = !AppConfig2.getInstance().isLightningEnabled();
      lightningCheckbox.setVisibility(hidden ? View.GONE : View.VISIBLE);
      // The lightning toggle is bound and shows the saved preference only when the app config
      // enables lightning.
      if (!hidden) {
         boolean showLightning = PrefsStore.getBoolean("showLightning");
         lightningCheckbox.setChecked(showLightning);
         lightningCheckbox.setOnCheckedChangeListener(map);
      }
   }

   private void setupSocialWeatherToggle(AbstractMapFragment map, View rootView) {
      CheckBox socialWeatherCheckbox = (CheckBox) rootView.findViewById(R.id.checkboxSocialWeatherReports);
      // The social weather toggle appears only when the map has a journalist feed.
      socialWeatherCheckbox.setVisibility(map.hasJournalistFeed() ? View.VISIBLE : View.GONE);
      if (map.hasJournalistFeed()) {
         boolean showSocialWeather = PrefsStore.getBoolean("showSocialWeatherReports");
         socialWeatherCheckbox.setChecked(showSocialWeather);
         socialWeatherCheckbox.setOnCheckedChangeListener(map);
      }
   }

   private void setupStormReportToggle(AbstractMapFragment map, View rootView) {
      CheckBox stormReportCheckbox = (CheckBox) rootView.findViewById(R.id.checkboxStormReports);
      // Storm reports have no feature check, so this toggle is always shown and bound.
      boolean showStormReportLayer = PrefsStore.getBoolean("showStormReports");
      stormReportCheckbox.setChecked(showStormReportLayer);
      stormReportCheckbox.setOnCheckedChangeListener(map);
   }

   /**
    * Callback to handle the fragment being hidden from view.
    */
   @Override
   public void onHiddenChanged(boolean hidden) {
      // Hide the dialog
      if (hidden) {
         // Hiding the fragment closes the dialog instead of leaving it hidden.
         dismiss();
      }
   }

   /**
    * Notify the map fragment that the dialog has been dismissed.
    */
   @Override
   public void onDismiss(DialogInterface dialog) {
      // The map fragment hears about the dismissal before this dialog dismisses itself. The dialog
      // is not removed when it closes only because its view is destroyed, e.g. on rotation.
      AbstractMapFragment map = (AbstractMapFragment) getTargetFragment();
      if (map != null) {
         map.onDismiss(dialog);
      }
      super.onDismiss(dialog);
   }

   /**
    * Dismiss the dialog if the close button is pressed.
    */
   @Override
   public void onClick(View v) {
      dismiss();
   }
}
