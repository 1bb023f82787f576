/*
 * Joins several adapters into one list, each section a header row followed by that adapter's rows,
 * and hides a section while the section it is a subset of is also present. Every position lookup
 * walks shownSections() in order, so counts, items, view types and views agree on which sections
 * are visible. View types are 0 for headers, then one block per section for all sections, hidden
 * or not, so a section's type numbers stay the same when another one is hidden. Each added
 * adapter's onChanged is passed on to this adapter's observers.
 */
package unnamed;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.go.abclocal.kfsn.android.weather.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A list of sections, each a header row (the header layout, its title in R.id.sectionTitle) over
 * the rows of the section's adapter.
 */
public class SectionListAdapter extends BaseAdapter {

    /**
     * Pairs a header title with the adapter supplying its rows; the title is also the key looked
     * up in subsetSections.
     */
    private static class Section {
        String title;
        Adapter adapter;
    }

    private final LayoutInflater inflater;
    private final int headerLayout;
    private final List<Section> sections = new ArrayList<Section>();
    /**
     * Maps a child title to its parent title. setSubsetSections replaces the whole map by
     * assignment, so later changes to the passed map are seen at the next lookup.
     */
    private Map<String, String> subsetSections = new HashMap<String, String>();

    /**
     * @param inflater inflates the headers; null takes the context's
     */
    public SectionListAdapter(Context context, LayoutInflater inflater, int headerLayout) {
        this.inflater = inflater != null ? inflater : LayoutInflater.from(context);
        this.headerLayout = headerLayout;
    }

    /**
     * Adds a section of the adapter's rows (whose keys are given too).
     */
    public void addSection(String title, Adapter adapter, List<String> keys) {
        Section section = new Section();
        section.title = title;
        section.adapter = adapter;
        sections.add(section);
        // Only onChanged is forwarded, so a child's invalidation does not reach this adapter's
        // observers.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }
        });
        notifyDataSetChanged();
    }

    /**
     * Sections (keys) whose rows all belong to another section (values): such a section is left
     * out while that other one is in the list.
     */
    public void setSubsetSections(HashMap<String, String> subsetSections) {
        this.subsetSections = subsetSections;
        notifyDataSetChanged();
    }

    /**
     * A section is dropped only when its parent title belongs to some added section. With sections
     * "A" and "B" and the map {"B": "A"}, only A is shown; without an "A" section, B is shown
     * again.
     */
    private List<Section> shownSections() {
        List<String> titles = new ArrayList<String>();
        for (Section section : sections) {
            titles.add(section.title);
        }
        List<Section> shown = new ArrayList<Section>();
        for (Section section : sections) {
            String parent = subsetSections.get(section.title);
            if (parent == null || !titles.contains(parent)) {
                shown.add(section);
            }
        }
        return shown;
    }

    @Override
    public int getCount() {
        int count = 0;
        for (Section section : shownSections()) {
            // Each section takes its header row plus its adapter's rows, so an empty adapter still
            // yields a header.
            count += 1 + section.adapter.getCount();
        }
        return count;
    }

    /**
     * The section and the row within it (-1 for its header) of a list position.
     */
    private Object[] locate(int position) {
        // Sections of 2 and 3 rows give sizes 3 and 4. Position 3 skips the first section (3 - 3 =
        // 0) and is the second section's header (row -1). Position 4 becomes 1 and is row 0 of the
        // second section.
        for (Section section : shownSections()) {
            int size = 1 + section.adapter.getCount();
            if (position < size) {
                return new Object[] {section, position - 1};
            }
            position -= size;
        }
        // Reached for positions at or past getCount().
        throw new IndexOutOfBoundsException();
    }

    @Override
    public Object getItem(int position) {
        Object[] at = locate(position);
        Section section = (Section) at[0];
        int row = (Integer) at[1];
        return row < 0 ? section.title : section.adapter.getItem(row);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // One type for all headers plus every child adapter's types. Counting hidden sections too
        // keeps this number fixed while subsetSections hides some of them.
        int count = 1;
        for (Section section : sections) {
            count += section.adapter.getViewTypeCount();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        Object[] at = locate(position);
        Section section = (Section) at[0];
        int row = (Integer) at[1];
        if (row < 0) {
            return 0;
        }
        // If the first section's adapter has 2 types, a row of its type 1 in the second section
        // gets 1 + 2 + 1 = 4.
        int type = 1;
        for (Section other : sections) {
            if (other == section) {
                break;
            }
            type += other.adapter.getViewTypeCount();
        }
        return type + section.adapter.getItemViewType(row);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Headers (row -1) are disabled; every child row counts as enabled, whatever the child
        // adapter says.
        return (Integer) locate(position)[1] >= 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object[] at = locate(position);
        Section section = (Section) at[0];
        int row = (Integer) at[1];
        if (row >= 0) {
            return section.adapter.getView(row, convertView, parent);
        }
        // Views are recycled by view type and every header has type 0, so a convertView here is an
        // earlier header view.
        View header = convertView != null ? convertView : inflater.inflate(headerLayout, parent, false);
        ((TextView) header.findViewById(R.id.sectionTitle)).setText(section.title);
        return header;
    }
}
