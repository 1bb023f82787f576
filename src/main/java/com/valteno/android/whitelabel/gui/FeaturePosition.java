package com.valteno.android.whitelabel.gui;

/**
 * A feature's place in the configured feature groups: its group and its item in that group.
 */
public class FeaturePosition extends Overlay {

    public final int group;

    public FeaturePosition(int group, int item) {
        super(item);
        this.group = group;
    }
}
