package com.valteno.android.whitelabel.fragments.map;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.go.abclocal.kfsn.android.weather.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.AppConfig2;
import unnamed.ResourceUtil;

/**
 * A Weather Overlays list view that loads the custom checked items layout.
 * 
 */
public class WHTWeatherOverlaysListView extends ListView {
    /**
     * The two lists are parallel: the label at index i belongs to the key at index i.
     */
    List<String> overlayLabels;
    List<String> overlayKeys;

    public WHTWeatherOverlaysListView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // Load overlays only if not in edit mode.
        if (!this.isInEditMode()) {
            this.loadOverlays(context);
        }
    }
    
    public void loadOverlays(final Context context){
        

        // A fresh mutable copy on each call, so the add and remove below never touch the resource
        // array and every reload starts from it.
        this.overlayKeys = this.getMapOverlays();
        if (AppConfig2.getInstance().isOpsOverlayEnabled()) {
            if (!this.overlayKeys.contains("wxopshazards")) {
                // Inserted as the second row. This needs at least one configured overlay,
                // otherwise add throws IndexOutOfBoundsException.
                this.overlayKeys.add(1, "wxopshazards");
            }
        } else {
            this.overlayKeys.remove("wxopshazards");
        }

        this.overlayLabels = new ArrayList<>();

        // Create internationalizable strings and put in array with data
        for (final String s : this.overlayKeys) {
            final String overlayLabel = ResourceUtil.getLabel(s);
            this.overlayLabels.add(overlayLabel);
        }

        final ArrayAdapter<String> adapter =
                new ArrayAdapter<>(context, R.layout.listitem_sectioned, this.overlayLabels);
        this.setAdapter(adapter);
        this.setItemsCanFocus(false);
        this.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    private List<String> getMapOverlays() {
        final String[] overlaysArray = ResourceUtil.getStringArray(R.array.whtOverlayGroups);
        return new ArrayList<String>(Arrays.asList(overlaysArray));
    }

    public String getOverlayKey(final int position) {
        return this.overlayKeys.get(position);
    }

    public void setCheckedItem(final String overlayCode) {

        /// Get correct internationalized label
        final String overlayLabel = ResourceUtil.getLabel(overlayCode);

        // Search for corresponding product/overlay
        boolean found = false;
        int index = 0;
        int count = this.overlayLabels.size();
        // The first match wins. If no label matches, index ends equal to count and no row is checked.
        while (!found && index < count) {
            if (this.overlayLabels.get(index).equals(overlayLabel)) {
                found = true;
            } else {
                index++;
            }
        }

        // Display selected label
        if (found) {
            this.setItemChecked(index, true);
            this.setSelection(index);
        }
    }
}
