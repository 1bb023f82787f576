package unnamed;

import android.view.View;

/**
 * Fills a row of a SectionedAdapter.
 */
public interface SectionRowBinder {

    /** Binds the item row at the adapter position. */
    void bindRow(View view, int position);
}
