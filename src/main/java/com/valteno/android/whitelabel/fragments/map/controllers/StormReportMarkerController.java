/*
 * Shows storm reports on a Google map as clustered markers with text-only info windows. setMap
 * builds the cluster manager, a renderer and two info window adapters, and it routes the map's
 * marker clicks through the manager. Until then, clear, setItems and the forwarding methods do
 * nothing. The click listeners store the tapped cluster or report, and the adapters read it to
 * fill their windows. Marker icons come straight from each report, and getInfo maps a marker back
 * to its cluster or report.
 */
package com.valteno.android.whitelabel.fragments.map.controllers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.go.abclocal.kfsn.android.weather.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.valteno.android.common.application.WDTBaseApplication;
import com.valteno.android.common.dates.DateFormatter;
import com.valteno.android.common.dates.WDTDate;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import unnamed.Cluster;
import unnamed.ClusterManager;
import unnamed.ClusterRendererBase;
import unnamed.ConfigUtils;
import unnamed.ImageUtils;
import unnamed.StormReport;

public class StormReportMarkerController {

   /**
    * Null until setMap runs while the activity is still reachable.
    */
   private ClusterManager<StormReport> clusterManager;
   private WeakReference<GoogleMap> googleMapRef;
   private WeakReference<Activity> activityRef;
   private StormReportClusterRenderer clusterRenderer;
   private Cluster<StormReport> selectedCluster;
   /**
    * The last tapped cluster and report, written by the click listeners and read by the info
    * adapters.
    */
   private StormReport selectedItem;

   public StormReportMarkerController(Activity context) {
      this.activityRef = new WeakReference<Activity>(context);
   }

   /**
    * The map is stored before initMap because the renderer's constructor reads googleMapRef. If
    * the activity is gone, nothing else is set up.
    */
   public void setMap(GoogleMap map) {
      googleMapRef = new WeakReference<GoogleMap>(map);
      Context context = activityRef.get();
      if (context != null) {
         initMap(map, context);
      }
   }

   private void initMap(GoogleMap map, Context context) {
      // Assigned before the renderer, whose constructor passes controller.clusterManager to its
      // base class.
      clusterManager = new ClusterManager<StormReport>(context, map);
      clusterRenderer = new StormReportClusterRenderer(this);
      clusterManager.setRenderer(clusterRenderer);
      map.setInfoWindowAdapter(clusterManager.getInfoWindowAdapter());
      // Cluster markers and single markers get different adapters. Each adapter inflates its
      // layout from the activity that setMap has just checked.
      clusterManager.getClusterMarkers().setInfoWindowAdapter(new StormReportClusterInfoAdapter(this));
      clusterManager.getItemMarkers().setInfoWindowAdapter(new StormReportInfoAdapter(this));

      setupMarkerListeners(map);
   }

   /**
    * Setup marker click listeners.
    * @param map The GoogleMap reference
    */
   private void setupMarkerListeners(GoogleMap map) {

      map.setOnMarkerClickListener(clusterManager);

      // Storing the cluster and returning false leaves the click unconsumed, so the cluster
      // adapter can read selectedCluster.
      clusterManager.setOnClusterClickListener(new ClusterManager.ClusterClickListener<StormReport>() {
         @Override
         public boolean onClusterClick(Cluster<StormReport> cluster) {
            selectedCluster = cluster;
            return false;
         }
      });
      clusterManager.setOnClusterItemClickListener(new ClusterManager.ItemClickListener<StormReport>() {
         @Override
         public boolean onClusterItemClick(StormReport stormReport) {
            selectedItem = stormReport;
            return false;
         }
      });
   }

   /**
    * Replaces all reports. The old items and markers are removed, and the list is added as given,
    * with no filtering, and clustered. A null list or a call before setMap changes nothing; an
    * empty list clears the map.
    */
   public void setItems(ArrayList<StormReport> data) {
      if (data != null && clusterManager != null) {
         clear();
         clusterManager.addItems(data);
         clusterManager.cluster();
      }
   }

   public void clear() {
      if (clusterManager != null) {
         clusterManager.clearItems();
         clusterManager.getItemMarkers().clear();
         clusterManager.getClusterMarkers().clear();
      }
   }

   public void onCameraChange(CameraPosition cameraPosition) {
      if (clusterManager != null) {
         clusterManager.onCameraChange(cameraPosition);
      }
   }

   /**
    * Looks the marker up first as a cluster, then as a single report, so the result is a Cluster,
    * a StormReport, or null if the renderer knows neither. The renderer exists only after setMap
    * has built it.
    */
   public Object getInfo(Marker marker) {
      Object info = clusterRenderer.getClusterFromMarker(marker);
      if (info == null) {
         info = clusterRenderer.getItemFromMarker(marker);
      }

      return info;
   }


   public void onInfoWindowClick(Marker marker) {
      if (clusterManager != null) {
         clusterManager.onInfoWindowClick(marker);
      }
   }

   /**
    * Window for a single report, showing its title and its date formatted with a fixed pattern. It
    * uses one view that is inflated once and reused.
    */
   private static class StormReportInfoAdapter implements GoogleMap.InfoWindowAdapter {

      private View infoView;
      private TextView titleView;
      private TextView subtitleView;
      private Map<String, String> infoCache;

      private WeakReference<StormReportMarkerController> controllerRef;
      private DateFormatter dateFormatter;

      StormReportInfoAdapter(StormReportMarkerController controller) {
         controllerRef = new WeakReference<StormReportMarkerController>(controller);
         infoCache = new HashMap<String, String>();

         infoView = controller.activityRef.get().getLayoutInflater().inflate(R.layout.mapinfo_storm_report_single, null);
         titleView = (TextView) infoView.findViewById(R.id.infoTitle);
         subtitleView = (TextView) infoView.findViewById(R.id.infoSubtitle);
         dateFormatter = new DateFormatter("M/d/yy, h:mm a");
      }

      /**
       * Returning null keeps the default frame, so the map calls getInfoContents for the content.
       */
      @Override
      public View getInfoWindow(Marker marker) {
         return null;
      }

      @Override
      public View getInfoContents(final Marker marker) {
         StormReportMarkerController controller = controllerRef.get();

         // Depends on the item click listener having stored selectedItem before this window is
         // built.
         titleView.setText(controller.selectedItem.getTitle());
         WDTDate startDate = controller.selectedItem.getDate();

         subtitleView.setText(dateFormatter.format(startDate));

         return infoView;
      }
   }

   /**
    * Window for a cluster, showing the report count as title and the first report's title below
    * it.
    */
   private static class StormReportClusterInfoAdapter implements GoogleMap.InfoWindowAdapter {

      private View infoView;
      private TextView titleView;
      private TextView subtitleView;
      private ImageView thumbnailView;

      private WeakReference<StormReportMarkerController> controllerRef;

      StormReportClusterInfoAdapter(StormReportMarkerController controller) {
         controllerRef = new WeakReference<StormReportMarkerController>(controller);

         infoView = controller.activityRef.get().getLayoutInflater().inflate(R.layout.mapinfo_storm_report_cluster, null);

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
         StormReportMarkerController controller = controllerRef.get();

         // A cluster of three reports is titled 3 Reports; this relies on selectedCluster being
         // set by the cluster click listener.
         String title = String.format("%d Reports", controller.selectedCluster.getSize());
         titleView.setText(title);

         StormReport singleItem = controller.selectedCluster.getItems().iterator().next();
         subtitleView.setText(singleItem.getTitle());

         return infoView;
      }
   }

   /**
    * Markers take each report's own icon. The constructor also prepares a 40 dp bitmap, a canvas
    * and paints, set up the same way as in the social weather renderer.
    */
   private static class StormReportClusterRenderer extends ClusterRendererBase<StormReport> {

      private float iconSize;
      private RectF circleBounds;
      private Bitmap iconBitmap;
      private Canvas iconCanvas;
      private Paint bitmapPaint;
      private Paint fillPaint;
      private Paint strokePaint;

      public StormReportClusterRenderer(StormReportMarkerController controller) {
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
         iconSize = ConfigUtils.dpToPx(40.0f);
         circleBounds = new RectF(0, 0, iconSize, iconSize);
         iconBitmap = ImageUtils.createBitmap((int) iconSize, (int) iconSize, Bitmap.Config.ARGB_8888);
         if (iconBitmap != null) {
            iconCanvas = new Canvas(iconBitmap);
         }
      }

      @Override
      protected void onBeforeClusterItemRendered(StormReport item, MarkerOptions markerOptions) {
         // A report with no icon leaves markerOptions on the default marker.
         BitmapDescriptor bmd = item.getIcon();
         if (bmd != null) {
            markerOptions.icon(bmd);
         }
      }

      @Override
      protected void onBeforeClusterRendered(Cluster<StormReport> cluster, MarkerOptions markerOptions) {
         // A cluster uses its first report's icon.
         StormReport firstItem = cluster.getItems().iterator().next();
         BitmapDescriptor bmd = firstItem.getIcon();
         if (bmd != null) {
            markerOptions.icon(bmd);
         }
      }

      @Override
      protected boolean shouldRenderAsCluster(Cluster cluster) {
         // Render as a cluster only when it holds more than one item.
         return cluster.getSize() > 1;
      }
   }
}
