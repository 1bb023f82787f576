/*
 * Robolectric tests of the configuration layer: PlistLoader's XML parsing, values that AppConfig
 * reads from the app's config asset, the values that PrefsStore and AppSettings store, retrying a
 * failed push subscription, and purchase-driven limits in AppConfig2. AppConfig and AppConfig2 are
 * used through getInstance, so any change a test makes is undone in a finally block. The push test
 * reaches AppConfig's private values map by reflection to point feedServerUrl at a dead port and
 * then back. It also needs the feed server that TestSupport starts.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valteno.android.pushlib.PushManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import testsupport.TestSupport;

/** The rules the configuration carries: plist types, the asset's features, stored settings, purchases. */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    @Test
    public void plistValuesGetTheirTypes() throws Exception {
        // One key per plist element type, in a non-alphabetical order, so the key-order check
        // shows that document order is kept; the &amp; entity must come back decoded.
        String xml = "<?xml version=\"1.0\"?><plist version=\"1.0\"><dict>"
                + "<key>s</key><string>a &amp; b</string><key>i</key><integer>-7</integer>"
                + "<key>r</key><real>2.5</real><key>t</key><true/><key>f</key><false/>"
                + "<key>d</key><date>2020-01-02T03:04:05Z</date>"
                + "<key>a</key><array><dict><key>x</key><integer>1</integer></dict><array/></array>"
                + "</dict></plist>";
        LinkedHashMap<String, Object> root = (LinkedHashMap<String, Object>) PlistLoader.parse(
                new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        assertEquals(Arrays.asList("s", "i", "r", "t", "f", "d", "a"), new ArrayList<>(root.keySet()));
        assertEquals("a & b", root.get("s"));
        // The boxed -7 makes assertEquals compare Objects, so an integer element must parse to an
        // Integer, not a Long; likewise a real element must parse to a Double.
        assertEquals(-7, root.get("i"));
        assertEquals(2.5, root.get("r"));
        assertEquals(true, root.get("t"));
        assertEquals(false, root.get("f"));
        // The trailing Z means UTC. 2020-01-01T00:00Z is 1577836800 s; adding 1 day, 3 h, 4 min
        // and 5 s gives 1577934245 s.
        assertEquals(new Date(1577934245000L), root.get("d"));
        ArrayList<?> list = (ArrayList<?>) root.get("a");
        assertEquals(1, ((LinkedHashMap<?, ?>) list.get(0)).get("x"));
        // A dict nested in an array becomes a LinkedHashMap, and an empty array element becomes an
        // empty ArrayList.
        assertEquals(new ArrayList<>(), list.get(1));
    }

    @Test
    public void featureGroupsOfTheAssetNameEveryFeature() {
        AppConfig config = AppConfig.getInstance();
        // Port 8917 is the same as TestSupport.FEED_PORT, which is how the stub feed server
        // receives the app's requests.
        assertEquals("http://localhost:8917", config.getString("feedServerUrl"));
        assertEquals("Tab", config.getInterfaceType());
        List<String> classes = new ArrayList<>();
        for (Object item : config.getFeatureGroup(0).getList("items")) {
            classes.add((String) ((FeatureParams) item).get("class"));
        }
        // Media appears twice, so the items keep every entry of the first feature group in asset
        // order rather than one per class.
        assertEquals(Arrays.asList("Location", "Map", "Media", "Media", "SocialWeather", "CreatePostcard", "Web", "Store"), classes);
        // a class's shared params sit under the item's own
        FeatureParams map = config.getFeatureParams().getParams("Map");
        // getParams chains down to the defaultMapRegion dictionary, and its latitude is read as a
        // double.
        assertEquals(36.7378, map.getParams("defaultMapRegion").getDouble("latitude"), 1e-9);
    }

    @Test
    public void settingsTakeTheValueFirstAndKeepItAfterSave() {
        PrefsStore.putDouble(35.3331, "mapCenterLatv2");
        PrefsStore.putString("1.0", "lastVersion");
        PrefsStore.putStringList(Arrays.asList("b", "a"), "visited");
        PrefsStore.save();
        // Reading back after save checks that the values survive the write; the list keeps its
        // given order b, a, unsorted.
        assertEquals(35.3331, PrefsStore.getDouble("mapCenterLatv2"), 0.0);
        assertEquals("1.0", PrefsStore.getString("lastVersion"));
        assertEquals(Arrays.asList("b", "a"), PrefsStore.getStringList("visited"));
        PrefsStore.remove("lastVersion");
        PrefsStore.save();
        // After remove and save, the key reads as null.
        assertEquals(null, PrefsStore.getString("lastVersion"));
    }

    @Test
    public void defaultAlertsAreAddedOnce() {
        assertTrue(AppSettings.shouldAddDefaultAlerts());
        AppSettings.setDefaultAlertsSet(true);
        // Setting the flag turns the answer false, so the default alerts are added only once.
        assertFalse(AppSettings.shouldAddDefaultAlerts());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void failedPushSubscriptionIsTriedAgain() throws Exception {
        TestSupport.feedServer();
        Field values = AppConfig.class.getDeclaredField("values");
        values.setAccessible(true);
        Map<String, Object> config = (Map<String, Object>) values.get(AppConfig.getInstance());
        // Nothing listens on localhost port 1, so this subscription fails; put returns the old
        // URL, which finally restores even if an assertion throws.
        Object url = config.put("feedServerUrl", "http://localhost:1");
        try {
            AppSettings.subscribeToPush("HEAVY_RAIN");
            pushAnswered();
            // A failed subscription does not mark the feature as visited.
            assertFalse(AppSettings.isFeatureVisited("HEAVY_RAIN"));
        } finally {
            config.put("feedServerUrl", url);
        }
        // The same call, now sent to the real feed server, succeeds and marks the feature as
        // visited, so the earlier failure did not block a retry.
        AppSettings.subscribeToPush("HEAVY_RAIN");
        pushAnswered();
        assertTrue(AppSettings.isFeatureVisited("HEAVY_RAIN"));
    }

    /** Waits until the push requests sent so far are answered (they answer in order). */
    private static void pushAnswered() {
        // A one-element array lets the lambda set the flag. Because answers come in order, this
        // later request's callback means every earlier subscription has been answered too.
        boolean[] answered = {false};
        PushManager.getInstance().getAlertSubscription("HEAVY_RAIN", (message, error) -> answered[0] = true);
        TestSupport.waitFor(() -> answered[0]);
    }

    @Test
    public void premiumOnlyFromAPurchaseRecord() {
        AppConfig2 config = AppConfig2.getInstance();
        assertFalse(config.isPremium());
        assertFalse(config.isPurchased(AppConfig2.Feature.ALL_ALERTS));
        // With no purchase the location limit is 5; the premium purchase below raises it to 10.
        assertEquals(5, config.getMaxLocations());
        String sku = AppConfig.getInstance().getStoreSkus().get(0);
        // The first store SKU from the config makes the app premium and unlocks all alerts but not
        // lightning, so each feature follows its own SKU.
        config.setPurchased(sku, true);
        try {
            assertTrue(config.isPremium());
            assertTrue(config.isPurchased(AppConfig2.Feature.ALL_ALERTS));
            assertFalse(config.isPurchased(AppConfig2.Feature.LIGHTNING));
            assertEquals(10, config.getMaxLocations());
        } finally {
            // Undone in finally so that a failed assertion does not leave AppConfig2's instance
            // premium for later tests.
            config.setPurchased(sku, false);
        }
        assertFalse(config.isPremium());
    }
}
