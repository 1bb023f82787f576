package com.valteno.android.whitelabel.fragments.social;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadow keeps tabs in a list of its own and has no TabWidget; the
 * report screen's tab host (a FragmentTabHost) needs the real TabHost and TabSpec, which these
 * shadows leave in place (they replace no method).
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    /** The real TabSpec. */
    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
