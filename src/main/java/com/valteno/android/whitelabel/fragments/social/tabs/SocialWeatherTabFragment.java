package com.valteno.android.whitelabel.fragments.social.tabs;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;

import com.valteno.android.whitelabel.fragments.social.WHTSocialWeatherFragment;

import java.lang.ref.WeakReference;
import java.util.List;

import unnamed.EventMetadata;
import unnamed.PushMessage;

/**
 * Base of the report's tab fragments. The first tab to attach records the report fragment that
 * holds the tabs, and the tabs reach that live report through the static methods here.
 */
public class SocialWeatherTabFragment extends Fragment {

    private static WeakReference<WHTSocialWeatherFragment> reportRef = new WeakReference<>(null);
    private static String photoSource;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        reportRef = new WeakReference<>((WHTSocialWeatherFragment) getParentFragment());
    }

    private static WHTSocialWeatherFragment report() {
        return reportRef.get();
    }

    /** A condition was picked: the report shows it on its tab and opens the other tabs. */
    public static void selectCondition(Drawable icon, int iconResId, String label, String description) {
        report().setConditions(icon, iconResId, label, description);
    }

    public static void updateTemperature(String label, int temperature) {
        report().setTemperature(label, temperature);
    }

    /**
     * The photo tab's state: its label, the caption, and whether the user has finished with the
     * photo (picked a caption or skipped), which moves the report on to the temperature.
     */
    public static void updatePhoto(String label, String caption, boolean changed) {
        WHTSocialWeatherFragment report = report();
        report.setCaption(caption);
        report.setPhotoInfo(label, null, changed);
    }

    /** "camera" or "library", for the events of the photo. */
    public static void setPhotoSource(String source) {
        photoSource = source;
    }

    public static List<String> getCaptions() {
        return report().getCaptions();
    }

    /** The analytics of the report's feature. */
    public static PushMessage getPushMessage() {
        return report().getAnalytics();
    }

    public static EventMetadata getEventMetadata() {
        return new EventMetadata(photoSource);
    }
}
