package unnamed;

import com.valteno.android.common.application.WDTBaseApplication;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The station's other apps: a JSON array of {"name", "packageName"} at the feed's URL, e.g.
 * feedServerUrl + /media/apps.json for {"type": "appStore", "path": "/media/apps.json"}. Each
 * app's description and icon are read from feedServerUrl + /clients/main/more_great_apps/
 * PACKAGE/desc.txt and icon.png.
 */
public class MoreAppsData extends SocialDataProvider<MoreAppsData.AppEntry> {

    /** One app, and whether it is installed on this device. */
    public static class AppEntry {
        public final String name;
        public final String packageName;
        public final boolean installed;

        AppEntry(JSONObject json) {
            name = json.optString("name", null);
            packageName = json.optString("packageName", null);
            installed = WDTBaseApplication.getInstance().getPackageManager().getLaunchIntentForPackage(packageName) != null;
        }
    }

    public MoreAppsData(String url) {
        super(url);
    }

    /** The apps, null until the first load. */
    public ArrayList<AppEntry> getApps() {
        return items;
    }

    @Override
    protected AppEntry parseItem(JSONObject json) {
        return new AppEntry(json);
    }
}
