/*
 * Shows a postcard drawn from the user's weather photo and report data, and lets the user share
 * it. onCreate restores the photo URI, binds the image view, then reads the "postcard" and
 * "mediaConfig" JSON extras. The logo and branding images load through Picasso targets whose
 * callbacks store the bitmap and redraw. renderPostcard runs after the first layout and after each
 * image load, but draws only once both the photo URI and postcard data exist. The share button
 * captures the drawn view, scales it, shares it with a title and body, and records a share event.
 */
package com.valteno.android.whitelabel.fragments.social;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.go.abclocal.kfsn.android.weather.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.valteno.android.common.application.ActivityLifecycleTracker;

import unnamed.AppConfig;
import unnamed.ConfigUtils;
import unnamed.EventTracker;
import unnamed.ImageUtils;
import unnamed.PushMessageUtils;
import unnamed.PostcardData;
import unnamed.PostcardRenderer;
import unnamed.PrefsStore;
import unnamed.PushMessage;
import unnamed.ResourceUtil;
import unnamed.StringUtil;
import unnamed.UiUtils;

public class WHTPostcardPreviewActivity extends AppCompatActivity {
  private ActivityLifecycleTracker lifecycleHelper;
  private PostcardData postcardData;
  /**
   * Analytics sub-message of the media config, sent with the share event; stays null when no media
   * config was passed or it did not parse.
   */
  private PushMessage analyticsData;
  private ImageView postcardView;
  /**
   * Photo URI, cached here once read so that redraws after the store entry is removed still find
   * it.
   */
  private String imageUri;


  // Kept as a field so the target stays strongly referenced
  private Target logoTarget;
  /**
   * Set by the logo target's callback and passed as-is to the renderer, so draws made before the
   * load finishes get null here.
   */
  private Bitmap logoBitmap;

  // Kept as a field so the target stays strongly referenced
  private Target brandingTarget;
  /**
   * Set by the branding target's callback; like logoBitmap, it is null on draws made before that
   * load finishes.
   */
  private Bitmap brandingBitmap;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_postcard_preview);

    lifecycleHelper = new ActivityLifecycleTracker();

    // The up arrow is handled in onOptionsItemSelected, where it finishes this screen.
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    // The store gives the photo URI up at the first drawing, so a recreated screen takes it from
    // its saved state.
    if (savedInstanceState != null) {
      imageUri = savedInstanceState.getString("imageUri");
    }

    // bindViews runs before loadExtras, because a logo or branding image that Picasso already holds
    // is handed over at once, inside loadExtras, and draws into the view.
    bindViews();
    loadExtras();
    setupShareButton();
  }

  /**
   * Parses the postcard JSON into postcardData; a missing or unparsable postcard leaves it null,
   * so renderPostcard draws nothing. The image loads start only when a media config extra is
   * present and parses.
   */
  private void loadExtras() {
    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      String postcardMsgJson = extras.getString("postcard");
      PushMessage postcardMsg = PushMessageUtils.parse(postcardMsgJson);
      if (postcardMsg != null) {
        postcardData = new PostcardData(postcardMsg);
      }

      String mediaConfigJson = extras.getString("mediaConfig");
      if (mediaConfigJson != null) {
        PushMessage mediaMsg = PushMessageUtils.parse(mediaConfigJson);
        if (mediaMsg != null) {
          analyticsData = PushMessageUtils.getNestedMessage(mediaMsg, "analytics");
          // Both image URLs are read from the postcard message; the media message only decides
          // whether they are loaded at all.
          String mediaLogo = PushMessageUtils.getString(postcardMsg, "stationLogoURL");
          if (mediaLogo != null) {
            loadLogo(mediaLogo);
          }
          String mediaBranding = PushMessageUtils.getString(postcardMsg, "brandingImageURL");
          if (mediaBranding != null) {
            loadBrandingImage(mediaBranding);
          }
        }
      }
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putString("imageUri", imageUri);
  }

  @Override
  protected void onStart() {
    super.onStart();
    lifecycleHelper.activityStarted(this);
  }

  @Override
  protected void onStop() {
    super.onStop();
    lifecycleHelper.activityStopped(this);
  }

  /**
   * Loads the logo into one reused target; empty URLs are ignored. On success the bitmap is stored
   * and the postcard redrawn with it. Failures do nothing, so the postcard keeps drawing without a
   * logo.
   */
  private void loadLogo(String logoUrl) {
    if (!StringUtil.isEmpty(logoUrl)) {
      // The target is built on the first call and reused, so a second call sends its result to the
      // same callback.
      if (logoTarget == null) {
        logoTarget = new Target() {

          @Override
          public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            logoBitmap = bitmap;
            renderPostcard(postcardView);
          }

          @Override
          public void onBitmapFailed(Drawable errorDrawable) {

          }

          @Override
          public void onPrepareLoad(Drawable placeHolderDrawable) {

          }
        };
      }
      Picasso.with(this).load(logoUrl).into(logoTarget);
    }
  }

  /**
   * Works like loadLogo for the branding image, storing the result in brandingBitmap and
   * redrawing.
   */
  private void loadBrandingImage(String brandingUrl) {
    if (!StringUtil.isEmpty(brandingUrl)) {
      if (brandingTarget == null) {
        brandingTarget = new Target() {

          @Override
          public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            brandingBitmap = bitmap;
            renderPostcard(postcardView);
          }

          @Override
          public void onBitmapFailed(Drawable errorDrawable) {

          }

          @Override
          public void onPrepareLoad(Drawable placeHolderDrawable) {

          }
        };
      }
      Picasso.with(this).load(brandingUrl).into(brandingTarget);
    }
  }

  /**
   * The first render waits for layout so the view reports its real size instead of 0.
   */
  private void bindViews() {
    postcardView = (ImageView) findViewById(R.id.postcard);
    UiUtils.runAfterLayout(postcardView, new UiUtils.LayoutListener() {
      @Override
      public void onLayoutComplete() {
        renderPostcard(postcardView);
      }
    });
  }

  /**
   * Draws only when both the photo URI and postcardData exist. The URI is taken from the store
   * (and removed there) at the first call and kept, so later calls draw the logo and branding too.
   */
  private void renderPostcard(ImageView postcardView) {
    imageUri = imageUri != null ? imageUri : PrefsStore.getString("socialWeatherphotoUri");
    if (imageUri != null && postcardData != null) {
      // A dimension that is still 0, as on a draw started by a cached image before layout, falls
      // back to ConfigUtils.dpToPx(300).
      int width = postcardView.getWidth() != 0 ? postcardView.getWidth() : (int) ConfigUtils.dpToPx(300.0F);
      int height = postcardView.getHeight() != 0 ? postcardView.getHeight() : (int) ConfigUtils.dpToPx(300.0F);
      Bitmap bm = PostcardRenderer.create(this, postcardData)
          .renderFromUri(imageUri, width, height, logoBitmap, brandingBitmap);
      // A null render keeps whatever image the view already shows.
      if (bm != null) {
        postcardView.setImageBitmap(bm);
      }
      PrefsStore.remove("socialWeatherphotoUri");
      PrefsStore.save();
    }
  }

  private void setupShareButton() {
    TextView submitButton = (TextView) findViewById(R.id.buttonSubmit);
    submitButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        WHTPostcardPreviewActivity activity = WHTPostcardPreviewActivity.this;
        // Shrink the bitmap for sharing
        Bitmap bm = ImageUtils.captureView(postcardView);
        // Always scaled to 640 by 640, whatever the captured view's aspect ratio.
        bm = Bitmap.createScaledBitmap(bm, 640, 640, true);
        String appName = AppConfig.getInstance().getAppName();
        String defaultTitle = String.format(ResourceUtil.getString(R.string.postcardShareTitle), appName);

        // The postcard's own title wins when it is non-empty; otherwise the default title with the
        // app name filled in.
        String title = StringUtil.isNotEmpty(postcardData.getTitle()) ?
            postcardData.getTitle() : defaultTitle;

        String body = String.format(ResourceUtil.getString(R.string.postcardShareBody), appName,
            AppConfig.getInstance().getWebsiteUrl());

        ImageUtils.shareImage(activity, bm, title, body);
        recordShare();
      }
    });
  }

  /**
   * Logs a POSTCARD event with the postcard and the analytics message, which may be null.
   */
  private void recordShare() {
    EventTracker.track(EventTracker.EventType.POSTCARD, postcardData, analyticsData);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result;
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        result = true;
        break;
      default:
        result = super.onOptionsItemSelected(item);
        break;
    }
    return result;
  }

}
