package com.valteno.android.common.fragmentv4;

import android.support.v4.app.Fragment;

/**
 * Base of the app's support-library fragments.
 */
public abstract class BaseFragment extends Fragment {
}
