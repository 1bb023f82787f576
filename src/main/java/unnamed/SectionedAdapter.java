/*
 * Joins several adapters into one list that alternates a header per section with that section's
 * adapter rows, keeping beside each adapter a list of the items its rows stand for. Header views
 * are inflated from listheader_sidebar; item views come from the section's adapter and are then
 * handed to the binder. Only two view types exist, so the item rows of all adapters share one
 * recycle pool. Each position is resolved by walking the sections in order, subtracting one header
 * and the adapter's count per section.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.go.abclocal.kfsn.android.weather.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of sections: each a header row with the section's title, then the rows of the section's
 * adapter, each standing for the item at the same index of the section's items. The binder fills
 * every item row.
 */
public class SectionedAdapter extends BaseAdapter {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    private static class Section {
        String title;
        Adapter adapter;
        /**
         * Read by index with the adapter's row numbers, so it needs at least as many entries as
         * the adapter has rows.
         */
        List<?> items;
    }

    private final Context context;
    private final SectionRowBinder binder;
    private final List<Section> sections = new ArrayList<Section>();

    public SectionedAdapter(Context context, SectionRowBinder binder) {
        this.context = context;
        this.binder = binder;
    }

    public void addSection(String title, Adapter adapter, List<?> items) {
        Section section = new Section();
        section.title = title;
        section.adapter = adapter;
        section.items = items;
        sections.add(section);
        notifyDataSetChanged();
    }

    /**
     * The item of an item row, or null for a header row or a position outside the list.
     */
    public Object getSectionItem(int position) {
        for (Section section : sections) {
            // With sections of 2 and 1 rows, positions 0 and 3 are headers, 1 and 2 are items 0
            // and 1 of the first section, and 4 is item 0 of the second.
            if (position == 0) {
                return null;
            }
            position--;
            if (position < section.adapter.getCount()) {
                return section.items.get(position);
            }
            position -= section.adapter.getCount();
        }
        return null;
    }

    @Override
    public int getCount() {
        int count = 0;
        for (Section section : sections) {
            count += 1 + section.adapter.getCount();
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        return getSectionItem(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        for (Section section : sections) {
            if (position == 0) {
                return TYPE_HEADER;
            }
            // After subtracting the whole section, the result is negative only when the position
            // was one of its rows.
            position -= 1 + section.adapter.getCount();
            if (position < 0) {
                return TYPE_ITEM;
            }
        }
        // Positions past the last section are reported as items.
        return TYPE_ITEM;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) == TYPE_ITEM;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int rest = position;
        for (Section section : sections) {
            if (rest == 0) {
                View header = convertView != null ? convertView
                        : LayoutInflater.from(context).inflate(R.layout.listheader_sidebar, parent, false);
                ((TextView) header.findViewById(R.id.headerTitle)).setText(section.title);
                return header;
            }
            rest--;
            if (rest < section.adapter.getCount()) {
                View row = section.adapter.getView(rest, convertView, parent);
                // The binder gets the position in the whole list, not the row within the section,
                // so it can find the item with getSectionItem.
                binder.bindRow(row, position);
                return row;
            }
            rest -= section.adapter.getCount();
        }
        // For a position past the end, the recycled view comes back as given, possibly null.
        return convertView;
    }
}
