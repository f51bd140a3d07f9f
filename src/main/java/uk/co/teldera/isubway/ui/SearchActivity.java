/*
 * Builds a pick list once in onCreate and refilters it on every edit. The stations of the chosen
 * map are read, sorted by title ignoring case and kept in stations, while suggestions collects
 * tagged places, an optional sign-in row and recents. Each text change runs filter, which rebuilds
 * results and the adapter's rows together so that row i shows results entry i. A tap looks its row
 * up in results by position, records stations as recents and finishes with RESULT_OK.
 */
package uk.co.teldera.isubway.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import app.data.loader.MapCache;
import app.data.loader.RouteFinder;
import app.favourites.AuthManager;
import app.favourites.FavouriteManager;
import app.support.PlaceHelper;
import app.ui.screens.HideKeyboardOnTouchListener;
import uk.co.teldera.isubway.model.SearchableLocation;
import uk.co.teldera.isubway.model.StationSearchResult;
import uk.co.teldera.tokyometro.R;

/**
 * Station search: lists the stations of the shipped map data, filtered as the user types, and returns the
 * picked one to the caller (extras SEARCH_RESULT_PARCELABLE, SEARCH_RESULT_TYPE, SEARCH_LOCATION_TAG).
 * Before anything is typed it offers the home and work places (or, signed out, a sign-in row) unless the
 * caller sets HIDE_FAV_HOME_WORK, then the recently picked stations.
 */
public class SearchActivity extends AppCompatActivity implements TextWatcher, AdapterView.OnItemClickListener {

    /** What the caller searches for (extra "SEARCH_RESULT_TYPE" of the request). */
    public enum SearchType {
        TYPE_FIND,
        TYPE_ROUTE_START,
        TYPE_ROUTE_END,
        TYPE_TAGGED_PLACE
    }

    /**
     * Filled once in onCreate and kept sorted, so filter's matches come out in alphabetical order.
     */
    public final ArrayList<StationSearchResult> stations = new ArrayList<>();
    /**
     * Shown only while the query is empty, ahead of the stations.
     */
    public final ArrayList<SearchableLocation> suggestions = new ArrayList<>();
    /**
     * Holds the same items, in the same order, as the adapter's rows; onItemClick indexes it by
     * row position.
     */
    public final ArrayList<SearchableLocation> results = new ArrayList<>();
    public ArrayAdapter<String> adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        // The map is chosen by the caller's SEARCH_ACTIVE_MAP extra, which defaults to 0 when
        // absent.
        RouteFinder map = MapCache.getMap(getIntent().getIntExtra("SEARCH_ACTIVE_MAP", 0));
        for (Integer stationId : map.getStationIds()) {
            // shortValue keeps only the low 16 bits, so only ids from -32768 to 32767 pass through
            // unchanged.
            stations.add(new StationSearchResult(map.getStationDisplayName(stationId), stationId.shortValue(), SearchableLocation.Type.STATION));
        }
        // Ignoring case puts "akasaka" before "Ginza". Collections.sort is stable, so equal titles
        // keep the order the map gave them.
        Collections.sort(stations, new Comparator<StationSearchResult>() {
            @Override
            public int compare(StationSearchResult first, StationSearchResult second) {
                return first.getTitle().compareToIgnoreCase(second.getTitle());
            }
        });
        if (!getIntent().getBooleanExtra("HIDE_FAV_HOME_WORK", false)) {
            suggestions.addAll(PlaceHelper.getTaggedPlaces());
            if (!AuthManager.getInstance().isSignedIn()) {
                // The sign-in row reuses StationSearchResult with id -1 and type USER_LOGIN, so
                // picking it returns like any other choice but never lands in the recents.
                suggestions.add(new StationSearchResult(getString(R.string.search_sign_in), (short) -1, SearchableLocation.Type.USER_LOGIN));
            }
        }
        suggestions.addAll(FavouriteManager.loadRecents());

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView list = findViewById(R.id.search_results);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        list.setOnTouchListener(new HideKeyboardOnTouchListener(this));

        EditText searchText = findViewById(R.id.search_text);
        searchText.addTextChangedListener(this);
        // The first fill uses an empty query, which shows the suggestions followed by every
        // station.
        filter("");
    }

    /** Shows the stations whose name contains the text typed, after the suggestions while nothing is typed. */
    public void filter(String text) {
        // For example, "  Ginza " becomes "ginza". Text that is only spaces trims to empty and
        // shows the suggestions; because every title contains "", all stations follow them.
        String query = text.trim().toLowerCase(Locale.ROOT);
        results.clear();
        // Both lists are cleared together so their positions stay aligned.
        adapter.clear();
        if (query.isEmpty()) {
            results.addAll(suggestions);
        }
        for (StationSearchResult station : stations) {
            if (station.getTitle().toLowerCase(Locale.ROOT).contains(query)) {
                results.add(station);
            }
        }
        // The rows are added in the order of results, which keeps a tapped position valid as an
        // index into results.
        for (SearchableLocation result : results) {
            adapter.add(result.getTitle());
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SearchableLocation station = results.get(position);
        if (station.getType() == SearchableLocation.Type.STATION) {
            // Only stations are recorded as recents; tagged places and the sign-in row are not.
            FavouriteManager.addRecent(station);
        }
        Intent data = new Intent();
        // These casts need the picked item and its Type to implement Parcelable; if they don't, a
        // ClassCastException is thrown.
        data.putExtra("SEARCH_RESULT_PARCELABLE", (Parcelable) station);
        data.putExtra("SEARCH_RESULT_TYPE", (Parcelable) station.getType());
        data.putExtra("SEARCH_LOCATION_TAG", station.getLocationTag());
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void beforeTextChanged(CharSequence text, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
        // Each keystroke rescans the whole station list.
        filter(text.toString());
    }

    @Override
    public void afterTextChanged(Editable text) {
    }
}
