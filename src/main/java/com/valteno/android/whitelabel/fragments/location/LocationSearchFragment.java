/*
 * Searches for an address the user types and lists the matching locations; picking one opens
 * LocationConfirmFragment for it. A search starts from the keyboard's Done or Search action or
 * from the search button, and runs through a GeocoderLocationFinder. On success, the shared
 * results list is refilled in place and the adapter is notified. Because the adapter wraps that
 * same list, the list must be changed in place and never replaced. Selecting a row hides the
 * keyboard, gives the location to a new confirm fragment, and shows it over the full-screen layout
 * while hiding this one, all on the back stack, so Back returns here.
 */
package com.valteno.android.whitelabel.fragments.location;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.go.abclocal.kfsn.android.weather.R;
import com.valteno.android.common.geocoder.GeocoderLocationFinder;
import com.valteno.android.common.geocoder.LocationFinder;
import com.valteno.android.common.gui.TextStyle;
import com.valteno.android.common.location.WDTLocation;

import java.util.ArrayList;

import unnamed.KeyboardUtils;

/**
 * Lets the user search for a location by address.
 */
public class LocationSearchFragment extends Fragment {

    private EditText searchField;
    /**
     * The same list instance is held by resultsAdapter, so performSearch updates it in place.
     */
    private ArrayList<WDTLocation> results;
    private SearchResultAdapter resultsAdapter;
    private ListView resultsList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_location_search, container, false);

        resultsList = (ListView)v.findViewById(R.id.locationSearchListView);
        searchField = (EditText)v.findViewById(R.id.locationSearchAddress);
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                boolean handled = false;
                // Other editor actions return false, so the system still handles them.
                if(actionId==EditorInfo.IME_ACTION_DONE ||
                   actionId==EditorInfo.IME_ACTION_SEARCH) {

                    performSearch();
                    handled = true;
                }

                return handled;
            }
        });

        View searchButton = v.findViewById(R.id.locationSearchButton);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performSearch();
            }
        });

        results = new ArrayList<WDTLocation>();
        // Resource 0 is passed because getView builds its own TextView and never inflates a
        // layout.
        resultsAdapter = new SearchResultAdapter(getActivity(), 0, results);
        resultsList.setAdapter(resultsAdapter);
        resultsList.setOnItemClickListener(
            new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                KeyboardUtils.hideKeyboard(searchField);

                WDTLocation location = resultsAdapter.getItem(position);

                LocationConfirmFragment fragment = new LocationConfirmFragment();
                // The location is set before the commit, so it is in place before the confirm
                // fragment reaches onActivityCreated.
                fragment.setLocation(location);

                // Hiding this fragment rather than removing it keeps the results, and because both
                // steps are on the back stack, Back undoes them together.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(
                                R.anim.transition_from_right,
                                R.anim.transition_to_left,
                                R.anim.transition_to_right,
                                R.anim.transition_from_left)
                        .add(R.id.fullScreenLayout, fragment)
                        .hide(LocationSearchFragment.this)
                        .addToBackStack(null)
                        .commit();
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, including when Back returns here from the confirm screen.
        KeyboardUtils.resetKeyboard();
    }

    private void performSearch() {

        String locationWord = searchField.getText().toString();

        // Blank or whitespace-only text starts no search; for example, "  " trims to "".
        if(locationWord.trim().equals("")==false) {

            LocationFinder.Listener geocoderListener =
                    new LocationFinder.Listener() {

                @Override
                public void onFound(LocationFinder locationFinder,
                                                   ArrayList<WDTLocation> addresses) {

                    // A null list leaves the previous results on screen, while an empty list
                    // clears them.
                    if(addresses!=null) {

                        // Empties the list in place, so the adapter's reference to it stays valid.
                        results.removeAll(results);
                        for (WDTLocation location : addresses) {
                            results.add(location);
                        }

                        resultsAdapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onError(LocationFinder locationFinder,
                                       String errmsg) {
                    // Search errors are ignored
                }
            };

            GeocoderLocationFinder locationFinder =
                    new GeocoderLocationFinder();
            locationFinder.find(locationWord, geocoderListener);
        }
    }

    /**
     * Draws each result as a plain TextView showing the location's name. Each row is as tall as
     * the adview_height dimension, centred vertically and styled with LightText16.
     */
    private static class SearchResultAdapter extends ArrayAdapter<WDTLocation> {

        private TextStyle textStyle;

        public SearchResultAdapter(Context context, int resource, ArrayList<WDTLocation> results) {
            super(context, resource, results);

            textStyle = new TextStyle(context, "LightText16");
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = convertView;

            // New rows are built only when there is no recycled view. A recycled view is reused as
            // is, with its text and style set again below.
            if (view == null) {

                Context context = this.getContext();
                TextView label = new TextView(getContext());
                view = label;

                label.setHeight(context.getResources()
                        .getDimensionPixelSize(R.dimen.adview_height));
                label.setGravity(Gravity.CENTER_VERTICAL);
            }

            TextView label = (TextView)view;
            label.setText(this.getItem(position).getName());
            // The style is applied on every bind, so recycled rows keep the same look.
            textStyle.apply(label);

            return view;
        }
    }
}
