package unnamed;

/**
 * The units the user shows weather in: "us" (the default) or "metric", kept in the preferences
 * under "units".
 */
public final class UnitPreferences {

    private UnitPreferences() {
    }

    public static boolean isMetric() {
        return "metric".equals(PrefsStore.getString("units"));
    }

    public static void setUnits(String units) {
        PrefsStore.putString(units, "units");
        PrefsStore.save();
        ChangeNotifier.getInstance().notifyChange();
    }
}
