package unnamed;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.valteno.android.common.application.WDTBaseApplication;

/**
 * Starts screens and outside apps, and passes in-app messages (local broadcasts whose action is
 * made from the message name, with a Uri under "data").
 */
public final class ActivityLauncher {

    private ActivityLauncher() {
    }

    /**
     * Starts the activity with the extras (may be null) and intent flags (0 for none).
     */
    public static void launch(Context context, Class<?> activityClass, Bundle extras, int flags) {
        Intent intent = new Intent(context, activityClass);
        if (extras != null) {
            intent.putExtras(extras);
        }
        if (flags != 0) {
            intent.addFlags(flags);
        }
        context.startActivity(intent);
    }

    /**
     * Opens the web address (or any URI) in the app that views it.
     */
    public static void launch(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Opens the camera to take a photo into a new image entry; the result comes back to the
     * fragment given (either kind), else to the activity. Returns the entry's Uri.
     */
    public static Uri launchCamera(Activity activity, android.app.Fragment fragment,
                                   android.support.v4.app.Fragment supportFragment, int requestCode) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "photo" + System.currentTimeMillis());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri photoUri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        if (supportFragment != null) {
            supportFragment.startActivityForResult(intent, requestCode);
        } else if (fragment != null) {
            fragment.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
        return photoUri;
    }

    /**
     * Opens the gallery to choose one image.
     */
    public static void launchGallery(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        activity.startActivityForResult(Intent.createChooser(intent, "Choose a photo"), requestCode);
    }

    public static boolean isAppInstalled(String packageName) {
        try {
            WDTBaseApplication.getInstance().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The broadcast action of an in-app message, e.g. "msgImageChosen". */
    public static String messageAction(String message) {
        return WDTBaseApplication.getInstance().getPackageName() + "." + message;
    }

    public static void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        LocalBroadcastManager.getInstance(WDTBaseApplication.getInstance()).registerReceiver(receiver, filter);
    }

    public static void sendMessage(String message, Uri data) {
        Intent intent = new Intent(messageAction(message));
        intent.putExtra("data", data);
        LocalBroadcastManager.getInstance(WDTBaseApplication.getInstance()).sendBroadcast(intent);
    }
}
