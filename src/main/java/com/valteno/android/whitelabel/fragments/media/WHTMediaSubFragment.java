package com.valteno.android.whitelabel.fragments.media;

/**
 * Base of the media sections that show their own feed's posts in a list (blog, Facebook, more
 * apps); everything they share is in MediaSectionFragment.
 */
public abstract class WHTMediaSubFragment extends MediaSectionFragment {
}
