/*
 * Puts social weather reports on a Google map as clustered markers and opens their media when an
 * info window is tapped. setMap must run first. It builds the cluster manager, a renderer that
 * draws round icons and two info window adapters, and it routes the map's marker and info window
 * clicks through the manager. Until then setItems, clear, onCameraChange and onInfoWindowClick do
 * nothing. The click listeners store the tapped cluster or item in selectedCluster and
 * selectedItem, and the adapters read those fields to fill the window. Thumbnails are loaded with
 * Picasso and kept in the controller's own LruCache, keyed by image URL.
 */
package com.valteno.android.whitelabel.fragments.map.controllers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.go.abclocal.kfsn.android.weather.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;
import com.valteno.android.common.application.WDTBaseApplication;
import com.valteno.android.whitelabel.fragments.map.AbstractMapFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.Cluster;
import unnamed.MediaItem;
import unnamed.ClusterManager;
import unnamed.ClusterRendererBase;
import unnamed.ConfigUtils;
import unnamed.ImageUtils;
import unnamed.SocialWeatherData;
import unnamed.SocialWeatherSource;

public class ClusterMarkerController {

   /**
    * Null until setMap runs while the activity is still reachable; setItems, clear and the
    * forwarding methods check it before use.
    */
   private ClusterManager<SocialWeatherItem> clusterManager;
   /**
    * Held weakly, like the activity and fragment below, so the controller does not keep them
    * alive. The renderer constructor reads it, so setMap stores it before calling initMap.
    */
   private WeakReference<GoogleMap> googleMapRef;
   private WeakReference<Activity> activityRef;
   private WeakReference<AbstractMapFragment> mapFragmentRef;
   private SocialWeatherClusterRenderer clusterRenderer;
   /**
    * Written by the click listeners and read by the info adapters when they build a window; each
    * field holds the last cluster or item tapped.
    */
   private Cluster<SocialWeatherItem> selectedCluster;
   private SocialWeatherItem selectedItem;
   /**
    * Bitmaps already loaded, keyed by image URL. The info adapters check it before starting a load
    * and fill it when a load finishes.
    */
   private LruCache picassoCache;
   private Picasso picasso;

   /**
    * Builds a thumbnail cache sized for the given context and a Picasso instance that uses it; no
    * map work happens until setMap.
    */
   public ClusterMarkerController(Activity context, AbstractMapFragment mapFragment) {
      this.activityRef = new WeakReference<Activity>(context);
      this.mapFragmentRef = new WeakReference<AbstractMapFragment>(mapFragment);

      picassoCache = new LruCache(context);
      picasso = new Picasso.Builder(context).memoryCache(picassoCache).build();
   }

   /**
    * If the activity has already been collected, only the map reference is kept and the manager is
    * never built, so later calls stay no-ops.
    */
   public void setMap(GoogleMap map) {
      googleMapRef = new WeakReference<GoogleMap>(map);
      Context context = activityRef.get();
      if (context != null) {
         initMap(map, context);
      }
   }

   private void initMap(GoogleMap map, Context context) {
      // The manager must be assigned before the renderer is built, because the renderer's
      // constructor passes controller.clusterManager to its base class.
      clusterManager = new ClusterManager<SocialWeatherItem>(context, map);
      clusterRenderer = new SocialWeatherClusterRenderer(this);
      clusterManager.setRenderer(clusterRenderer);
      map.setInfoWindowAdapter(clusterManager.getInfoWindowAdapter());
      // The map gets the manager's adapter, and each marker collection gets its own, so cluster
      // markers and item markers build different windows. Both adapter constructors inflate from
      // activityRef.get(), which setMap has just checked.
      clusterManager.getClusterMarkers().setInfoWindowAdapter(new SocialWeatherClusterInfoAdapter(this));
      clusterManager.getItemMarkers().setInfoWindowAdapter(new SocialWeatherInfoAdapter(this));

      setupMarkerListeners(map);
      setupInfoWindowListeners(map);
   }

   private void setupMarkerListeners(GoogleMap map) {

      // Marker taps go to the manager, which calls back the cluster or item listener set below.
      map.setOnMarkerClickListener(clusterManager);

      clusterManager.setOnClusterClickListener(new ClusterManager.ClusterClickListener<SocialWeatherItem>() {
         @Override
         public boolean onClusterClick(Cluster<SocialWeatherItem> cluster) {
            // Stored for SocialWeatherClusterInfoAdapter, which reads it when it builds the
            // window; returning false does not report the click as handled.
            selectedCluster = cluster;
            return false;
         }
      });
      clusterManager.setOnClusterItemClickListener(new ClusterManager.ItemClickListener<SocialWeatherItem>() {
         @Override
         public boolean onClusterItemClick(SocialWeatherItem socialWeatherItem) {
            // Stored for SocialWeatherInfoAdapter, which reads it in getInfoContents.
            selectedItem = socialWeatherItem;
            return false;
         }
      });
   }

   private void setupInfoWindowListeners(GoogleMap map) {

      // Info window taps also go through the manager, which routes them to the cluster or item
      // listener below.
      map.setOnInfoWindowClickListener(clusterManager);

      clusterManager.setOnClusterInfoWindowClickListener(new ClusterManager.ClusterInfoWindowClickListener<SocialWeatherItem>() {
         @Override
         public void onClusterInfoWindowClick(Cluster<SocialWeatherItem> cluster) {
            List<MediaItem> items = new ArrayList<MediaItem>();

            Collection<SocialWeatherItem> clusterItems = cluster.getItems();
            // The first item's source is read without a null check, and its type decides which
            // items are shown.
            SocialWeatherItem first = cluster.getItems().iterator().next();
            SocialWeatherSource.Type firstType = first.getSource().getType();

            // Only show items from the same kind of source as the first one.
            for (SocialWeatherItem item : clusterItems) {
               SocialWeatherSource source = item.getSource();
               // Items with no source are skipped. For a cluster whose sources have types A, B, A,
               // with an A item first, two items go to showMedia.
               if (source != null && source.getType() == firstType) {
                  items.add(item);
               }
            }

            // If the fragment has been collected, the tap is dropped.
            AbstractMapFragment weakMapFragment = mapFragmentRef.get();
            if (weakMapFragment != null) {
               weakMapFragment.showMedia(items);
            }
         }
      });

      clusterManager.setOnClusterItemInfoWindowClickListener(new ClusterManager.ItemInfoWindowClickListener<SocialWeatherItem>() {
         @Override
         public void onClusterItemInfoWindowClick(SocialWeatherItem socialWeatherItem) {
            List<MediaItem> items = new ArrayList<MediaItem>();
            // A tapped single item is passed on as a one-element list, since SocialWeatherItem is
            // a MediaItem.
            items.add(socialWeatherItem);

            AbstractMapFragment weakMapFragment = mapFragmentRef.get();
            if (weakMapFragment != null) {
               weakMapFragment.showMedia(items);
            }
         }
      });
   }

   /**
    * Passes camera moves to the manager; before setMap there is nothing to update.
    */
   public void onCameraChange(CameraPosition cameraPosition) {
      if (clusterManager != null) {
         clusterManager.onCameraChange(cameraPosition);
      }
   }

   /**
    * Lets callers route info window clicks to the manager, which calls the listeners set in
    * setupInfoWindowListeners.
    */
   public void onInfoWindowClick(Marker marker) {
      if (clusterManager != null) {
         clusterManager.onInfoWindowClick(marker);
      }
   }

   /**
    * Replaces all items. Entries that fail SocialWeatherItem.isValid are dropped, the old items
    * and markers are cleared, and the rest are added and clustered. A null list, or a call before
    * setMap, leaves the map unchanged; an empty list clears it.
    */
   public void setItems(List<SocialWeatherData> data) {
      if (data != null && clusterManager != null) {
         ArrayList<SocialWeatherItem> weatherDataItems = new ArrayList<SocialWeatherItem>();
         for (SocialWeatherData weatherData : data) {
            if (SocialWeatherItem.isValid(weatherData)) {
               SocialWeatherItem item = new SocialWeatherItem(weatherData);
               weatherDataItems.add(item);
            }
         }

         // Clearing before adding stops items from piling up across calls.
         clear();
         clusterManager.addItems(weatherDataItems);
         clusterManager.cluster();
      }
   }

   public void clear() {
      if (clusterManager != null) {
         // Empties the manager's items and then both marker collections, so neither single nor
         // cluster markers remain.
         clusterManager.clearItems();
         clusterManager.getItemMarkers().clear();
         clusterManager.getClusterMarkers().clear();
      }
   }

   /**
    * Info window for a single item, showing its title, subtitle and thumbnail. It is drawn into
    * one view that is inflated once and reused for every marker.
    */
   private static class SocialWeatherInfoAdapter implements GoogleMap.InfoWindowAdapter {

      private View infoView;
      private TextView titleView;
      private TextView subtitleView;
      private ImageView thumbnailView;
      private Target imageCallback;
      private Marker imageMarker;
      private Map<String, String> imageCache;
      private String imageUrl;

      private WeakReference<ClusterMarkerController> controllerRef;

      SocialWeatherInfoAdapter(ClusterMarkerController controller) {
         controllerRef = new WeakReference<ClusterMarkerController>(controller);

         // Needs the activity to still be reachable; initMap only builds adapters after setMap has
         // checked this.
         infoView = controller.activityRef.get().getLayoutInflater().inflate(R.layout.mapinfo_socialweather_report_cluster, null);

         titleView = (TextView) infoView.findViewById(R.id.infoTitle);
         subtitleView = (TextView) infoView.findViewById(R.id.infoSubtitle);
         thumbnailView = (ImageView) infoView.findViewById(R.id.infoThumbnail);

         imageCache = new HashMap<String, String>();
      }

      /**
       * Returning null keeps the default window frame, so the map asks getInfoContents for the
       * inner content.
       */
      @Override
      public View getInfoWindow(Marker marker) {
         return null;
      }

      @Override
      public View getInfoContents(final Marker marker) {
         // Reads selectedItem, so the item click listener must have stored the tapped item before
         // the window is built.
         ClusterMarkerController controller = controllerRef.get();

         titleView.setText(controller.selectedItem.getTitle());
         subtitleView.setText(controller.selectedItem.getSubtitle());
         imageUrl = controller.selectedItem.getImageUrl();

         // A cache hit fills the thumbnail at once. A miss starts a load, and the window is first
         // built without that image.
         Bitmap image = controller.picassoCache.get(imageUrl);
         if (image != null) {
            thumbnailView.setImageBitmap(image);
         } else {
            loadThumbnail(marker, thumbnailView);
         }

         return infoView;
      }

      private void loadThumbnail(final Marker marker, final ImageView thumbnail) {

         // One Target is reused for every load and kept in a field so it stays reachable while a
         // request is pending. It reads imageUrl and imageMarker when the load finishes, so the
         // bitmap is cached under the most recent URL and that marker's window is reopened.
         imageMarker = marker;
         if (imageCallback == null) {
            imageCallback = new Target() {
               @Override
               public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                  if (thumbnail != null && bitmap != null) {
                     //put in cache for later
                     controllerRef.get().picassoCache.set(imageUrl, bitmap);

                     thumbnail.setImageBitmap(bitmap);
                     if (imageMarker != null) {
                        // The map draws an info window as a still image, so changing the ImageView
                        // alone does not show up. Reopening the window calls getInfoContents
                        // again, which now finds the bitmap in picassoCache.
                        imageMarker.showInfoWindow();
                     }
                  }
               }

               @Override
               public void onBitmapFailed(Drawable errorDrawable) {
               }

               @Override
               public void onPrepareLoad(Drawable drawable) {
               }
            };
         }

         Activity activity = controllerRef.get().activityRef.get();
         if (activity != null) {
            // The load goes through Picasso.with's shared instance; the target then stores the
            // result in the controller's picassoCache.
            RequestCreator creator = Picasso.with(activity).load(imageUrl);
            int width = thumbnail.getWidth();
            int height = thumbnail.getHeight();
            // Before layout the view's size is 0, so the image loads at full size; once the view
            // is measured, the image is scaled to the thumbnail.
            if (width > 0 && height > 0) {
               creator.resize(width, height);
            }
            creator.into(imageCallback);
         }
      }
   }

   /**
    * Info window for a cluster, with a count as title and the first item's title and thumbnail.
    * The thumbnail is loaded the same way as for a single item.
    */
   private static class SocialWeatherClusterInfoAdapter implements GoogleMap.InfoWindowAdapter {

      private View infoView;
      private TextView titleView;
      private TextView subtitleView;
      private ImageView thumbnailView;
      private Target imageCallback;
      private Marker imageMarker;
      private String imageUrl;

      private WeakReference<ClusterMarkerController> controllerRef;

      SocialWeatherClusterInfoAdapter(ClusterMarkerController controller) {
         controllerRef = new WeakReference<ClusterMarkerController>(controller);

         infoView = controller.activityRef.get().getLayoutInflater().inflate(R.layout.mapinfo_socialweather_report_cluster, null);

         titleView = (TextView) infoView.findViewById(R.id.infoTitle);
         subtitleView = (TextView) infoView.findViewById(R.id.infoSubtitle);
         thumbnailView = (ImageView) infoView.findViewById(R.id.infoThumbnail);
      }

      @Override
      public View getInfoWindow(Marker marker) {
         return null;
      }

      @Override
      public View getInfoContents(final Marker marker) {
         ClusterMarkerController controller = controllerRef.get();

         // For a cluster of five items the title reads 5 Reports. It depends on selectedCluster
         // having been set by the cluster click listener.
         String title = String.format("%d Reports", controller.selectedCluster.getSize());
         titleView.setText(title);

         // The subtitle and thumbnail come from whichever item the cluster's collection yields
         // first.
         SocialWeatherItem singleItem = controller.selectedCluster.getItems().iterator().next();
         subtitleView.setText(singleItem.getTitle());
         imageUrl = singleItem.getImageUrl();

         Bitmap image = controller.picassoCache.get(imageUrl);
         if (image != null) {
            thumbnailView.setImageBitmap(image);
         } else {
            loadThumbnail(marker, thumbnailView);
         }

         return infoView;
      }

      private void loadThumbnail(final Marker marker, final ImageView thumbnail) {

         // As in the single item adapter, one stored Target reads imageMarker and imageUrl when
         // its load ends.
         imageMarker = marker;
         if (imageCallback == null) {
            imageCallback = new Target() {
               @Override
               public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                  if (thumbnail != null && bitmap != null) {
                     //put in cache for later
                     controllerRef.get().picassoCache.set(imageUrl, bitmap);

                     thumbnail.setImageBitmap(bitmap);
                     if (imageMarker != null) {
                        // Reopening rebuilds the window so it picks up the freshly cached
                        // thumbnail.
                        imageMarker.showInfoWindow();
                     }
                  }
               }

               @Override
               public void onBitmapFailed(Drawable errorDrawable) {
               }

               @Override
               public void onPrepareLoad(Drawable drawable) {
               }
            };
         }

         Activity activity = controllerRef.get().activityRef.get();
         if (activity != null) {
            RequestCreator creator = Picasso.with(activity).load(imageUrl);
            int width = thumbnail.getWidth();
            int height = thumbnail.getHeight();
            if (width > 0 && height > 0) {
               creator.resize(width, height);
            }
            creator.into(imageCallback);
         }
      }
   }

   /**
    * Draws each marker icon as a filled circle in a fixed color with a white outline, with the
    * item's icon resource scaled inside it.
    */
   private static class SocialWeatherClusterRenderer extends ClusterRendererBase<SocialWeatherItem> {

      private float iconSize;
      private RectF circleBounds;
      private Bitmap iconBitmap;
      private Canvas iconCanvas;
      private Paint bitmapPaint;
      private Paint fillPaint;
      private Paint strokePaint;

      public SocialWeatherClusterRenderer(ClusterMarkerController controller) {
         // Reads the controller's map and cluster manager, so initMap must have set both before
         // this runs.
         super(WDTBaseApplication.getInstance(), controller.googleMapRef.get(), controller.clusterManager);

         initIconResources();

         bitmapPaint = new Paint();

         fillPaint = new Paint();
         fillPaint.setStyle(Paint.Style.FILL);
         fillPaint.setColor(Color.parseColor("#37569e"));

         strokePaint = new Paint();
         strokePaint.setColor(Color.WHITE);
         strokePaint.setStyle(Paint.Style.STROKE);
         strokePaint.setStrokeWidth(ConfigUtils.dpToPx(2.0f));
      }

      private void initIconResources() {
         // The icon's side is 40 dp in pixels. If dpToPx(40.0f) returns 80.0f, the bitmap is 80 by
         // 80 and the circle spans all of it.
         iconSize = ConfigUtils.dpToPx(40.0f);
         circleBounds = new RectF(0, 0, iconSize, iconSize);
         iconBitmap = ImageUtils.createBitmap((int) iconSize, (int) iconSize, Bitmap.Config.ARGB_8888);
         // If the bitmap cannot be made, the canvas stays null and createIcon returns null, so
         // markers keep the default icon.
         if (iconBitmap != null) {
            iconCanvas = new Canvas(iconBitmap);
         }
      }

      @Override
      protected void onBeforeClusterItemRendered(SocialWeatherItem item, MarkerOptions markerOptions) {
         // A null descriptor leaves markerOptions without a custom icon.
         BitmapDescriptor bmd = createIcon(item.getIconResId());
         if (bmd != null) {
            markerOptions.icon(bmd);
         }
      }

      @Override
      protected void onBeforeClusterRendered(Cluster<SocialWeatherItem> cluster, MarkerOptions markerOptions) {
         // A cluster shows its first item's icon, so a cluster with mixed sources looks like that
         // one item.
         SocialWeatherItem firstItem = cluster.getItems().iterator().next();
         BitmapDescriptor bmd = createIcon(firstItem.getIconResId());
         if (bmd != null) {
            markerOptions.icon(bmd);
         }
      }

      @Override
      protected boolean shouldRenderAsCluster(Cluster cluster) {
         // Render as a cluster only when it holds more than one item.
         return cluster.getSize() > 1;
      }

      public BitmapDescriptor createIcon(int resId) {
         BitmapDescriptor bitmapDescriptor = null;

         // Returns null when resId is 0 or when the shared bitmap or canvas is missing.
         if (resId != 0 && iconCanvas != null && iconBitmap != null) {
            Bitmap image = ImageUtils.loadResource(resId, (int) iconSize, (int) iconSize);

            Rect startRect = new Rect(0, 0, image.getWidth(), image.getHeight());

            // Each call paints over the same shared bitmap: the fill first, then the outline, then
            // the resource stretched into circleBounds.
            iconCanvas.drawOval(circleBounds, fillPaint);
            iconCanvas.drawOval(circleBounds, strokePaint);
            iconCanvas.drawBitmap(image, startRect, circleBounds, bitmapPaint);

            // The loaded resource is recycled once drawn, since only iconBitmap is passed on.
            image.recycle();
            bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(iconBitmap);
         }

         return bitmapDescriptor;
      }
   }
}
