package com.valteno.android.common.activity;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's fragment-hosting activities, with the support action bar.
 */
public abstract class WDTBaseFragmentActivity extends AppCompatActivity {
}
