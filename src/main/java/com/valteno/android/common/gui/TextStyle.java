package com.valteno.android.common.gui;

import android.content.Context;
import android.support.v4.widget.TextViewCompat;
import android.widget.TextView;

/**
 * A text appearance named by its style resource, e.g. "LightText16" for @style/LightText16.
 */
public class TextStyle {

    private final int styleRes;

    public TextStyle(Context context, String styleName) {
        styleRes = context.getResources().getIdentifier(styleName, "style", context.getPackageName());
    }

    /** Gives the view the style's text appearance; an unknown name changes nothing. */
    public void apply(TextView view) {
        if (styleRes != 0) {
            TextViewCompat.setTextAppearance(view, styleRes);
        }
    }
}
