package com.valteno.android.common.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;

import com.go.abclocal.kfsn.android.weather.R;

/**
 * A check box with a third state, pending (indeterminate), shown while its setting is on its way
 * to a server. Setting the checked state ends the pending state. A tap toggles it while it is
 * clickable.
 */
public class WDTTriStateCheckBox extends CheckedTextView {

    private boolean indeterminate;
    private CompoundButton.OnCheckedChangeListener listener;

    public WDTTriStateCheckBox(Context context) {
        super(context);
        init();
    }

    public WDTTriStateCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setClickable(true);
        updateMark();
    }

    /**
     * Told when the checked state changes; the button given is null, as this is no CompoundButton.
     */
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void setChecked(boolean checked) {
        boolean changed = checked != isChecked();
        indeterminate = false;
        super.setChecked(checked);
        updateMark();
        if (changed && listener != null) {
            listener.onCheckedChanged(null, checked);
        }
    }

    /** Shows the box pending until a state is set. */
    public void markPending() {
        setIndeterminate(true);
    }

    public void setIndeterminate(boolean indeterminate) {
        this.indeterminate = indeterminate;
        updateMark();
    }

    public boolean isIndeterminate() {
        return indeterminate;
    }

    @Override
    public boolean performClick() {
        toggle();
        return super.performClick();
    }

    private void updateMark() {
        setCheckMarkDrawable(indeterminate ? R.drawable.tristate_pending : R.drawable.tristate_check);
    }
}
