package com.valteno.android.common.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

/**
 * A row of radio buttons shown as joined segments (their look comes from the layout).
 */
public class WDTSegmentedRadioGroup extends RadioGroup {

    public WDTSegmentedRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
