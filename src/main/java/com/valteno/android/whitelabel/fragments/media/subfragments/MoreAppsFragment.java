/*
 * Lists apps from MoreAppsData, either as a list through AppsAdapter or as a row of blocks. Each
 * entry shows its name and an icon, whose URL is built from the feed server URL and the package
 * name. When isDataSet() is true, loadDescriptions fetches each app's description text over HTTP.
 * Each result goes into the descriptions map, and straight into the row tagged "apptext_" plus the
 * package name, if that row is on screen. Rows bound later read the map. Picking an entry launches
 * the app if it is installed, and opens its Play Store page otherwise.
 */
package com.valteno.android.whitelabel.fragments.media.subfragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.go.abclocal.kfsn.android.weather.R;
import com.squareup.picasso.Picasso;
import com.valteno.android.common.application.WDTBaseApplication;
import com.valteno.android.whitelabel.application.WHTApplication;
import com.valteno.android.whitelabel.fragments.media.WHTMediaSubFragment;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import unnamed.AppConfig;
import unnamed.ByteArrayCallback;
import unnamed.ConfigUtils;
import unnamed.MoreAppsData;

public class MoreAppsFragment extends WHTMediaSubFragment {

    // Views.
    private ListView listView;
    private LinearLayout blockLayout;

    // Data.
    private MoreAppsData appsData;
    private HashMap<String, Bitmap> bitmaps;
    private HashMap<String, String> descriptions;
    
    private AppsAdapter adapter = null;

    /*
     * LifeCycle.
     */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View contentView = null;
		// Both maps are recreated with each view, so fetched descriptions and bitmaps do not
		// outlive the view.
		bitmaps = new HashMap<String, Bitmap>();
		descriptions = new HashMap<String, String>();

		switch (super.getDisplayType()) {
		case ADAPTER:
			contentView = inflater.inflate(R.layout.fragment_more_apps_details_list, container, false);
            this.listView = createListView(R.id.moreGreatAppsListView, contentView, appsData);
            listView.setOnItemClickListener(offsetItemClickListener);
            // In the preview the adapter shows only one row, so the divider is removed.
            if (!isDataSet()) {
            	this.listView.setDividerHeight(0);
            }
			break;

		case CUSTOM_BLOCK:
			contentView = inflater.inflate(R.layout.fragment_more_apps_block, container, false);
			blockLayout = (LinearLayout)contentView.findViewById(R.id.mediaMoreAppsBlockContentLayout);
		break;

		default:
			break;
		}

		if (contentView == null) {
			throw new RuntimeException("Layout not defined for WHTAppsFragment");
		}
		super.bindSectionViews(contentView);
		return contentView;
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        ((WHTApplication)WDTBaseApplication.getInstance()).setRefreshOnResume(false);
	}

    @Override
    public void onResume() {
        super.onResume();
        // This reads the bound data, so bindItem must have run before the fragment resumes.
        this.appsData.setResumed(true);
    }

    /**
     * An adapter is built once per list view around the list returned by getApps(); later calls
     * only notify, so updates must land in that same list. If getApps() returns null no adapter is
     * set, and the next call tries again.
     */
    private void updateAdapter() {
        if (this.listView.getAdapter() == null) {
            final ArrayList<MoreAppsData.AppEntry> apps = this.appsData.getApps();
            if (apps != null) {
                adapter = new AppsAdapter(this, R.layout.listitem_more_apps, apps);
                this.listView.setAdapter(adapter);
            }
        } else {
            adapter.notifyDataSetChanged();
        }
    }

	@Override
	protected void refreshCustomBlockLayout(List<?> elements) {
		// Null or empty input leaves the existing block views untouched.
		if (getActivity() == null || elements == null || elements.size() <= 0) {
			return;
		}
		
		loadDescriptions();

		final boolean isTablet = ConfigUtils.isTablet();

		// A tablet shows one block and a phone two. A phone with a single entry shows one block.
		int maxBlocks = isTablet ? 1 : 2;
		if (elements.size() < maxBlocks) {
			maxBlocks = elements.size();
		}

		// The blocks share the row equally: two blocks get weight 0.5 each, one block gets 1.0.
		// The single params object is shared by all block views.
		final float layoutWeight = 1.0f / maxBlocks;
		final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.weight = layoutWeight;

		blockLayout.removeAllViews();
		
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		for (int i = 0; i < maxBlocks; i++) {
			final View blockView = inflater.inflate(R.layout.listitem_more_apps_block, blockLayout, false);
			blockView.setLayoutParams(layoutParams);
			
			final ImageView appIcon = (ImageView) blockView.findViewById(R.id.appIcon);
			final TextView appName = (TextView) blockView.findViewById(R.id.appName);
			final MoreAppsData.AppEntry entry = (MoreAppsData.AppEntry) elements.get(i);
			
			appName.setText(entry.name);
			// The tag lets the icon view be found by package name.
			appIcon.setTag("appicon_" + entry.packageName);
			// The icon URL is the feed server URL followed by the app's folder under
			// more_great_apps.
			String iconUrl = String.format("%s/clients/main/more_great_apps/%s/icon.png", AppConfig.getInstance().getString("feedServerUrl"), entry.packageName);
			Picasso.with(getActivity()).load(iconUrl).into(appIcon);
			
			blockLayout.addView(blockView);
		}
	}


	@Override
	protected void refreshAdapterLayout(List<?> elements) {
		if (getActivity() == null) {
			return;
		}
        // A single entry needs no divider between rows.
        if (elements.size() == 1 && this.listView != null) {
            listView.setDividerHeight(0);
        }

        // Descriptions are requested before the adapter is set up. Replies come back later and
        // either fill a row that is already visible, or wait in the map for getView.
        loadDescriptions();
        updateAdapter();
	}

    private void loadDescriptions() {
        List<MoreAppsData.AppEntry> apps = this.appsData.getApps();
        if (apps == null) {
            return;
        }
        for (final MoreAppsData.AppEntry entry: apps) {
            // Descriptions are fetched only in the detailed form; the preview makes no requests.
            if (isDataSet()) {
                String url = String.format("%s/clients/main/more_great_apps/%s/desc.txt", AppConfig.getInstance().getString("feedServerUrl"), entry.packageName);
                Request request = new Request.Builder().url(url).build();
                ByteArrayCallback callback = new ByteArrayCallback(true) {
                    @Override
                    public void onSuccess(Call call, Response response, byte[] bytes) {
                        String desc = new String(bytes);
                        descriptions.put(entry.packageName, desc);
                        ViewGroup parentView = null;
                        // In block form there is no list view, so the lookup searches the block
                        // layout instead.
                        if (MoreAppsFragment.this.listView == null) {
                            parentView = MoreAppsFragment.this.blockLayout;
                        } else {
                            parentView = MoreAppsFragment.this.listView;
                        }
                        // Finds no view when the matching row is not currently bound, and then the
                        // text appears from the map once getView binds it.
                        final TextView textView = (TextView)parentView.findViewWithTag("apptext_" + entry.packageName);
                        if (textView != null) {
                            textView.setVisibility(View.VISIBLE);
                            textView.setText(desc);
                        }
                    }

                    @Override
                    public void onFailure(Call call, Response response, IOException e) {

                    }
                };
                Call call = WHTApplication.getInstance().getHttpClient().newCall(request);
                call.enqueue(callback);
            }
        }
    }


	@Override
	public void bindItem(Object item, String title, String icon) {
		this.appsData = (MoreAppsData) item;
		super.setupSection(title, icon, appsData);
	}

	@Override
	protected void onHeaderClicked() {
	}

	@Override
	protected void onItemSelected(int position) {
		// The position is resolved through the adapter, so it must match the list's rows.
		final MoreAppsData.AppEntry entry = adapter.getItem(position);
		final Intent intent;
		// Installed apps are started from their launch intent; the others open their Play Store
		// page.
		if (entry.installed) {
            intent = WHTApplication.getInstance().getPackageManager().getLaunchIntentForPackage(entry.packageName);
		} else {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + entry.packageName));
		}
		startActivity(intent);
	}
	
	@Override
	public View.OnClickListener getHeaderClickListener() {
		// Override to provide a valid listener
		return null;
	}

    /**
     * Holds the host weakly and, as in the list above, reads its descriptions map while binding
     * rows.
     */
    private static class AppsAdapter extends ArrayAdapter<MoreAppsData.AppEntry> {
        private WeakReference<MoreAppsFragment> hostRef;
        private LayoutInflater inflater;
        private int layoutRes = 0;

        public AppsAdapter(final MoreAppsFragment host, int resource, List<MoreAppsData.AppEntry> elements) {
            super(host.getActivity(), resource, elements);
            this.hostRef = new WeakReference<>(host);
            this.inflater = (LayoutInflater) host.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.layoutRes = resource;
        }

        @Override
        public int getCount() {
            final MoreAppsFragment host = hostRef.get();
            // Once the fragment is collected the list reports no rows.
            if (host == null) {
                return 0;
            }
            int count = super.getCount();
            if (!host.isDataSet()) {
                // In the preview at most one app is listed: 4 entries give 1 row.
                count = count > 1 ? 1 : count;
            }
            return count;
        }

        private static class AppViewHolder {
            ImageView iconView;
            ImageView imageView;
            TextView descView;
            TextView buttonView;
            TextView titleView;

        }

        @Override
        public View getView (int position, View convertView, ViewGroup parent) {
            AppViewHolder holder;
            if (convertView == null) {
                holder = new AppViewHolder();
                convertView = this.inflater.inflate(this.layoutRes, parent, false);
                holder.iconView = (ImageView)convertView.findViewById(R.id.appIcon);
                holder.imageView = (ImageView)convertView.findViewById(R.id.appImage);
                holder.titleView = (TextView)convertView.findViewById(R.id.appName);
                holder.buttonView = (TextView)convertView.findViewById(R.id.appButton);
                holder.descView = (TextView)convertView.findViewById(R.id.appDescText);
                convertView.setTag(holder);

            } else {
                holder = (AppViewHolder)convertView.getTag();
            }
            final MoreAppsData.AppEntry entry = getItem(position);
            holder.titleView.setText(entry.name);
            // The button label follows the installed flag.
            String buttonText = entry.installed ? "Open" : "Get App";
            holder.buttonView.setText(buttonText);

            final MoreAppsFragment host = this.hostRef.get();
            if (host != null) {
                // These tags are what the description callbacks use to find a row's views by
                // package name.
                holder.iconView.setTag("appicon_" + entry.packageName);
                holder.iconView.setVisibility(View.VISIBLE);
                holder.descView.setTag("apptext_" + entry.packageName);
                // Shows the description if it has already arrived. If not, the map has no entry,
                // the text is null, and the view is still shown.
                holder.descView.setText(host.descriptions.get(entry.packageName));
                holder.descView.setVisibility(View.VISIBLE);
                // The large app image is always hidden in this list.
                holder.imageView.setVisibility(View.GONE);

                String iconUrl = String.format("%s/clients/main/more_great_apps/%s/icon.png", AppConfig.getInstance().getString("feedServerUrl"), entry.packageName);
                Picasso.with(host.getActivity()).load(iconUrl).into(holder.iconView);
            }
            return convertView;
        }

    }
}
