/*
 * Builds a sectioned side navigation list from a MainScreen and turns row taps into content
 * changes. setSources walks the groups and, for each section, fills a pair of parallel lists:
 * title maps for a SimpleAdapter and SidebarItem objects. It registers both with a
 * SectionedAdapter, which calls back into bindRow to fill each row. Location groups list the
 * current location when enabled, every saved location and an optional location-list row; other
 * groups list their features, with settings and support appended to the last group. A row tap
 * records the selection, and showFragment passes the new and previous fragment to the weakly held
 * WHTSidebarInterface. setInterface must run before setSources, because showFragment and
 * attachInterface dereference interfaceRef.
 */
package com.valteno.android.whitelabel.interfaces.sidebar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.go.abclocal.kfsn.android.weather.R;
import com.valteno.android.common.location.WDTLocation;
import com.valteno.android.whitelabel.fragments.location.WHTLocationFragment;
import com.valteno.android.whitelabel.fragments.media.MediaProvider;
import com.valteno.android.whitelabel.fragments.media.WHTMediaFragment;
import com.valteno.android.whitelabel.fragments.settings.WHTSettingsActivity;
import com.valteno.android.whitelabel.fragments.settings.WHTSettingsFragment;
import com.valteno.android.whitelabel.fragments.support.WHTSupportFragment;
import com.valteno.android.whitelabel.gui.WHTLocationAlertBadgeButton;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import unnamed.AppInitializer;
import unnamed.FragmentFactory;
import unnamed.ImageUtils;
import unnamed.MainScreen;
import unnamed.MediaFragment;
import unnamed.ResourceUtil;
import unnamed.StringUtil;
import unnamed.WeatherIconMapper;
import unnamed.AppConfig2;
import unnamed.SectionRowBinder;
import unnamed.SectionedAdapter;
import unnamed.LocationSettings;

/**
 * List of sidebar items grouped into sections
 */
@SuppressLint("ViewConstructor")
public class WHTSidebarListView extends ListView implements SectionRowBinder {

    /**
     * SimpleAdapter pairs these two arrays by index: the value stored under "sidebarItemTitle" is
     * written into the R.id.label view of each row.
     */
    private static final int[] sidebarLabelIds = new int[]{R.id.label};
    private static final String[] sidebarTitleKey = new String[]{"sidebarItemTitle"};

    /**
     * One sidebar row: the fragment to show, plus a location id for location rows. The title and
     * icon id are fixed when the item is built.
     */
    public static class SidebarItem {
        private String locationKey;
        private String title;
        private int iconResId;
        private MediaFragment fragment;
        private String assetId;

        /**
         * fragment must be non-null when location is null, since its title and image are read. For
         * a location row the icon comes from the initializer's icon code, or stays 0 when there is
         * no initializer.
         */
        public SidebarItem(MediaFragment fragment, WDTLocation location) {
            if (location != null) {
                // Only the id is kept; getLocation resolves it again on every call.
                locationKey = location.getId();
            }
            else {
                this.locationKey = null;
            }
            this.fragment = fragment;
            this.title = location != null ? location.getName() : fragment.getTitle();
            this.assetId = location != null ? location.getAssetId() : null;
            this.iconResId = 0;
            renameForWeatherRadio(fragment);
            
            if (location != null) {
            	AppInitializer initializer = location.getInitializer();
            	this.iconResId = initializer != null ? WeatherIconMapper.getIconResId(initializer.getIconCode()) : 0;
            }
            else {
            	String image = this.fragment.getImage();
            	// For example, the image "radar.png" gives the drawable name "interface_radar".
            	// With no image the icon id stays 0.
            	if (image != null) {
            		// The drawable is named after the fragment's image file
                	this.iconResId = ResourceUtil.getIdentifier(StringUtil.concat("interface_", image).replace(".png", ""), "drawable");
            	}
            }
        }
        
        public WDTLocation getLocation() {
        	// Looks the location up in WDTLocationManager on each call, so a row reads the
        	// manager's current entry rather than a copy made at construction.
        	return com.valteno.android.common.location.WDTLocationManager.getInstance().getLocation(locationKey);
        }

        public MediaFragment getFragment() {
            return fragment;
        }

        /**
         * Replaces the Weather Radio upgrade title once Weather Radio is available.
         */
        private boolean renameForWeatherRadio(MediaFragment fragment) {
            boolean ret = false;

            if (!StringUtil.isEmpty(this.title)) {
                // The match is exact and case-sensitive, and it runs after the title has already
                // been chosen from the location or fragment.
                if (this.title.equals("Upgrade to Weather Radio") && AppConfig2.getInstance().hasWeatherRadio()) {
                    ret = true;
                }
                if (ret) {
                    this.title = "Learn about Weather Radio";
                }
            }
            return ret;
        }

    }

    /**
     * Row view last tapped. bindRow relies on selectedPosition instead, because list rows are
     * recycled and this view may be reused for another position.
     */
    private View selectedView;
    /**
     * -1 means no row is selected; it is reset to -1 by every constructor and by setInterface.
     */
    private int selectedPosition;
    /**
     * Fragment currently shown. It stays null until the first showFragment that finds the
     * interface alive.
     */
    private MediaFragment content;
    /**
     * Held weakly so the list does not keep its host alive; every use checks get() for null.
     */
    private WeakReference<WHTSidebarInterface> interfaceRef;
    /**
     * Last WHTLocationFragment passed through addItem. If several are added, the last one wins.
     */
    private WHTLocationFragment locationFragment;

    public WHTSidebarListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.selectedView = null;
        this.selectedPosition = -1;
    }

    public WHTSidebarListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.selectedView = null;
        this.selectedPosition = -1;
    }

    /**
     * The interface is used here only for its activity as the view context. setInterface must
     * still be called to store it.
     */
    public WHTSidebarListView(WHTSidebarInterface sidebarInterface) {
        super(sidebarInterface.getActivity());
        this.selectedView = null;
        this.selectedPosition = -1;
    }
    
    /**
     * Builds a one-entry map in the format SimpleAdapter expects: one map per row, keyed by
     * sidebarItemTitle.
     */
    private static Map<String, String> buildTitleMap(String title) {
        Map<String, String> sidebarItemMap = new HashMap<String, String>();
        sidebarItemMap.put("sidebarItemTitle", title);
        return sidebarItemMap;
    }

    public void setInterface(WHTSidebarInterface sidebarInterface) {
        // Clears content and the selection, so a later setSources shows the default content again.
        this.setChoiceMode(CHOICE_MODE_SINGLE);
        this.setId(android.R.id.list);
        this.content = null;
        this.interfaceRef = new WeakReference<>(sidebarInterface);
        this.selectedView = null;
        this.selectedPosition = -1;
    }

    public MediaFragment getContent() {
        return this.content;
    }
    
    public WHTLocationFragment getLocationFragment() {
    	return this.locationFragment;
    }

    /**
     * Matches only a WHTMediaFragment whose "mediaConfig" argument has a first "feeds" entry whose
     * "type" (the feed's kind, as MediaProvider reads it) is the given accountType. Later feeds
     * are not checked. Returns null when the item is null or nothing matches.
     */
    private MediaFragment findMediaFragmentByAccount(SidebarItem item, String accountType) {
    	if (item != null && WHTMediaFragment.class.isInstance(item.getFragment())) {
    		
    		MediaFragment fragment = null;

			Bundle args = item.getFragment().getArguments();
			if (null != args) {
				Serializable mediaConfig = args.getSerializable("mediaConfig");
				if (null != mediaConfig) {
					// These casts assume mediaConfig is a Map, "feeds" is an ArrayList and its
					// first entry is a Map; any other type throws ClassCastException.
					Map mediaConfigMap = (Map) mediaConfig;
					if (null != mediaConfigMap) {
						ArrayList feeds = (ArrayList) mediaConfigMap.get("feeds");
						if (null != feeds && feeds.size() > 0) {
							Map feedConfig = (Map) feeds.get(0);
							if (null != feedConfig) {
								String feedAccount = (String) feedConfig.get("type");
								if (null != feedAccount && feedAccount.equals(accountType)) {
									fragment = item.getFragment();
								}
							}
						}
					}
				}
			}
			
			return fragment;
		} else {
			return null;
		}
	}
    
    public MediaFragment findFragmentByAccount(String accountType) {
    	// Requires an adapter set by setSources. Scans positions in order, stops at the first
    	// match, and returns null when no row matches.
    	SectionedAdapter adapter = (SectionedAdapter)this.getAdapter();
    	MediaFragment fragment = null;
    	for (int i = 0; i < adapter.getCount() && fragment == null; ++i) {
    		SidebarItem item = (SidebarItem)adapter.getSectionItem(i);
    		fragment = findMediaFragmentByAccount(item, accountType);
    	}

		return fragment;
    }

    private void showFragment(MediaFragment fragment, WDTLocation location) {
        // If the host is gone, nothing changes, including content.
        WHTSidebarInterface whtSidebarInterface = this.interfaceRef.get();
        if (whtSidebarInterface != null) {
            // The previous fragment is passed along so the host can replace it with the new one.
            MediaFragment oldContent = this.content;
            this.content = fragment;
            whtSidebarInterface.showContent(fragment, oldContent, location);
        }
    }

    private void selectDefaultContent(MainScreen mainScreen) {
    	// The default is the first feature of group 0, shown without a location.
    	MediaFragment f = mainScreen.getFeature(0, 0);
        
        if (f != null) {
            showFragment(f, null);
        }
    }

    private void selectItem(int position) {
    	SidebarItem item = (SidebarItem)((SectionedAdapter)this.getAdapter()).getSectionItem(position);
        if (item != null) {
        	showFragment(item.getFragment(), item.getLocation());
		}
        
    }

    /**
     * Location rows bind the badge to their location. Other rows keep a badge only when their
     * first feed is "mediaAlerts" and a media provider exists; otherwise the badge is hidden.
     */
    private void bindAlertBadge(WHTLocationAlertBadgeButton button, SidebarItem item) {
        WDTLocation location = item.getLocation();
        if (location != null) {
            button.setLocation(location);
        }
        else {
            WHTMediaFragment fragment = (WHTMediaFragment)findMediaFragmentByAccount(item, "mediaAlerts");
            if (fragment != null) {
                MediaProvider provider = fragment.getMediaProvider();
                if (provider != null) {
                    provider.setAccountType("mediaAlerts");
                    button.setMediaProvider(provider);
                }
                else {
                    button.setVisibility(View.GONE);
                }
            }
            else {
                button.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void bindRow(View view, int position) {
        // The position is stored in the tag so onRowClickListener can recover which row was
        // tapped.
        view.setTag(Integer.valueOf(position));
        SectionedAdapter groupAdapter = (SectionedAdapter)this.getAdapter();
        SidebarItem item = (SidebarItem)groupAdapter.getSectionItem(position);
        if (item != null) {
            TextView textView = (TextView)view.findViewById(R.id.label);
            ImageView imageView = (ImageView)view.findViewById(android.support.design.R.id.icon);
            WHTLocationAlertBadgeButton alertBadge = (WHTLocationAlertBadgeButton)view.findViewById(R.id.alertBadge);
            textView.setText(item.title);

            ImageView currentLocationIcon = (ImageView)view.findViewById(R.id.currentLocationIcon);
            ImageView assetIcon = (ImageView)view.findViewById(R.id.assetIcon);
            WDTLocation loc = item.getLocation();
            // The current-location marker shows only for a location flagged as the current one; it
            // is hidden on all other rows.
            currentLocationIcon.setVisibility(loc != null ? (loc.isCurrentLocation() ? View.VISIBLE : View.GONE) : View.GONE);
            if (loc != null) {
            	// The asset marker shows when the location has a non-empty asset id.
            	assetIcon.setVisibility(StringUtil.isNotEmpty(loc.getAssetId()) ? View.VISIBLE : View.GONE);
            }

            // The icon is tinted before it is set. A null drawable clears the image view.
            Drawable drawable = ResourceUtil.getDrawable(item.iconResId);
            if (drawable != null) {
                ImageUtils.tintDrawable(drawable, -1, 0);
            }
            imageView.setImageDrawable(drawable);

            // For example, with selectedPosition 3 only row 3 gets the selected color; with -1
            // every row gets the normal color.
            int resid = selectedPosition != -1 && position == selectedPosition ? R.color.sidebarRowBackgroundSelectedColor : R.color.sidebarRowBackgroundColor;
            view.setBackgroundResource(resid);
            alertBadge.setBackgroundResource(resid);

            bindAlertBadge(alertBadge, item);

            // Each row handles its own click rather than relying on ListView item clicks.
            view.setOnClickListener(this.onRowClickListener);
        }
	}

    OnClickListener onRowClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // Highlights the tapped row at once, restores the previous row's color, then shows the
            // item. notifyDataSetChanged rebinds the rows so recycled views take their color from
            // selectedPosition.
            Integer position = (Integer) view.getTag();
            if (selectedPosition != -1) {
                // reset previous selected view
                selectedView.setBackgroundResource(R.color.sidebarRowBackgroundColor);
            }
            view.setBackgroundResource(R.color.sidebarRowBackgroundSelectedColor);
            selectedView = view;
            selectedPosition = position;
            selectItem(position);
            ((SectionedAdapter) getAdapter()).notifyDataSetChanged();
        }
    };

    public void setSources(MainScreen mainScreen) {

        // Builds a new adapter on every call; the selection fields are left as they were.
        int groupCount = mainScreen.getGroupCount();

        SectionedAdapter groupAdapter = new SectionedAdapter(this.getContext(), this);
        for (int group = 0; group < groupCount; ++group) {
            if (mainScreen.isLocationGroup(group)) {
                addLocationSection(mainScreen, groupAdapter, group);
            }
            else {
                addFragmentSection(mainScreen, groupAdapter, group);
            }
        }

        this.setAdapter(groupAdapter);
        // Default content is chosen only when nothing is shown yet, so calling this again keeps
        // the current content.
        if (this.content == null) {
            // go ahead and select the first one
            selectDefaultContent(mainScreen);
        }

        setItemsCanFocus(true);
        setChoiceMode(ListView.CHOICE_MODE_SINGLE);

    }
    
    private void addLocationSection(MainScreen mainScreen, SectionedAdapter groupAdapter, int section) {
        ArrayList<SidebarItem> rowItems = new ArrayList<>();
        LinkedList<Map<String, String>> rowTitleMaps = new LinkedList<>();
        
        // Every row in a location section shares the group's first feature; the location passed to
        // showContent tells the rows apart.
        MediaFragment fragment = mainScreen.getFeature(section, 0);
        
        // When the current location is enabled and known, it becomes the first row of the section.
        if (LocationSettings.isCurrentLocationEnabled()) {
        	// Add "current location"
        	WDTLocation currentLocation = com.valteno.android.common.location.WDTLocationManager.getInstance().getCurrentLocation();
        	
        	if (currentLocation != null) {
        		addItem(fragment, currentLocation, rowItems, rowTitleMaps);
        	}
        }
        
        // Add "location list"
        List<WDTLocation> locations = com.valteno.android.common.location.WDTLocationManager.getInstance().getLocations();
        if (locations != null) {
        	for (WDTLocation location: locations) {
        		addItem(fragment, location, rowItems, rowTitleMaps);
        	}
        }
        
        // The location-list row, when configured, is always the last row of the section.
        addLocationListItem(rowItems, rowTitleMaps);
        
        // Empty sections are not added to the adapter.
        if (rowItems.size() > 0) {
        	// rowTitleMaps and rowItems are parallel lists, because addItem always
        	// appends to both.
        	SimpleAdapter sources = new SimpleAdapter(this.getContext(), rowTitleMaps, R.layout.listitem_sidebar, sidebarTitleKey, sidebarLabelIds);
        	groupAdapter.addSection(mainScreen.getGroupTitle(section), sources, rowItems);
        }
    }
    
    private void addLocationListItem(ArrayList<SidebarItem> rowItems, List<Map<String, String>> rowTitleMaps) {
        // The fragment class name comes from a string resource; an empty name means no
        // location-list row is added.
        String className = ResourceUtil.getString("WHTLocationListFragment");
        if (StringUtil.isNotEmpty(className)) {
            MediaFragment fragment = (MediaFragment)FragmentFactory.createInstance(className);
            attachInterface(fragment);
            addItem(fragment, null, rowItems, rowTitleMaps);
        }
    }

    private void addFragmentSection(MainScreen mainScreen, SectionedAdapter groupAdapter, int section) {
        ArrayList<SidebarItem> rowItems = new ArrayList<>();
        LinkedList<Map<String, String>> rowTitleMaps = new LinkedList<>();

        // One row per child feature, in MainScreen order.
        int numberOfFragmentsForItem = mainScreen.getChildCount(section);
        for (int item = 0; item < numberOfFragmentsForItem; ++item) {
            MediaFragment fragment = mainScreen.getFeature(section, item);
            addItem(fragment, null, rowItems, rowTitleMaps);
        }
        
        // Settings and support are appended only when the last group is a fragment group; a
        // location group in the last place goes through addLocationSection instead.
        if (section == (mainScreen.getGroupCount() - 1)) {
        	addSettingsAndSupport(rowItems, rowTitleMaps);
        }

        if (rowItems.size() > 0) {
            SimpleAdapter sources = new SimpleAdapter(this.getContext(), rowTitleMaps, R.layout.listitem_sidebar, sidebarTitleKey, sidebarLabelIds);
            groupAdapter.addSection(mainScreen.getGroupTitle(section), sources, rowItems);
        }
    }

    private void addSettingsAndSupport(ArrayList<SidebarItem> rowItems, List<Map<String, String>> rowTitleMaps) {
        // The settings row is added only when hasAlerts is true; the support row is always added.
        boolean settings = WHTSettingsActivity.hasAlerts();
        if (settings) {
            MediaFragment fragment = new WHTSettingsFragment();
            addItem(fragment, null, rowItems, rowTitleMaps);
        }
        MediaFragment fragment = new WHTSupportFragment();
        addItem(fragment, null, rowItems, rowTitleMaps);
    }
    
    private void addItem(MediaFragment fragment, WDTLocation loc, ArrayList<SidebarItem> rowItems, List<Map<String, String>> rowTitleMaps) {
        // Uses the same title rule as SidebarItem, so the adapter text matches item.title.
        String title = loc != null ? loc.getName() : fragment.getTitle();
        
        if (fragment instanceof WHTLocationFragment) {
        	locationFragment = (WHTLocationFragment) fragment;
        }
        
        rowTitleMaps.add(buildTitleMap(title));
        rowItems.add(new SidebarItem(fragment, loc));
    }
    
    private void attachInterface(MediaFragment fragment) {
    	WHTSidebarInterface whtSidebarInterface = this.interfaceRef.get();
        // Fragments are wired to the host only while it is alive; a null fragment is skipped.
        if (whtSidebarInterface != null && fragment != null) {
        	fragment.setListener(whtSidebarInterface);
        }
    }
}
