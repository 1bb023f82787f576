/*
 * Lets the user take or choose a photo, previews it and picks a caption for it, reporting each
 * change to SocialWeatherTabFragment. Buttons start the camera or the gallery through
 * ActivityLauncher. The result arrives as a broadcast, which PhotoBroadcastReceiver turns into a
 * photo URI, stores under "socialWeatherphotoUri" and loads. Loading waits for layout, because the
 * preview's size bounds the decoded bitmap. photoUri is shared by the buttons, the receiver and
 * the loader, and it survives recreation through the saved state. Caption and media changes are
 * logged to EventTracker.
 */
package com.valteno.android.whitelabel.fragments.social.tabs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.go.abclocal.kfsn.android.weather.R;
import com.valteno.android.common.application.WDTBaseApplication;
import com.valteno.android.whitelabel.application.WHTApplication;

import java.lang.ref.WeakReference;
import java.util.List;

import unnamed.ActivityLauncher;
import unnamed.EventMetadata;
import unnamed.EventTracker;
import unnamed.FragmentUtils;
import unnamed.ImageUtils;
import unnamed.PrefsStore;
import unnamed.PushMessage;
import unnamed.ResourceUtil;
import unnamed.StringUtil;
import unnamed.UiUtils;

public class PhotoTabFragment extends Fragment {

	private View changeCaptionButton;
	private TextView captionView;
	private ListView captionList;
	private ImageView photoPreview;
	private Uri photoUri;
	/**
	 * Becomes true once the user picks a caption or skips, and is passed to every later
	 * updatePhoto call.
	 */
	private boolean captionChanged = false;
	/**
	 * One receiver per view: it is created in onCreateView and unregistered in onDestroyView.
	 */
	private PhotoBroadcastReceiver receiver;

	// Need to handle photo being chosen from library or taken via camera
	// If photo available, show preview in preview area
	// Show caption if available

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The camera writes to photoUri, which has to outlive a recreation while it is open
		if (savedInstanceState != null) {
			photoUri = savedInstanceState.getParcelable("photoUri");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// photoUri may still be null here if no photo has been chosen; putParcelable accepts null.
		outState.putParcelable("photoUri", photoUri);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final int LAYOUT_ID = R.layout.tab_socialweather_photo;
		final View rv = inflater.inflate(LAYOUT_ID, container, false);

		photoPreview = (ImageView) rv.findViewById(R.id.photoPreview);
		captionList = (ListView) rv.findViewById(R.id.captionList);
		captionView = (TextView) rv.findViewById(R.id.caption);

		// The constructor registers the receiver at once, so broadcasts can arrive from this point
		// until onDestroyView.
		receiver = new PhotoBroadcastReceiver(this);

		return rv;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The next view registers a receiver of its own
		LocalBroadcastManager.getInstance(WDTBaseApplication.getInstance()).unregisterReceiver(receiver);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Caption visibility
		final int captionViewVis = StringUtil.hasText(getCaption()) ? View.VISIBLE : View.GONE;

		captionView.setVisibility(captionViewVis);

		// The order matters. Both setup methods need getView(), which is set only after
		// onCreateView returns. setupButtons also assigns changeCaptionButton, which the caption
		// list's click handler uses.
		setupCaptionList();
		setupButtons();
		// The preview has no size until layout, and loadPhoto does nothing while its width or
		// height is 0.
		loadPhotoAfterLayout();
	}

	private void loadPhotoAfterLayout() {
		UiUtils.runAfterLayout(photoPreview, new UiUtils.LayoutListener() {
			@Override
			public void onLayoutComplete() {
				if(hasPhotoUri()) {
					// Load photo
					loadPhoto();
				}
			}
		});
	}

	private boolean hasPhotoUri() {
		// Set photoUri if previous Uri string exists
		final String uriStr = PrefsStore.getString("socialWeatherphotoUri");
		// A stored URI replaces whatever photoUri holds, including one restored from the saved
		// state. With nothing stored, the current value is kept.
		if (uriStr != null) {
			photoUri = Uri.parse(uriStr);
		}

		return photoUri != null;
	}

	private void setupCaptionList() {
		if (captionList != null) {
			final Context context = getView().getContext();
			final List<String> captions = SocialWeatherTabFragment.getCaptions();
			final ArrayAdapter<String> captionAdapter =
					new ArrayAdapter<>(context, R.layout.listitem_photo_caption, captions);
			captionList.setAdapter(captionAdapter);

			captionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					final TextView textView = (TextView) view.findViewById(R.id.captionItem);
					final String textValue = textView.getText().toString();
					final String captionViewValue = textValue
							.equals(ResourceUtil.getString(R.string.postcardNoCaption)) ? null : textValue;

					// Picking the "no caption" entry sets the text to null, which TextView shows
					// as empty, so getCaption then returns "".
					captionView.setText(captionViewValue);
					captionView.setVisibility(View.VISIBLE);
					// INVISIBLE keeps the list's space in the layout, unlike GONE.
					captionList.setVisibility(View.INVISIBLE);
					changeCaptionButton.setVisibility(View.VISIBLE);

					captionChanged = true;

					trackCaptionChanged();

					// Every caption choice sends the photo state again, now with captionChanged
					// true.
					SocialWeatherTabFragment.updatePhoto("Change Photo", getCaption(), captionChanged);
				}
			});
		}
	}

	private void setupButtons() {
		// Configure onClick events
		final View rv = getView();

		// Show caption list when user hits button
		changeCaptionButton = rv.findViewById(R.id.changeCaptionButton);
		changeCaptionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The list is hidden again only when an item is picked.
				captionList.setVisibility(View.VISIBLE);
			}
		});

		// Take photo button
		final View takePhotoButton = rv.findViewById(R.id.takePhotoButton);
		takePhotoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openCamera();
			}
		});

		// Choose photo button
		final View chooseFromLibraryButton = rv.findViewById(R.id.chooseFromLibraryButton);
		chooseFromLibraryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openLibrary();
			}
		});

		// Skip button
		final View skipButton = rv.findViewById(R.id.skipButton);
		skipButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Skipping counts as a caption decision, so later updates carry captionChanged
				// true even though the caption is unchanged.
				captionChanged = true;

				SocialWeatherTabFragment.updatePhoto("Change Photo", getCaption(), captionChanged);
			}
		});
	}

	public String getCaption() {
		final String captionValue = captionView.getText().toString();
		// The add-caption placeholder counts as no caption. Example: with the placeholder shown,
		// getCaption returns "", so loadPhoto opens the caption list.
		final String rv = captionValue.equals(ResourceUtil.getString(R.string.postcardAddCaption)) ?
				"" :
				captionValue;

		return rv;
	}

	public void openCamera() {
		SocialWeatherTabFragment.setPhotoSource("camera");

		final WHTApplication app = (WHTApplication) WDTBaseApplication.getInstance();
		app.setRefreshOnResume(false);

		// Let PhotoBroadcastReceiver get camera image
		photoUri = ActivityLauncher.launchCamera(getActivity(), null, null, 7001);
	}

	public void openLibrary() {
		SocialWeatherTabFragment.setPhotoSource("library");

		final WHTApplication app = (WHTApplication) WDTBaseApplication.getInstance();
		app.setRefreshOnResume(false);

		// Let PhotoBroadcastReceiver get library image
		ActivityLauncher.launchGallery(getActivity(), 7000);
	}

	private void loadPhoto() {
		int w = photoPreview.getWidth();
		int h = photoPreview.getHeight();

		// Nothing happens without both a URI and a laid-out size. The decode is bounded by the
		// preview's width and height.
		if (photoUri != null && w != 0 && h != 0) {
			final Bitmap photo = ImageUtils.loadUri(photoUri, w, h);
			if (photo != null) {
				photoPreview.setImageBitmap(photo);
				// Only a successful decode is reported; a failed one leaves the previous image
				// shown.
				SocialWeatherTabFragment.updatePhoto("Change Photo", getCaption(), captionChanged);
			}

			// Show caption list
			if (StringUtil.isEmpty(getCaption())) {
				captionList.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);

		// When the tab is hidden, the state is sent with "Photo" in place of "Change Photo".
		if(hidden) {
			SocialWeatherTabFragment.updatePhoto("Photo", getCaption(), captionChanged);
		}
	}

	private static class PhotoBroadcastReceiver extends BroadcastReceiver {
		/**
		 * Weak, so that the registered receiver does not keep a destroyed fragment reachable.
		 */
		private WeakReference<PhotoTabFragment> ownerRef;

		public PhotoBroadcastReceiver(PhotoTabFragment owner) {
			ownerRef = new WeakReference<>(owner);
			owner.getActivity().getPackageName();

			final IntentFilter photoAvailableFilter =
					new IntentFilter(ActivityLauncher.messageAction("msgPhotoAvailable"));

			photoAvailableFilter.addAction(ActivityLauncher.messageAction("msgImageChosen"));
			// Both actions go to this one receiver and are told apart in onReceive.
			ActivityLauncher.registerReceiver(this, photoAvailableFilter);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			PhotoTabFragment owner = ownerRef.get();

			// Broadcasts are dropped once the fragment has been collected or
			// FragmentUtils.isActive(owner) is false, and while the report holding the tab is
			// hidden (the photo is another screen's, e.g. the postcard's).
			if(owner != null && FragmentUtils.isActive(owner) && FragmentUtils.isActive(owner.getParentFragment())) {
				// Both actions carry the URI in the "data" extra.
				if(action.equals(ActivityLauncher.messageAction("msgPhotoAvailable"))) {
					final Uri data = intent.getParcelableExtra("data");
					handlePhotoAvailable(owner, data);
				}
				else if(action.equals(ActivityLauncher.messageAction("msgImageChosen"))) {
					final Uri data = intent.getParcelableExtra("data");
					handleImageChosen(owner, data);
				}
			}
		}

		private void handlePhotoAvailable(PhotoTabFragment owner, Uri data) {
			// photoUri is the camera's output, set by openCamera (or restored with the fragment);
			// without one, the URI that the broadcast carries is taken.
			if (owner.photoUri == null) {
				owner.photoUri = data;
			}
			// The URI is saved even when the broadcast's URI was passed over in favour of the
			// camera's.
			saveUri(owner);
			owner.loadPhoto();
		}

		private void handleImageChosen(PhotoTabFragment owner, Uri data) {
			// An answer without a URI keeps the photo there is
			if (data != null) {
				owner.photoUri = data;
				saveUri(owner);
			}
			owner.loadPhoto();
		}

		private void saveUri(PhotoTabFragment owner) {
			// Storing the URI lets hasPhotoUri restore it when the view is rebuilt.
			PrefsStore.putString(owner.photoUri.toString(), "socialWeatherphotoUri");
			PrefsStore.save();
			// Every saved URI is logged as a media change with the shared push message and
			// metadata.
			notifyMediaChanged();
		}

		private void notifyMediaChanged() {
			final PushMessage msg = SocialWeatherTabFragment.getPushMessage();
			final EventMetadata md = SocialWeatherTabFragment.getEventMetadata();

			EventTracker.logEvent("media_changed", md, msg);
		}

	}

	private void trackCaptionChanged() {
		final PushMessage msg = SocialWeatherTabFragment.getPushMessage();
		final EventMetadata md = SocialWeatherTabFragment.getEventMetadata();

		// Logged for each caption picked from the list; a skip does not log it.
		EventTracker.logEvent("caption_changed", md, msg);
	}
}
