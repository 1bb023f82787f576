package com.valteno.android.whitelabel.fragments.media.layouts;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.go.abclocal.kfsn.android.weather.R;
import com.valteno.android.whitelabel.fragments.media.MediaProvider;
import com.valteno.android.whitelabel.fragments.media.MediaSectionFragment;

import java.util.HashMap;
import java.util.Map;

/**
 * Default layout implementation that configures a
 * scrollview/linearlayout to house media elements
 */
public class WHTMediaLayoutDefault extends RelativeLayout implements MediaLayout {

    /**
     * Ids start at 1, because the counter is incremented before each use, so 0 is never handed out
     * as a section id.
     */
    private int nextLayoutId = 0;
    private LinearLayout mediaContainer;

    /**
     * The height of each section: fixed in the scrolling column, so that each section's list shows
     * its rows and scrolls within it; wrapped in the non-scrolling one.
     */
    private int sectionHeight;

    /**
     * Maps each fragment to the id of the section created for it. An entry is overwritten when its
     * section can no longer be found in the container.
     */
    private Map<Fragment, Integer> fragmentLayoutIds =
            new HashMap<Fragment, Integer>();


    /*
        Layout framework
     */

    public WHTMediaLayoutDefault(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WHTMediaLayoutDefault(Context context) {
        super(context);
    }


    /*
        MediaLayout implementation
     */

    @Override
    public void setActivity(Activity activity) {
    }

    @Override
    public void setMediaProvider(MediaProvider provider) {
        // Layout type 1 selects the non-scrolling container, and any other value selects the
        // scrolling one. This must run before getLayoutIdFor, which reads mediaContainer.
        int sourceId = provider.getLayoutType() == 1 ? R.id.noScrollViewContentLayout : R.id.contentLayout;
        mediaContainer = (LinearLayout)findViewById(sourceId);
        sectionHeight = provider.getLayoutType() == 1 ? LinearLayout.LayoutParams.WRAP_CONTENT
                : getResources().getDimensionPixelSize(R.dimen.media_section_height);
    }

    @Override
    public void setMediaSubFragment(MediaSectionFragment mediaSubFragment) {

    }

    /**
     * Returns the id of a section view inside the container for this fragment. A fragment keeps
     * the same id while its section is still in the container; otherwise a new full-width section
     * is appended at the end and its id is returned.
     */
    @Override
    public int getLayoutIdFor(Fragment fragment, String sectionName) {
        Integer frameLayoutId = fragmentLayoutIds.get(fragment);
        int foundValidId = 0;

        // reuse the fragment's section if it is still attached, otherwise add a new one
        if (frameLayoutId != null &&
            mediaContainer.findViewById(frameLayoutId) != null) {
            foundValidId = frameLayoutId;
        } else {
            // Every new section takes a fresh id, even when it replaces one that went missing. For
            // example, after ids 1 to 3, re-requesting a fragment whose section was removed yields
            // 4.
            nextLayoutId++;
            LinearLayout fragmentSection = new LinearLayout(mediaContainer.getContext());
            LinearLayout.LayoutParams layoutParams =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, sectionHeight);
            fragmentSection.setLayoutParams(layoutParams);
            fragmentSection.setId(nextLayoutId);
            mediaContainer.addView(fragmentSection);
            fragmentLayoutIds.put(fragment, nextLayoutId);
            foundValidId = fragmentSection.getId();
        }

        return foundValidId;
    }

}
