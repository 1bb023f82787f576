/*
 * Shows the alerts of a MediaAlertProvider as a media section, either as a ListView backed by the
 * inner MediaAlertAdapter or as rows inflated into a LinearLayout, chosen by getDisplayType in
 * onCreateView. bindItem has to run before the view is created and resumed, because onCreateView,
 * onResume, onPause and the observer all read alertSource. Between onResume and onPause an
 * Observer on the provider toggles the empty prompt and notifies the adapter. For a full data set,
 * loadMessages requests the text of each alert that is not yet in messageCache through
 * PushManager, and getView reads that cache when it binds rows.
 */
package com.valteno.android.whitelabel.fragments.media.subfragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.go.abclocal.kfsn.android.weather.R;
import com.valteno.android.pushlib.PushManager;
import com.valteno.android.whitelabel.fragments.media.MediaSectionFragment;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import unnamed.FragmentUtils;
import unnamed.MediaAlert;
import unnamed.MediaAlertProvider;
import unnamed.PushMessage;
import unnamed.PushMessageUtils;

/**
 * Media section listing {@link MediaAlert} entries.
 */
public class MediaAlertFragment extends MediaSectionFragment {
	
	/**
	 * Assigned by bindItem and dereferenced without a null check in onPause and updateEmptyState,
	 * so bindItem must come first.
	 */
	private MediaAlertProvider alertSource;

	/**
	 * Set only in ADAPTER mode; it stays null in CUSTOM_BLOCK mode, which is why updateEmptyState
	 * checks it.
	 */
	private ListView alertListView;
	/**
	 * Found in onActivityCreated, so updateEmptyState cannot run before then.
	 */
	private View emptyPrompt;
	/**
	 * Set only in CUSTOM_BLOCK mode.
	 */
	private LinearLayout alertsBlockLayout;
	private MediaAlertAdapter adapter;

	/** Cache for media alert text loaded from {@link PushManager} */
	final HashMap<Integer, String> messageCache = new HashMap<>();
	
	/**
	 * Fires when the provider notifies its observers, which only happens while this is registered
	 * between onResume and onPause; the attachment check keeps a detached fragment from redrawing
	 * its list.
	 */
	private Observer alertObserver = new Observer() {
		@Override
		public void update(Observable observable, Object data) {
			updateEmptyState();
			if (adapter != null && FragmentUtils.isFragmentAdded(MediaAlertFragment.this)) {
				adapter.notifyDataSetChanged();
			}
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater li, ViewGroup container, Bundle savedInstanceState) {
		View rootView = null;
		
		// Any display type other than these two leaves rootView null and ends in the exception
		// below.
		switch (getDisplayType()) {
		case ADAPTER:
			rootView = li.inflate(R.layout.fragment_media_alert_details_list, container, false);
			alertListView = createListView(R.id.mediaAlertsListView, rootView, alertSource);
			alertListView.setOnItemClickListener(offsetItemClickListener);

			// Outside a full data set the list shows at most one item, so no divider is needed
			if (!isDataSet()) {
				alertListView.setDividerHeight(0);
			}
			break;
		case CUSTOM_BLOCK:
			rootView = li.inflate(R.layout.fragment_media_alert_block, container, false);
			alertsBlockLayout = (LinearLayout)rootView.findViewById(R.id.mediaAlertsBlockContentLayout);
			break;
		}

		if (rootView == null) {
			throw new RuntimeException("Layout not defined for WHTMediaAlertListFragment");
		}

		// Runs for both layouts, after the mode-specific views have been found.
		bindSectionViews(rootView);

		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// updateEmptyState calls setVisibility on this without a null check, so both layouts are
		// expected to contain noAlertsPrompt.
		emptyPrompt = getView().findViewById(R.id.noAlertsPrompt);
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// The adapter is built only when the list view has none yet, so repeated resumes keep the
		// same adapter.
		setupAdapter();
		updateEmptyState();

		// The observer is registered before refresh so that whatever the refresh triggers reaches
		// it.
		alertSource.addObserver(alertObserver);
		if (alertSource != null) {
			alertSource.refresh(true);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Mirrors onResume, so a paused fragment receives no provider updates.
		alertSource.deleteObserver(alertObserver);
	}
	
	@Override
	protected void refreshCustomBlockLayout(final List<?> data) {
		// The inflater comes from the activity, so nothing is done while detached.
		if (this.getActivity() == null) {
			return;
		}

		final LayoutInflater inflater = (LayoutInflater)this.getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View listItemView;
		TextView subjectView;
		TextView textView;
		this.alertsBlockLayout.removeAllViews();

		for (final MediaAlert item: (List<MediaAlert>)data) {
			listItemView = inflater.inflate(R.layout.listitem_media_alert, this.alertsBlockLayout, false);
			subjectView = (TextView)listItemView.findViewById(R.id.mediaAlertSubject);
			textView = (TextView)listItemView.findViewById(R.id.mediaAlertText);
			subjectView.setText(item.getSubject());
			textView.setVisibility(View.GONE);
			this.alertsBlockLayout.addView(listItemView);
		}
	}

	@Override
	protected void refreshAdapterLayout(List<?> data) {
		if (this.getActivity() == null) {
			return;
		}

		// A single entry needs no divider even in a full data set.
		if (data.size() == 1 && alertListView != null) {
			alertListView.setDividerHeight(0);
		}

		// Creates the adapter here if onResume could not because the provider list was null then.
		setupAdapter();
		// Requests any missing message text before the list is redrawn with what is already
		// cached.
		loadMessages();
		this.adapter.notifyDataSetChanged();
	}

	
	/**
	 * Runs only for a full data set, the only mode whose rows show message text. Example: alert id
	 * 42 is not cached, so "42" is requested; on success the reply's "id" and "message" are stored
	 * as messageCache[42], and the text view tagged 42, if still on screen, gets the text at once.
	 * A row recycled for another alert carries another tag, so it is not written. On error nothing
	 * is cached, so the next call requests the id again.
	 */
	private void loadMessages() {
		if (isDataSet()) {
			List<MediaAlert> alerts = alertSource.getAlerts();
			for (MediaAlert alert : alerts) {
				if (!messageCache.containsKey(alert.getId())) {
					PushManager.getInstance().requestMessage(String.valueOf(alert.getId()), new PushManager.PushCallback() {
						@Override
						public void onComplete(PushMessage pushMessage, IOException error) {
							if (error == null) {
								final int id = PushMessageUtils.getInt(pushMessage, "id");
								final String message = PushMessageUtils.getString(pushMessage, "message");
								messageCache.put(id, message);

								TextView messageView = (TextView)alertListView.findViewWithTag(id);
								if (messageView != null && isDataSet()) {
									messageView.setText(message);
									messageView.requestLayout();
								}
							}
						}
					});
				}
			}
		}
	}

	/**
	 * Exactly one of prompt and list is shown: a count of 0 shows the prompt and hides the list, a
	 * count of 3 does the reverse. In CUSTOM_BLOCK mode only the prompt is toggled.
	 */
	private void updateEmptyState() {
		int alertsSize = alertSource.getCount();
		int emptyVisibility = alertsSize == 0 ? View.VISIBLE : View.GONE;
		int listVisibility = alertsSize != 0 ? View.VISIBLE : View.GONE;

		emptyPrompt.setVisibility(emptyVisibility);
		if (alertListView != null) {
			alertListView.setVisibility(listVisibility);
		}
	}

	/**
	 * The && stops alertListView from being read outside ADAPTER mode. A null alert list sets no
	 * adapter, so a later call tries again. ArrayAdapter keeps the list it is given, so
	 * notifyDataSetChanged shows changes made to that list object.
	 */
	private void setupAdapter() {
		if (getDisplayType() == DisplayType.ADAPTER && alertListView.getAdapter() == null) {
			List<MediaAlert> alerts = alertSource.getAlerts();
			if (alerts != null) {
				adapter = new MediaAlertAdapter(this, R.layout.listitem_media_alert, alerts);
				alertListView.setAdapter(adapter);
			}
		}
	}

	@Override
	public void bindItem(Object dataSource, String title, String key) {
		// dataSource must be a MediaAlertProvider, or the cast throws ClassCastException.
		alertSource = ((MediaAlertProvider)dataSource);

		setupSection(title, key, alertSource);
	}

	@Override
	protected void onHeaderClicked() {
		
	}

	@Override
	protected void onItemSelected(int itemIndex) {
	}

	@Override
	public View.OnClickListener getHeaderClickListener() {
		return null;
	}

	/**
	 * Holds the fragment weakly; once the fragment is gone, getCount reports 0 and rows show no
	 * message text.
	 */
	private static class MediaAlertAdapter extends ArrayAdapter<MediaAlert> {
		
		private int layoutRes = 0;
		private LayoutInflater inflater; 
		private WeakReference<MediaAlertFragment> fragmentRef;

		public MediaAlertAdapter(MediaAlertFragment fragment, int textViewResourceId, List<MediaAlert> alerts) {
			// The context is the fragment's activity, so the adapter must be built while the
			// fragment is attached.
			super(fragment.getActivity(), textViewResourceId, alerts);
			fragmentRef = new WeakReference<>(fragment);
			inflater = (LayoutInflater)fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layoutRes = textViewResourceId;
		}

		@Override
		public int getCount() {
			MediaAlertFragment fragment = fragmentRef.get();
			if (fragment == null) return 0;

			// If this section is being used as a supplemental data set we only want the first entry in the list
			int alertCount = super.getCount();
			if (!fragment.isDataSet()) {
				// Example: 5 alerts outside a data set give a count of 1; 0 stays 0.
				alertCount = alertCount > 1 ? 1 : alertCount;
			}
			return alertCount;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			AlertViewHolder viewHolder;

			if (convertView == null) {
				// Add new view to be recycled into list
				convertView = this.inflater.inflate(layoutRes, parent, false);
				viewHolder = new AlertViewHolder();
				viewHolder.subjectView = (TextView)convertView.findViewById(R.id.mediaAlertSubject);
				viewHolder.textView = (TextView)convertView.findViewById(R.id.mediaAlertText);

				convertView.setTag(viewHolder);
			} else {
				// Reuse previously created view from list
				viewHolder = (AlertViewHolder)convertView.getTag();
			}

			MediaAlert alert = getItem(position);
			viewHolder.subjectView.setText(alert.getSubject());
			viewHolder.alertId = alert.getId();
			// Since we're loading asynchronously there's a possibility this alert view might be
			// recycled and no longer necessary before it's text is loaded. So we keep a tag on the
			// view with it's id so we can find it later when we have the text.
			viewHolder.textView.setTag(alert.getId());

			final MediaAlertFragment fragment = fragmentRef.get();
			if (fragment != null) {
				// Message text is only shown when this section is a full data set
				if (fragment.isDataSet()) {
					// Before the message arrives the cache holds no entry, so the text is empty
					// until loadMessages writes it into the tagged view.
					viewHolder.textView.setText(fragment.messageCache.get(alert.getId()));
					viewHolder.textView.setVisibility(View.VISIBLE);
				} else {
					viewHolder.textView.setVisibility(View.GONE);
				}
			}

			return convertView;
		}

		/**
		 * Kept as the row's tag so a recycled row skips the findViewById lookups.
		 */
		private static class AlertViewHolder {
			int alertId;
			TextView subjectView;
			TextView textView;
		}
	}
}
