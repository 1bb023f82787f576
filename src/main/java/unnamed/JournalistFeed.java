package unnamed;

import com.valteno.android.common.dates.WDTDate;

import java.util.Observable;
import java.util.Observer;

/**
 * A feed of viewers' reports (photos and videos) that the map also shows; it knows when it last
 * loaded. The feed itself is a CellJournalistFeed.
 */
public abstract class JournalistFeed extends MediaSource {

    private WDTDate date;

    protected JournalistFeed(String url) {
        super(url);
        addObserver(new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                date = WDTDate.now();
            }
        });
    }

    /** When a load of the feed last ended (its observers were told); null before. */
    public WDTDate getDate() {
        return date;
    }

    /** Loads the feed; without force only if it never was. */
    public void requestRefresh(boolean force) {
        refresh(force);
    }
}
