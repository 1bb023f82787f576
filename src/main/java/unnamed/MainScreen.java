package unnamed;

/**
 * The configured features of the main screen, in groups, as the interfaces read them.
 */
public interface MainScreen {

    int getGroupCount();

    int getChildCount(int group);

    MediaFragment getFeature(int group, int child);

    String getGroupTitle(int group);

    boolean isLocationGroup(int group);

    boolean isLocation(int group, int child);
}
