package com.valteno.android.whitelabel.gui;

/**
 * Where a feature sits in the interface: its position among its page's configured items.
 */
public class Overlay {

    public final int position;

    public Overlay(int position) {
        this.position = position;
    }
}
