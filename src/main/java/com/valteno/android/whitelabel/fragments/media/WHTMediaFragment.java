/*
 * Builds a media screen from the config's "feeds" list, turning each feed into a section
 * sub-fragment placed inside a layout picked by a config value. Config arrives through setConfig
 * or onConfigLoaded, and both run loadConfig, which builds the MediaProvider, reads the title and
 * resolves the layout resource. onCreateView inflates that layout, whose root must be a
 * MediaLayout, and hands it the provider. onActivityCreated checks the sections for twitter,
 * attaches the sub-fragments in one child transaction, then fills the shared header bar, which is
 * rebuilt each time the fragment is shown again.
 */
package com.valteno.android.whitelabel.fragments.media;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valteno.android.common.location.WDTLocation;
import com.valteno.android.pushlib.WDTPushAlert;
import com.valteno.android.whitelabel.WHTMainActivity;
import com.valteno.android.whitelabel.fragments.media.layouts.MediaLayout;
import com.valteno.android.whitelabel.fragments.media.subfragments.BlogFragment;
import com.valteno.android.whitelabel.fragments.media.subfragments.FacebookFragment;
import com.valteno.android.whitelabel.fragments.media.subfragments.MediaAlertFragment;
import com.valteno.android.whitelabel.fragments.media.subfragments.MoreAppsFragment;
import com.valteno.android.whitelabel.fragments.media.subfragments.TwitterFragment;
import com.valteno.android.whitelabel.fragments.media.subfragments.VideoFragment;
import com.valteno.android.whitelabel.gui.WHTHeaderBar;

import unnamed.DataList;
import unnamed.PushMessageUtils;
import unnamed.FeatureParams;
import unnamed.FragmentUtils;
import unnamed.MediaFragment;
import unnamed.PushMessage;
import unnamed.ResourceUtil;
import unnamed.SocialDataProvider;

public class WHTMediaFragment extends MediaFragment {
    private MediaProvider mediaProvider;

    /**
     * Becomes true in onActivityCreated when any section has type "twitter"; in updateHeaderBar it
     * selects the compose button.
     */
    private boolean hasTwitter = false;

    /**
     * Same object as the inflated root view; it gets the provider, the activity and each
     * sub-fragment, and maps sections to container ids.
     */
    private MediaLayout mediaLayout;

    /**
     * Read from the config's "title" entry by loadConfig; while null, the header bar keeps no
     * title after its reset.
     */
    protected String title = null;

    /**
     * Stays 0 until loadConfig runs, which then leaves it either as a resolved layout or as the
     * default one.
     */
    private int layoutId = 0;

    /**
     * Taken from the twitter sub-fragment, or from the cj sub-fragment when it is the only
     * section, and attached to the header bar button.
     */
    private View.OnClickListener headerClickListener;

    /**
     * Copied from isUploadEnabled of a "cj" section; when true, the upload button is chosen over
     * the twitter compose button.
     */
    private boolean cellJournalist = false;

    @Override
    protected void onConfigLoaded() {
        loadConfig();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        restoreMediaConfig(savedInstanceState);

        // Inflation reads layoutId, so this works only after config has been loaded or restored.
        View view = inflater.inflate(layoutId, container, false);

        // A layout whose root is not a MediaLayout fails here with a ClassCastException.
        mediaLayout = (MediaLayout) view;
        mediaLayout.setMediaProvider(mediaProvider);

        return view;
    }

    @Override
    public String getMediaType() {
        return "Media";
    }

    public MediaProvider getMediaProvider() {
        return mediaProvider;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // hasTwitter only ever moves from false to true in this loop, so one twitter section
        // anywhere is enough.
        int typeCount = mediaProvider.getSectionCount();
        for (int t = 0; t < typeCount; ++t) {
            if (mediaProvider.getSectionType(t).equals("twitter")) {
                hasTwitter = true;
            }
        }

        // The layout gets the activity before loadSubFragments hands it any sub-fragment.
        mediaLayout.setActivity(getActivity());
        loadSubFragments();

        updateHeaderBar();
    }

    protected void updateHeaderBar() {
        // Skipped unless listener reports this screen as active, so an inactive media screen
        // leaves the shared header bar alone.
        if (!listener.isActive()) return;

        WHTMainActivity baseActivity = (WHTMainActivity) getActivity();

        WHTHeaderBar headerBar = baseActivity.getHeaderBar();
        if (headerBar != null) {

            // Clears what an earlier screen put in the bar before this title and button are added.
            headerBar.reset();

            if (title != null) {
                headerBar.setTitle(title);
            }

            // With one section, loadSubFragments hides that section's own header, so its action
            // moves to a bar button. A lone "cj" section with upload enabled gets the upload icon,
            // a lone "twitter" section gets the compose icon, and any other single section gets no
            // button.
            if (mediaProvider.getSectionCount() == 1) {
                // LinearLayout margins are in pixels, so this is 5 px whatever the screen density.
                final int BUTTON_RIGHT_MARGIN = 5;
                if (cellJournalist) {
                    ImageView headerCaptureImageView = new ImageView(getActivity());
                    headerCaptureImageView.setAdjustViewBounds(true);
                    headerCaptureImageView.setImageResource(com.valteno.android.whitelabel.R.drawable.ic_action_upload);
                    headerCaptureImageView.setColorFilter(this.getResources().getColor(com.go.abclocal.kfsn.android.weather.R.color.headerbarButtonColor));
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    params.rightMargin = BUTTON_RIGHT_MARGIN;
                    headerCaptureImageView.setLayoutParams(params);
                    headerBar.addButton(headerCaptureImageView);

                    // When no listener was captured, the button is still added but does nothing on
                    // tap.
                    if (headerClickListener != null) {
                        headerCaptureImageView.setOnClickListener(headerClickListener);
                    }

                }
                else if (hasTwitter) {
                    ImageView headerShareImageView = new ImageView(getActivity());
                    headerShareImageView.setAdjustViewBounds(true);
                    headerShareImageView.setImageResource(com.valteno.android.whitelabel.R.drawable.compose);
                    headerShareImageView.setColorFilter(Color.WHITE);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    params.rightMargin = BUTTON_RIGHT_MARGIN;
                    headerShareImageView.setLayoutParams(params);
                    headerBar.addButton(headerShareImageView);

                    if (headerClickListener != null) {
                        headerShareImageView.setOnClickListener(headerClickListener);
                    }
                }

            }

        }

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (!hidden) {
            // Hiding changes nothing; showing again rebuilds the bar, since other screens may have
            // reset it in the meantime.
            updateHeaderBar();
        }
    }

    /**
     * Maps a section type string to a sub-fragment; an unknown type returns null and the caller
     * skips it. Each fragment that is created is linked to this parent, bound to its data
     * provider, title and icon, and given the media request when one exists.
     */
    private MediaSectionFragment createSubFragment(String type, SocialDataProvider socialDataProvider, String title, String icon) {
        MediaSectionFragment subFragment = null;

        if (isVideoType(type)) {
            subFragment = FragmentUtils.createFragment("Video");
        }
        else if (isLiveVideoType(type)) {
            subFragment = new VideoFragment();
        }
        else if (isCellJournalistType(type)) {
            subFragment = FragmentUtils.createFragment("CellJournalist");

        }
        else if (isFacebookType(type)) {
            subFragment = new FacebookFragment();
        }
        else if (isTwitterType(type)) {
            subFragment = new TwitterFragment();

        }
        else if (isRssType(type)) {
            subFragment = new BlogFragment();

        }
        else if (isMediaAlertsType(type)) {
            subFragment = new MediaAlertFragment();

        }
        else if (isAppStoreType(type)) {
            subFragment = new MoreAppsFragment();

        }

        if (subFragment != null) {
            subFragment.setParentFragment(this);
            // The data provider itself is passed as the bound item.
            subFragment.bindItem(socialDataProvider, title, icon);
            PushMessage pushMessage = getMediaRequest();
            if (pushMessage != null) {
                subFragment.setSectionConfig(pushMessage);
            }
        }

        return subFragment;
    }

    /**
     * Every section goes into one child transaction that is committed once at the end; nothing
     * happens while mediaProvider is null.
     */
    private void loadSubFragments() {
        if (mediaProvider != null) {
            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();

            int sections = mediaProvider.getSectionCount();

            // A single section shows no header of its own, because updateHeaderBar puts its action
            // in the bar instead.
            boolean hideHeader = sections == 1;

            for (int s = 0; s < sections; ++s) {
                String sectionType = mediaProvider.getSectionType(s);
                SocialDataProvider socialDataProvider = mediaProvider.getDataProvider(s);
                String title = mediaProvider.getTitle(s);
                String icon = mediaProvider.getIcon(s);
                // With several "cj" sections, the last one's upload flag is the one kept.
                if (sectionType.equals("cj")) {
                    cellJournalist = mediaProvider.isUploadEnabled(s);
                }

                MediaSectionFragment subFragment = createSubFragment(sectionType, socialDataProvider, title, icon);

                if (subFragment != null) {

                    if (hideHeader) {
                        subFragment.hideHeader();
                    }

                    mediaLayout.setMediaSubFragment(subFragment);

                    // Each type that createSubFragment recognises lands in one of the three
                    // branches, and each branch sets ADAPTER and marks data set. Only the cj and
                    // twitter branches also capture the header listener.
                    boolean adapterType = isVideoType(sectionType) || isLiveVideoType(sectionType) || isFacebookType(sectionType) ||
                            isRssType(sectionType) || isMediaAlertsType(sectionType) || isAppStoreType(sectionType);

                    if (adapterType) {
                        subFragment.setDisplayType(MediaSectionFragment.DisplayType.ADAPTER);
                        subFragment.markDataSet();
                    }
                    else if (isCellJournalistType(sectionType)) {
                        subFragment.setDisplayType(MediaSectionFragment.DisplayType.ADAPTER);
                        subFragment.markDataSet();

                        if (sections == 1) {
                            headerClickListener = subFragment.getHeaderClickListener();
                        }

                    }
                    else if (isTwitterType(sectionType)) {
                        // Captured whatever the section count, and the last twitter section wins,
                        // but updateHeaderBar uses it only when there is exactly one section.
                        headerClickListener = subFragment.getHeaderClickListener();

                        subFragment.setDisplayType(MediaSectionFragment.DisplayType.ADAPTER);
                        subFragment.markDataSet();
                    }

                    int containerId = mediaLayout.getLayoutIdFor(subFragment, sectionType);
                    // A container id of 0 means the layout has no slot for this section, so the
                    // fragment is built but never added.
                    if (containerId != 0) {
                        FragmentUtils.addFragment(ft, getActivity(), subFragment, subFragment.getTag(), containerId);
                    }
                }
            }

            // The commit is asynchronous, so the sub-fragments attach after this method returns.
            ft.commit();
        }
    }

    /**
     * Does nothing while mediaConfig is null. For example, collectionLayoutPhone "Grid" looks up
     * the layout "media_layout_grid", and if that name resolves to 0 the default layout is used.
     * Without "feeds", mediaProvider keeps its earlier value.
     */
    public void loadConfig() {
        if (mediaConfig != null) {
            PushMessage dataMessage = mediaConfig.getData();
            DataList feeds = PushMessageUtils.getList(dataMessage, "feeds");

            if (feeds != null) {
                mediaProvider = new MediaProvider(feeds);
            }

            // Overwritten on every call and may become null.
            title = PushMessageUtils.getString(dataMessage, "title");

            String collectionLayoutPhone = mediaConfig.getConfigValue("collectionLayoutPhone");
            if (collectionLayoutPhone != null) {
                layoutId = ResourceUtil.getIdentifier(String.format("media_layout_%s", collectionLayoutPhone.toLowerCase()), "layout");
            }

            // A layoutId resolved by an earlier call is kept when collectionLayoutPhone is absent.
            if (layoutId == 0) {

                layoutId = com.go.abclocal.kfsn.android.weather.R.layout.media_layout_default;
            }
        }
    }

    /**
     * Takes the config and reads feeds, title and layout from it with loadConfig.
     */
    @Override
    public void setConfig(FeatureParams config) {
        super.setConfig(config);
        loadConfig();
    }

    public void handlePushAlert(WDTPushAlert pushAlert, WDTLocation pushedLoc) {
        String sectionType = mediaProvider.getSectionType(0);
        if (!isMediaAlertsType(sectionType)) return;

    }



    /**
     * Each check puts the literal first, so a null type yields false instead of throwing.
     */
    private static boolean isVideoType(String sectionType) {
        return "video".equals(sectionType);
    }

    private static boolean isLiveVideoType(String sectionType) {
        return "liveVideo".equals(sectionType);
    }

    private static boolean isCellJournalistType(String sectionType) {
        return "cj".equals(sectionType);
    }

    private static boolean isFacebookType(String sectionType) {
        return "facebook".equals(sectionType);
    }

    private static boolean isTwitterType(String sectionType) {
        return "twitter".equals(sectionType);
    }

    private static boolean isRssType(String sectionType) {
        return "rss".equals(sectionType);
    }

    private static boolean isMediaAlertsType(String sectionType) {
        return "mediaAlerts".equals(sectionType);
    }

    private static boolean isAppStoreType(String sectionType) {
        return "appStore".equals(sectionType);
    }


}
