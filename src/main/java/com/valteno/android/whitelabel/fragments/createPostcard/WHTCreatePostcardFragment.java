/*
 * Builds a shareable weather postcard from the current location's conditions, a photo and an
 * optional caption. onCreateView chooses between the postcard layout and a prompt layout that
 * explains what is missing, and onActivityCreated fills a PostcardData, wires the buttons and
 * starts the first render. Camera and gallery results come back as broadcasts to the nested
 * receiver, which stores the photo URI in PrefsStore under "postcardPhotoUri" and re-renders.
 * Every render reads the photo back from that key, so the URI has to be saved before it can be
 * drawn. Station logo and branding images load through Picasso and trigger another render when
 * they arrive.
 */
package com.valteno.android.whitelabel.fragments.createPostcard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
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
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.valteno.android.common.application.WDTBaseApplication;
import com.valteno.android.common.location.WDTLocation;
import com.valteno.android.common.location.WDTLocationManager;
import com.valteno.android.whitelabel.WHTMainActivity;
import com.valteno.android.whitelabel.application.WHTApplication;
import com.valteno.android.whitelabel.gui.WHTHeaderBar;

import java.lang.ref.WeakReference;
import java.util.List;

import unnamed.AppConfig;
import unnamed.ActivityLauncher;
import unnamed.ConfigUtils;
import unnamed.FeatureParams;
import unnamed.FragmentUtils;
import unnamed.ImageUtils;
import unnamed.UiUtils;
import unnamed.EventTracker;
import unnamed.MediaFragment;
import unnamed.PostcardData;
import unnamed.PostcardRenderer;
import unnamed.PrefsStore;
import unnamed.ResourceUtil;
import unnamed.StringUtil;
import unnamed.CurrentConditions;
import unnamed.WeatherIconMapper;

public class WHTCreatePostcardFragment extends MediaFragment {
	/**
	 * Forwards the photo-available and image-chosen messages to the fragment. The WeakReference
	 * keeps a pending broadcast from holding a destroyed fragment alive, and onReceive drops a
	 * message once the reference is cleared or the fragment is no longer active.
	 */
	private static class PhotoReceiver extends BroadcastReceiver {
		private WeakReference<WHTCreatePostcardFragment> fragmentRef;
		
	    /**
	     * The receiver is registered as soon as it is built. onDestroyView unregisters it, and
	     * onActivityCreated builds a fresh one for each new view.
	     */
	    public PhotoReceiver(WHTCreatePostcardFragment fragment) {
			fragmentRef = new WeakReference<WHTCreatePostcardFragment>(fragment);
			fragment.getActivity().getPackageName();
	        IntentFilter filter = new IntentFilter(ActivityLauncher.messageAction("msgPhotoAvailable"));
	        filter.addAction(ActivityLauncher.messageAction("msgImageChosen"));
	        ActivityLauncher.registerReceiver(this, filter);
	    }
	    
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        WHTCreatePostcardFragment fragment = fragmentRef.get();
	        if (fragment == null || !FragmentUtils.isActive(fragment)) {
	        	return;
	        }

	        // Actions are rebuilt with messageAction so they match the two entries added to the
	        // filter; any other action is ignored.
	        if (action.equals(ActivityLauncher.messageAction("msgPhotoAvailable"))) {
	        	// A photo was just taken
	            Uri chosenImageUri = intent.getParcelableExtra("data");
	            onPhotoAvailable(fragment, chosenImageUri);
	        } else if (action.equals(ActivityLauncher.messageAction("msgImageChosen"))) {
	        	// A photo was selected from the gallery
	            Uri chosenImageUri = intent.getParcelableExtra("data");
	            onImageChosen(fragment, chosenImageUri);
	        }
	    }
	    
	    /**
	     * The URI that comes with this message is not used. The one saved is the URI openCamera
	     * got from launchCamera and kept in photoUri, so that call must come before this message.
	     */
	    private void onPhotoAvailable(WHTCreatePostcardFragment fragment, Uri chosenImageUri) {
            savePhotoUri(fragment);
	        fragment.renderPostcard(fragment.backgroundImage);
	    }

	    private void onImageChosen(WHTCreatePostcardFragment fragment, Uri chosenImageUri) {
            // This is true only for a first photo. With no earlier photo and a returned URI it
            // becomes true and the caption list opens. If photoUri is already set, possibly
            // restored from prefs by hasPhoto, it stays false.
            fragment.isNewPhoto = (fragment.photoUri == null && chosenImageUri != null);
            if (fragment.isNewPhoto) {
            	// Make caption slider visible
            	fragment.captionList.setVisibility(View.VISIBLE);
            }
            
            // An answer without a URI keeps the photo there is
            if (chosenImageUri != null) {
            	fragment.photoUri = chosenImageUri;
            	savePhotoUri(fragment);
            }
            fragment.renderPostcard(fragment.backgroundImage);
	    }
	    
	    /**
	     * The URI is persisted before rendering because renderPostcard and hasPhoto read the photo
	     * from PrefsStore, not from the field.
	     */
	    private void savePhotoUri(WHTCreatePostcardFragment fragment) {
            PrefsStore.putString(fragment.photoUri.toString(), "postcardPhotoUri");
            PrefsStore.save();
            logMediaChanged(fragment);
	    }
	    
	    private void logMediaChanged(WHTCreatePostcardFragment fragment) {
	    	EventTracker.logEvent("media_changed", fragment.postcardData, fragment.getAnalytics());
	    }
	}
	
	/**
	 * The shared image is scaled to exactly this width and height.
	 */
	private static final int MAX_SOCIALWEATHER_WIDTH = 640;
	private static final int MAX_SOCIALWEATHER_HEIGHT = 640;

	/**
	 * Holds the media config's "postcard" params. It is null when that config has none, and
	 * captions then stays null too.
	 */
	private FeatureParams postcardConfig;
	
	private ListView captionList;
	private List<String> captions;
	private ImageView backgroundImage;
	private TextView captionView;
	
	private View buttonsLayout;

	private PhotoReceiver receiver;
	private PostcardData postcardData;
	private WDTLocation location;
	private Bitmap stationLogoBitmap;
	private Target stationLogoTarget;
	private Bitmap brandingBitmap;
	private Target brandingTarget;
	private Uri photoUri;
	private boolean isNewPhoto;  // true for a brand new photo selected (not just changing the caption)
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The config is loaded first so the caption list is ready for setupCaptionList in
		// onActivityCreated.
		loadPostcardConfig();

		// Check if we have a location with current conditions
		final WDTLocation l = WDTLocationManager.getInstance().getCurrentLocation();
		final boolean haveLocation = (l != null);
		final boolean haveCC = (haveLocation 
				&& l.getMegafeed() != null 
				&& l.getMegafeed().getCurrentConditions() != null);

		// Inflate the proper view
		final int layoutId;
		// haveCC already implies haveLocation. With no location the prompt shows the location
		// error; with a location but no conditions it shows the conditions error.
		if (haveLocation && haveCC) {
			layoutId = R.layout.fragment_createpostcard;
		} else {
			layoutId = R.layout.fragment_socialweather_prompt;
		}
		View view = inflater.inflate(layoutId, container, false);
		
		// Update UI with relevant information
		if (layoutId == R.layout.fragment_socialweather_prompt) {
			// Still need location or current conditions
			final TextView promptTextView = (TextView)view.findViewById(R.id.prompt);
			if (promptTextView != null) {
				final String postcardErr;
				if (!haveLocation) {
					postcardErr = ResourceUtil.getString(R.string.errPostcardNoCurrentLocation);
				} else if (!haveCC) {
					postcardErr = ResourceUtil.getString(R.string.errPostcardNoCurrentConditions);
				} else {
					postcardErr = null;
				}
				if (postcardErr != null) {
					promptTextView.setText(postcardErr);
				}
			}
		}
		return view;
	}
	
	/**
	 * Puts the localized no-caption entry at index 0 of the list returned by getStringList, so it
	 * is listed first. The caption click handler maps that exact text back to a null caption.
	 */
	private void loadPostcardConfig() {
		if (mediaConfig != null) {
			postcardConfig = mediaConfig.getParams("postcard");
			if (postcardConfig != null) {
				captions = postcardConfig.getStringList("captions");
				captions.add(0, ResourceUtil.getString(R.string.postcardNoCaption));
			}
		}
	}

	@Override
	public String getMediaType() {
		return "Postcard";
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
		receiver = new PhotoReceiver(this);
		
		setupHeaderBar();
		setupPostcardData();

		setButtonsVisible(true);
		setupShareButton();
		setupBackground();
		setupCaptionList();
		
		// Load media attributions (a config without postcard params has none)
		final String stationLogoURL = postcardConfig != null ? postcardConfig.getString("stationLogoURL") : null;
		if (stationLogoURL != null) {
			loadStationLogo(stationLogoURL);
		}
		
		final String brandingImageURL = postcardConfig != null ? postcardConfig.getString("brandingImageURL") : null;
		if (brandingImageURL != null) {
			loadBrandingImage(brandingImageURL);
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The next view registers a receiver of its own
		LocalBroadcastManager.getInstance(WDTBaseApplication.getInstance()).unregisterReceiver(receiver);
	}
	
	private void setupHeaderBar() {
		final WHTHeaderBar headerBar = ((WHTMainActivity)getActivity()).getHeaderBar();
		headerBar.reset();
		headerBar.setTitle("Create a Postcard");
	}
	
	/**
	 * postcardData is created only when a current location with a megafeed exists; otherwise it
	 * stays null. Temperature, observation time and icon are filled only when current conditions
	 * exist. The logo and branding URLs are read from the media config a second time and stored on
	 * the data.
	 */
	private void setupPostcardData() {
		// Set location if available
		location = WDTLocationManager.getInstance().getCurrentLocation();
		if (location != null && location.getMegafeed() != null) {
			// Only allow postcard if have current location
			postcardData = new PostcardData();
			CurrentConditions conditions = location.getMegafeed().getCurrentConditions();
			
			// Update postcard view
			postcardData.setLocationName(location.getName());
			postcardData.setLocationRegion(location.getRegion());
			if (conditions != null) {
			    postcardData.setTemperature(conditions.temperature);
			    postcardData.setObservationTime(conditions.lastUpdated);
			    
			    String conditionIcon = WeatherIconMapper.getIconName(conditions.weatherCode);
			    postcardData.setConditionIcon(conditionIcon);
			}
			
			FeatureParams postcardParams = getMediaConfig() != null ? getMediaConfig().getParams("postcard") : null;
			if(postcardParams != null) {
				postcardData.setStationLogoUrl(postcardParams.getString("stationLogoURL"));
				postcardData.setBrandingImageUrl(postcardParams.getString("brandingImageURL"));
			}
		}
	}
	
	/**
	 * Looks up buttonsLayout again and re-runs every button setup, so the caption and edit buttons
	 * recompute their visibility from hasPhoto and isNewPhoto each time. renderPostcard calls this
	 * after drawing.
	 */
	private void setButtonsVisible(final boolean visible) {
		// Set state of main layout
		buttonsLayout = getView().findViewById(R.id.postcardButtonsLayout);
		if (buttonsLayout != null) {
			int v = visible ? View.VISIBLE : View.GONE;
			buttonsLayout.setVisibility(v);
		}
		
		// Set state of sub-buttons
		setupCameraButton();
		setupGalleryButton();
		setupCaptionButton();
		setupEditButton();
	}
	
	private void setupCameraButton() {
		final View button = getView().findViewById(R.id.photoFromCamera);
		if (button != null) {
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openCamera();
				}
			});
		}
	}
	
	private void setupGalleryButton() {
		final View button = getView().findViewById(R.id.photoFromGallery);
		if (button != null) {
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openGallery();
				}
			});
		}
	}
	
	private void setupCaptionButton() {
		final View button = getView().findViewById(R.id.photoCaption);
		if (button != null) {
			// The caption button appears only once a photo exists. As a side effect, hasPhoto may
			// also restore photoUri from prefs.
			button.setVisibility(hasPhoto() ? View.VISIBLE : View.GONE);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Swaps the button row for the caption picker.
					buttonsLayout.setVisibility(View.GONE);
					captionList.setVisibility(View.VISIBLE);
				}
			});
		}
	}

	private void setupEditButton() {
		final View button = getView().findViewById(R.id.editPostcardButton);
		if (button != null) {
			// The edit button needs a photo and a false isNewPhoto. renderPostcard calls this
			// before it resets isNewPhoto, so the render of a newly chosen photo leaves the edit
			// button hidden until the next refresh.
			button.setVisibility(hasPhoto() && !isNewPhoto ? View.VISIBLE : View.GONE);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					buttonsLayout.setVisibility(View.VISIBLE);
				}
			});
		}
	}

	private void setupShareButton() {
		final View button = getView().findViewById(R.id.buttonShare);
		if (button != null) {
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FragmentActivity activity = getActivity();
					
					Bitmap bitmap = ImageUtils.getBitmap(WHTCreatePostcardFragment.this.backgroundImage);
		            // createScaledBitmap ignores aspect ratio, so a 900x600 image becomes 640x640
		            // and is stretched vertically.
		            bitmap = Bitmap.createScaledBitmap(bitmap, MAX_SOCIALWEATHER_WIDTH, MAX_SOCIALWEATHER_HEIGHT, true);
		            final String appNameStr = AppConfig.getInstance().getAppName();
		            final String shareSubjectTemplate = ResourceUtil.getString(R.string.postcardShareTitle);
		            String shareSubject = String.format(shareSubjectTemplate, appNameStr);
		            // The default subject is the template formatted with the app name. A non-empty
		            // share title on the postcard data replaces it.
		            if (StringUtil.isNotEmpty(postcardData.getShareTitle())) {
		            	shareSubject = postcardData.getShareTitle();
		            }

		            final String url = AppConfig.getInstance().getAppUrl();
                    // The body template receives the app name first and the app URL second.
                    final String shareMessage = String.format(ResourceUtil.getString(R.string.postcardShareBody), appNameStr, url);
		            
		            ((WHTApplication)WDTBaseApplication.getInstance()).setRefreshOnResume(false);
		            
		            // Share
					ImageUtils.shareImage(activity, bitmap, shareSubject, shareMessage);
					logPostcardShared();
				}
			});
		}
	}
	
	private void logPostcardShared() {
		EventTracker.track(EventTracker.EventType.POSTCARD, postcardData, getAnalytics());
	}
	
	private void setupBackground() {
		// Init views
		captionView = (TextView)getView().findViewById(R.id.caption);
		backgroundImage = (ImageView)getView().findViewById(R.id.postcardBackground);
		if (backgroundImage != null) {
			// Render postcard after background's layout complete
			UiUtils.runAfterLayout(backgroundImage, new UiUtils.LayoutListener() {
				@Override
				public void onLayoutComplete() {
					if (hasPhoto()) {
						renderPostcard(backgroundImage);
					} else {
						// Quickly render postcard without going to the file system for the photo
						final int w = (int)ConfigUtils.dpToPx(300f) ;
						final int h = (int)ConfigUtils.dpToPx(300f);

						Bitmap postcardImage = PostcardRenderer.create(getActivity(), postcardData)
								.renderOnBitmap(ImageUtils.createBitmap(w, h), w, h, stationLogoBitmap, brandingBitmap);
						if (postcardImage != null) {
							backgroundImage.setImageBitmap(postcardImage);
						}
					}
				}
			});
		}
	}
	
	private void setupCaptionList() {
		List<String> captions = this.getCaptions();
		View view = getView();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(view.getContext(), R.layout.listitem_photo_caption, captions);
		// The adapter is built first, but it and the click handler are attached only when both the
		// list view and the captions exist.
		captionList = (ListView)view.findViewById(R.id.captionList);
		// Without postcard params there are no captions to list
		if (captionList != null && captions != null) {
			captionList.setAdapter(adapter);
			captionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Take the caption of the selected item
					TextView captionTextView = (TextView)view.findViewById(R.id.captionItem);
					String caption = captionTextView.getText().toString();
					final String finalCaption;
					// The match is by displayed text, so a configured caption with the same text
					// as the no-caption entry would also clear the caption.
					if (caption.equals(ResourceUtil.getString(R.string.postcardNoCaption))) {
						finalCaption = null;
					} else {
						finalCaption = caption;
					}
					
					// Change caption text
					postcardData.setCaption(finalCaption);
					
					// Hide caption picker
					captionList.setVisibility(View.INVISIBLE);
					logCaptionChanged();
					renderPostcard(backgroundImage);
				}
			});
		}
	}
	
	private void logCaptionChanged() {
		EventTracker.logEvent("caption_changed", postcardData, getAnalytics());
	}
	
	private void loadStationLogo(String stationLogoURL) {
		if (!StringUtil.isEmpty(stationLogoURL)) {
			// The target is created once and kept in a field because Picasso holds targets weakly,
			// and a target reachable only from Picasso could be collected before its load
			// finishes. The loaded bitmap is kept even when no view exists; a re-render happens
			// only while one does. A failed load leaves the bitmap null, and renders go ahead
			// without the logo.
			if (stationLogoTarget == null) {
				stationLogoTarget = new Target() {
					@Override
					public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
						stationLogoBitmap = bitmap;
						// Kept for the next view if this one is gone
						if (getView() != null) {
							renderPostcard(backgroundImage);
						}
					}
							
					@Override
					public void onBitmapFailed(Drawable errorDrawable) {
					}
					
					@Override
					public void onPrepareLoad(Drawable placeHolderDrawable) {
					}
				};
			}
			Picasso.with(getActivity()).load(stationLogoURL).into(stationLogoTarget);
		}
	}

	private void loadBrandingImage(String brandingImageURL) {
		if (!StringUtil.isEmpty(brandingImageURL)) {
			// This follows the same pattern as the station logo: a single retained target, with
			// the bitmap stored and a re-render only while a view exists.
			if (brandingTarget == null) {
				brandingTarget = new Target() {
					@Override
					public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
						brandingBitmap = bitmap;
						if (getView() != null) {
							renderPostcard(backgroundImage);
						}
					}
							
					@Override
					public void onBitmapFailed(Drawable errorDrawable) {
					}
					
					@Override
					public void onPrepareLoad(Drawable placeHolderDrawable) {
					}
				};
			}
			Picasso.with(getActivity()).load(brandingImageURL).into(brandingTarget);
		}
	}

	public List<String> getCaptions() {
		return captions;
	}

	/**
	 * Reads the stored URI and, when one is present, overwrites photoUri with it. When none is
	 * stored, photoUri keeps its current value, so a URI set by openCamera counts before it has
	 * been saved.
	 */
	private boolean hasPhoto() {
		String uri = PrefsStore.getString("postcardPhotoUri");
		if (uri != null) {
			photoUri = Uri.parse(uri);
		}
		return photoUri != null;
	}
	
	public void openCamera() {
		// The media source is recorded on postcardData so the later media-changed and share events
		// carry it.
		postcardData.setMediaSource("camera");
		
		((WHTApplication)WDTBaseApplication.getInstance()).setRefreshOnResume(false);
		
		// If a photo was successfully taken, the receiver will receive the photo-available message
		photoUri = ActivityLauncher.launchCamera(getActivity(), null, null, 7001);
	}
	
	public void openGallery() {
		postcardData.setMediaSource("library");
		
		((WHTApplication)WDTBaseApplication.getInstance()).setRefreshOnResume(false);
		
		final int requestCode = 7000;
		ActivityLauncher.launchGallery(getActivity(), requestCode);
	}
	
	/**
	 * Does nothing until a photo URI is stored, and then isNewPhoto is left unchanged too. Each
	 * side falls back to 300dp on its own while the view is unmeasured: width 0 with a real height
	 * uses 300dp by that height. After drawing, it hides the button row and clears isNewPhoto.
	 */
	private void renderPostcard(ImageView postcardBackgroundView) {
		String uri = PrefsStore.getString("postcardPhotoUri");
		if (postcardBackgroundView != null && uri != null) {
			final int w = postcardBackgroundView.getWidth() != 0 ? postcardBackgroundView.getWidth() : (int)ConfigUtils.dpToPx(300f) ;
			final int h = postcardBackgroundView.getHeight() != 0 ? postcardBackgroundView.getHeight() : (int)ConfigUtils.dpToPx(300f);
			
			Bitmap postcardImage = PostcardRenderer.create(getActivity(), postcardData).renderFromUri(uri, w, h, stationLogoBitmap, brandingBitmap);
			if (postcardImage != null) {
				postcardBackgroundView.setImageBitmap(postcardImage);
			}
			
			// Hide the buttons
			buttonsLayout.setVisibility(View.GONE);
			setButtonsVisible(false);
			
			isNewPhoto = false;
		}
	}
}
