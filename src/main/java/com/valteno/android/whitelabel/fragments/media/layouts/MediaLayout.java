package com.valteno.android.whitelabel.fragments.media.layouts;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.valteno.android.whitelabel.fragments.media.MediaProvider;
import com.valteno.android.whitelabel.fragments.media.MediaSectionFragment;

/**
 * The root view of a media_layout_* resource: it places the sections of the media screen.
 */
public interface MediaLayout {

    void setActivity(Activity activity);

    /** Called first, before any section is placed. */
    void setMediaProvider(MediaProvider provider);

    void setMediaSubFragment(MediaSectionFragment mediaSubFragment);

    /** The id of the view that holds the fragment's section, or 0 when there is no slot for it. */
    int getLayoutIdFor(Fragment fragment, String sectionName);
}
