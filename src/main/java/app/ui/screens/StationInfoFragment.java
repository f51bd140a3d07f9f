/*
 * Shows a station's link panel within the station info flow and handles its lifecycle side work.
 * onCreateView reads the station and map from its arguments, title-cases the first/last label and
 * detaches the listed tiles, wiring only onward travel with a listener. onResume starts a timed
 * analytics event that onPause ends, and in portrait onStart opens an app-index session that
 * onStop ends, while landscape switches to the map fragment. The HttpRequest callbacks store
 * station status JSON, with a cached copy as fallback on failure, and the request is cancelled on
 * pause and on destroy.
 */
package app.ui.screens;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.support.PlaceHelper;

import java.util.HashMap;

import n.a.a.analytics.Analytics;
import app.data.loader.MapCache;
import app.data.loader.RouteFinder;
import app.favourites.ConfigManager;
import app.http.HttpRequest;
import app.support.Logger;
import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.isubway.model.UberManager;
import uk.co.teldera.tokyometro.R;

public class StationInfoFragment extends BaseStationFragment implements HttpRequest.Listener
{
	public LinearLayout affiliatesLayout;

	public RouteFinder station;

	public HttpRequest httpRequest;

	public String stationStatusJson;

	public int stationId;

	/**
	 * Static so other screens, such as StationFacilitiesFragment, read the same map index; updated
	 * from the "active-map" argument.
	 */
	public static int activeMap;

	public RelativeLayout uberTimeLayout;

	public BaseFragment.IndexSession appIndexAction = null;

    public long lastClickTime = 0L;

    private static final long MIN_INTERVAL = 1000L;

    /**
     * Assigned through setNavigator; showMapFragment dereferences it, so it has to be set before
     * back navigation.
     */
    public StationInfoHoldFragment navigator;

    /**
     * Set when the view is rebuilt from saved state and cleared at the end of the next onResume,
     * which skips the UberManager call in that pass.
     */
    public boolean restoring = false;

    public void setNavigator(StationInfoHoldFragment navigator) {
        this.navigator = navigator;
    }

    /**
     * Debounce: accepts a click and records its time only when at least MIN_INTERVAL has passed
     * since the last accepted one. After a click accepted at 5000 ms, one at 5600 ms is rejected
     * (600 < 1000) and one at 6100 ms is accepted; rejected clicks leave lastClickTime unchanged.
     */
    public final boolean isClickAllowed() {
        if (SystemClock.elapsedRealtime() - lastClickTime < MIN_INTERVAL) {
            return false;
        } else {
            lastClickTime = SystemClock.elapsedRealtime();

            return true;
        }
    }

	@Override
	public void onRequestFailed(HttpRequest resquest, Exception exception)
	{
        // On failure, the status JSON cached under "stationinfoprefs" is used only when
        // PlaceHelper reports cached data and the key exists; otherwise the previous value stays.
        if(PlaceHelper.hasCachedStationData()) {
            SharedPreferences sharedUserData = SubwayApplication.getContext().getSharedPreferences("stationinfoprefs", Context.MODE_PRIVATE);

            String jsonSource = sharedUserData.getString("stationStatusJson", null);

            if(jsonSource != null) {
                stationStatusJson = jsonSource;
            }
        }

		exception.printStackTrace();
	}

	@Override
	public void onResponseReceived(HttpRequest resquest, String response)
	{
        // A null response keeps the previous status JSON.
        if(response != null) {
            stationStatusJson = response;
        }
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        setHasOptionsMenu(true);

        if(savedInstanceState != null) {
            // Restores the id written by onSaveInstanceState; arguments read in onCreateView
            // overwrite it when present.
            stationId = savedInstanceState.getInt("station_id");
        }

		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Clears any existing items before the base class handles the menu.
		menu.clear();

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_station_info_list, container, false);

		Bundle args = getArguments();
		if(args != null) {
			this.stationId = args.getInt("station-id");

            // Defaults to the current static value, so a missing key keeps the map chosen earlier.
            activeMap = args.getInt("active-map", activeMap);
		}
        
		station = MapCache.getMap(activeMap);

        if(savedInstanceState != null) {
            this.restoring = true;
        }

        this.httpRequest = new HttpRequest(this);

		this.affiliatesLayout = ((ScrollView) v.findViewById(R.id.affiliate_holder)).findViewById(R.id.station_info_affiliates);

		final RelativeLayout statusDeparturesLayout = affiliatesLayout.findViewById(R.id.aff_status_departures);
		final RelativeLayout onwardTravelLayout = affiliatesLayout.findViewById(R.id.aff_onward_travel);
		final RelativeLayout firstLastLayout = affiliatesLayout.findViewById(R.id.aff_first_last);
		final RelativeLayout accessibilityLayout = affiliatesLayout.findViewById(R.id.aff_accessibility);
		final RelativeLayout stationFacilitiesLayout = affiliatesLayout.findViewById(R.id.aff_station_facilities);
		final RelativeLayout departuresLayout = affiliatesLayout.findViewById(R.id.aff_status_arrivals);
		final RelativeLayout eealertsLayout = affiliatesLayout.findViewById(R.id.aff_status_ee_alerts);
		final RelativeLayout liveTrainTimesLayout = affiliatesLayout.findViewById(R.id.aff_train_times);

		ImageView fal = firstLastLayout.findViewById(R.id.first_last_affiliate_image);

		TextView textView = affiliatesLayout.findViewById(R.id.first_last_affiliate_text);

		// Title-cases each space-separated word, then lowercases a standalone "And": "first and
		// last" becomes "First And Last " and then "First and Last ", keeping the trailing space.
		String[] strings = ((String) textView.getText()).split(" ");

		StringBuilder builder = new StringBuilder();
		for (String string : strings) {
			String firstLetter = string.substring(0, 1).toUpperCase(); // Get the first letter
			String remainingLetters = string.substring(1); // Get remaining letters
			builder.append(firstLetter + remainingLetters + " ");
		}

		textView.setText(builder.toString().replaceAll("\\bAnd\\b", "and"));

        // Of the affiliate tiles looked up above, only onward travel gets a listener; the rest are
        // detached from the layout here and below.
        affiliatesLayout.removeView(statusDeparturesLayout);

        onwardTravelLayout.setOnClickListener(new OnwardTravelClickListener(this));

        affiliatesLayout.removeView(accessibilityLayout);
		affiliatesLayout.removeView(stationFacilitiesLayout);
		affiliatesLayout.removeView(firstLastLayout);
		affiliatesLayout.removeView(departuresLayout);
		affiliatesLayout.removeView(eealertsLayout);
		affiliatesLayout.removeView(liveTrainTimesLayout);

		// Uber time
		final LinearLayout myaffiliatesLayout = affiliatesLayout;

		RelativeLayout myTrainsLayout = (RelativeLayout) myaffiliatesLayout.findViewById(R.id.aff_mytrains);

		uberTimeLayout = (RelativeLayout) myaffiliatesLayout.findViewById(R.id.aff_uber_time);

		// Hidden and then detached, so the Uber tile never appears on this screen.
		uberTimeLayout.setVisibility(View.GONE);

		myaffiliatesLayout.removeView(uberTimeLayout);

        myaffiliatesLayout.removeView(myTrainsLayout);

        UberManager.getInstance();

		return v;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Cancels again after onPause; only a null request is skipped.
		if(httpRequest != null) {
            httpRequest.cancel();
        }
	}

	@Override
	public void onPause()
	{
        if(httpRequest != null) {
            httpRequest.cancel();
        }

		// Closes the timed event opened in onResume.
		Analytics.endTimedEvent("Station Information Content");

		super.onPause();
	}

	@Override
	public void onResume() {
        resumeWithParent(true);

        // Analytics
        screenParams = new HashMap<>();

        // Names the station for the analytics parameters using the map loaded in onCreateView.
        screenParams.put("station-name", station.getStationDisplayName(this.stationId));

        Analytics.logFlurryEventWithParamsTimed("Station Information Content", screenParams, true);

        if(!this.restoring) {
            UberManager.getInstance();
        }

        if(getActivity() != null) {
            getActivity().setTitle( getString(R.string.map_title) );
        }

        this.restoring = false;
	}

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putInt("station_id", stationId);
    }

    @Override
    public void onStart() {
        super.onStart();

		// In landscape this screen hands off to the map fragment and starts no index session,
		// leaving appIndexAction null.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			getHomeActivity().showFragment("MXMapFragment", null, null);
		} else {
			if (station != null) {
				// Re-reads the map from the cache when one was already loaded, picking up any
				// change to the static activeMap.
				this.station = MapCache.getMap(activeMap);
			}

			if (getActivity() != null) {
				appIndexAction = startIndexing(Uri.parse("android-app://" + getActivity().getPackageName() + "/" + ConfigManager.getInstance().getPrimaryScheme() + "/station/" + this.stationId));

				String title = String.format(getString(R.string.app_index_station_info_title), station.getStationDisplayName(this.stationId));
				String description = String.format(getString(R.string.app_index_station_info_description), station.getStationDisplayName(this.stationId));

				((BaseFragment.UnindexedSession) appIndexAction).start(title, description);
			}
		}
    }

    @Override
    public void onStop() {
        // Ends and drops the session so the next onStart creates a fresh one.
        if(appIndexAction != null) {
            appIndexAction.end();

            appIndexAction = null;
        }

        super.onStop();
    }

    @Override
    public void showMapFragment() {
        Logger.error("StationInfoFragment", "onBackPressed");

        // Back navigation is delegated to the hold fragment supplied through setNavigator.
        this.navigator.showMapFragment();
    }
}
