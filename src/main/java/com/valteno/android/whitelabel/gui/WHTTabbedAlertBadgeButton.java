package com.valteno.android.whitelabel.gui;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.Button;

import com.valteno.android.common.location.WDTLocation;

import unnamed.AlertCountUtil;

/**
 * The alerts tab of the tabbed forecast: its label followed by a badge with the number of the
 * location's alerts, in a colour of its own. No badge shows while there are none.
 */
public class WHTTabbedAlertBadgeButton extends Button {

    private CharSequence label;
    private int badgeCount = 0;
    private int badgeTextColor = Color.WHITE;

    public WHTTabbedAlertBadgeButton(Context context) {
        super(context);
        label = getText();
    }

    public WHTTabbedAlertBadgeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        label = getText();
    }

    public void setBadgeTextColor(int color) {
        badgeTextColor = color;
        showBadge();
    }

    /** Counts the location's alerts as the alerts tab does: lightning counts once. */
    public void updateBadge(WDTLocation location) {
        badgeCount = AlertCountUtil.getCustomAlertCount(location)
                + AlertCountUtil.getHeavyRainAlertCount(location)
                + AlertCountUtil.getTropicalAlertCount(location)
                + AlertCountUtil.getAlertCount(location)
                + (AlertCountUtil.hasLightningAlert(location) ? 1 : 0);
        showBadge();
    }

    private void showBadge() {
        SpannableStringBuilder text = new SpannableStringBuilder(label);
        if (badgeCount > 0) {
            text.append(" ");
            int start = text.length();
            text.append(String.valueOf(badgeCount));
            text.setSpan(new ForegroundColorSpan(badgeTextColor), start, text.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(text);
    }
}
