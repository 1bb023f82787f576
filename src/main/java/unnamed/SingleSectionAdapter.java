/*
 * Puts an optional title row in front of a wrapped adapter and shifts every position by
 * titleRows() before handing it on. The title row's view type is one past the wrapped adapter's
 * types, so views are never recycled between the title and the wrapped rows. The wrapped adapter's
 * changes and invalidations are passed on to this adapter's observers.
 */
package unnamed;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

/**
 * A list of one section: the rows of the wrapped adapter, under a title row when a title is
 * given.
 */
public class SingleSectionAdapter extends BaseAdapter {

    private final ListAdapter adapter;
    private final String title;

    public SingleSectionAdapter(ListAdapter adapter, String title) {
        this.adapter = adapter;
        this.title = title;
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    /**
     * The number of rows ahead of the wrapped ones: 1 with a title, 0 without.
     */
    private int titleRows() {
        return title != null ? 1 : 0;
    }

    @Override
    public int getCount() {
        return titleRows() + adapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        return position < titleRows() ? title : adapter.getItem(position - titleRows());
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return adapter.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // A wrapped adapter with 2 types uses 0 and 1, so the title row gets type 2, matching the
        // count of 3 from getViewTypeCount.
        return position < titleRows() ? adapter.getViewTypeCount() : adapter.getItemViewType(position - titleRows());
    }

    @Override
    public boolean areAllItemsEnabled() {
        // A title row is disabled, so its presence alone makes this false.
        return title == null && adapter.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
        return position >= titleRows() && adapter.isEnabled(position - titleRows());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position < titleRows()) {
            // A recycled TextView is reused; otherwise a new TextView is created with no styling.
            TextView titleView = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
            titleView.setText(title);
            return titleView;
        }
        return adapter.getView(position - titleRows(), convertView, parent);
    }
}
