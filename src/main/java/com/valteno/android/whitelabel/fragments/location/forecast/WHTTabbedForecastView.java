/*
 * Wires the four tab buttons of an inflated forecast layout to one shared click handler, which
 * forwards each click to a single OnTabClickListener. Binding happens once in onFinishInflate, and
 * only when the layout contains both the live radar section and the tab bar.
 */
package com.valteno.android.whitelabel.fragments.location.forecast;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.go.abclocal.kfsn.android.weather.R;

public class WHTTabbedForecastView extends LinearLayout {
    
    private View liveRadarLayout;
    private OnTabClickListener tabListener;
    
    public WHTTabbedForecastView(Context context) {
        super(context);
    }
    
    public WHTTabbedForecastView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.bindTabs();
    }
    
    private void bindTabs(){
        liveRadarLayout = findViewById(R.id.liveRadarOuterLayout);
        
        if(liveRadarLayout != null) {            
            View tabLayout = this.findViewById(R.id.tabs);
            if(tabLayout != null) {
                // The handler field is initialized during construction, so it already exists when
                // onFinishInflate runs; all four buttons must be present inside the tabs view.
                tabLayout.findViewById(R.id.button1).setOnClickListener(tabClickHandler);
                tabLayout.findViewById(R.id.button2).setOnClickListener(tabClickHandler);
                tabLayout.findViewById(R.id.button3).setOnClickListener(tabClickHandler);
                tabLayout.findViewById(R.id.button4).setOnClickListener(tabClickHandler);
            }
        }
    }
    
    // Forwards tab clicks to the registered listener.
    private View.OnClickListener tabClickHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v){
            // The listener is read at click time, so it can be set after inflation; while none is
            // set, clicks are ignored.
            if(WHTTabbedForecastView.this.tabListener != null){
                WHTTabbedForecastView.this.tabListener.onTabClick(v);
            }
        }
    };
    
    /**
     * Sets the handler for when a tab is clicked.
     * @param listener Listener to add.
     */
    public void setOnTabClickListener(OnTabClickListener listener){
        this.tabListener = listener;
    }
    
    /**
     * Interface definition for a callback to be invoked when a
     * tab is clicked.
     */
    public interface OnTabClickListener {
        public void onTabClick(View v);
    }
}
