package unnamed;

/**
 * What a feature asks of the interface that shows it.
 */
public interface MediaListener {

    /** True when features take the whole screen (no tab bar). */
    boolean isFullScreen();

    /** True while the interface is on screen. */
    boolean isActive();

    /** Shows a count (0 = none) on the feature's entry in the interface. */
    void onBadgeCountChanged(MediaFragment fragment, int badgeCount);
}
