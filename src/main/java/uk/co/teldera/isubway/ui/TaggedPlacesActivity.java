/*
 * Shows a menu of actions for one station passed in the launching intent's extras. onCreate reads
 * those extras into fields and picks one of two layouts by requestFragment: 0 offers route, change
 * and remove for an existing home or work row, and 1 offers add or remove rows for home and work.
 * Each click handler reads those fields. It either reports a choice back through a result code and
 * extras, or writes the home or work tag through PlaceHelper. Every handler ends with finish().
 */
package uk.co.teldera.isubway.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.location.Geofence;

import androidx.core.app.NotificationManagerCompat;

import app.support.PlaceHelper;

import java.util.ArrayList;

import n.a.a.analytics.Analytics;
import app.favourites.AuthManager;
import app.favourites.FavouritesRepository;
import app.support.GeofenceManager;
import app.support.Logger;

import uk.co.teldera.isubway.model.SearchableLocation;
import uk.co.teldera.tokyometro.R;

public class TaggedPlacesActivity extends Activity {

	/**
	 * Read from the "stationSearchResult" extra and null when there are no extras; the home and
	 * work add paths and the alert handler call methods on it, so it must be set before they run.
	 */
	public SearchableLocation stationSearchResult;
	/**
	 * 0 selects the tagged-row menu and 1 selects the station-info menu; getInt defaults to 0, and
	 * any other value leaves the layout's own visibilities untouched.
	 */
	public int requestFragment;
	/**
	 * homeStop and workStop say whether the station is already tagged, which turns the home and
	 * work handlers into removals; selectedRowIsHome picks home over work in the remove and alert
	 * handlers and in the mode-0 texts.
	 */
	public boolean homeStop = false;
	public boolean workStop = false;
	public boolean selectedRowIsHome = false;

	/**
	 * No setResult call is made, so the caller receives Activity's default RESULT_CANCELED.
	 */
	public void cancelButtonClicked(View view) {
		Analytics.logFlurryEvent("cancel pressed.");
		if (requestFragment == 1)
			Analytics.logFirebaseEvent("MapView_StationInfo_More_Cancel");
		finish();
	}

	/**
	 * Hands both flags back with a result code taken from an integer resource rather than
	 * RESULT_OK, so the caller can tell this choice apart from the others.
	 */
	public void changeButtonClicked(View view) {
		Intent intent = new Intent();
		intent.putExtra("home", homeStop);
		intent.putExtra("work", workStop);
		setResult(getResources().getInteger(R.integer.ACTIVITY_RESULT_CHANGE_HOME_WORK_STOP), intent);
		finish();
	}

	/**
	 * Acts as a toggle: it removes home only when homeStop and selectedRowIsHome are both true,
	 * and otherwise tags the station as home. In mode 1 with a home place stored,
	 * selectedRowIsHome is forced true. Example: mode 1, homeStop true, home stored → remove;
	 * homeStop false → add whatever selectedRowIsHome is.
	 */
	public void homeButtonClicked(View view) {
		if (requestFragment == 1 && PlaceHelper.getHomePlace() != null) {
			selectedRowIsHome = true;
		}

		Bundle params = new Bundle();
		// Signed-in users also have the change mirrored in FavouritesRepository, and the
		// "interaction" parameter is set; signed-out users get separate Firebase events instead.
		if (AuthManager.getInstance().isSignedIn()) {
			if (homeStop && selectedRowIsHome) {
				PlaceHelper.clearTaggedPlace("home");
				FavouritesRepository.getInstance().removeTaggedPlace("home");
				params.putString("interaction", "remove");
			} else {
				stationSearchResult.setLocationTag("home");
				PlaceHelper.storeTaggedPlace(stationSearchResult);
				FavouritesRepository.getInstance().addTaggedPlace(stationSearchResult);
				params.putString("interaction", "add/change");
			}
		} else {
			if (homeStop && selectedRowIsHome) {
				PlaceHelper.clearTaggedPlace("home");
				Analytics.logFirebaseEvent("Favourites_HomeStop_Removed");
				Analytics.logFirebaseEvent("MapView_StationInfo_More_RemoveHome");
			} else {
				stationSearchResult.setLocationTag("home");
				Analytics.logFirebaseEvent("MapView_StationInfo_More_AddHome");
				PlaceHelper.storeTaggedPlace(stationSearchResult);
				if (PlaceHelper.getHomePlace() != null) {
					Analytics.logFirebaseEvent("Favourites_HomeStop_Changed");
				} else {
					Analytics.logFirebaseEvent("Favourites_HomeStop_SetUp");
				}
				selectedRowIsHome = true;
				ArrayList<Geofence> geofences = GeofenceManager.geofences;
			}
		}

		// This shared event is logged on every path, but when signed out the bundle carries no
		// "interaction" key.
		params.putString("place", "home");
		params.putString("source", "stationpopup");
		Analytics.logFirebaseEventIfEnabled("Favourite_place_edited", params);
		finish();
	}

	/**
	 * Checks location permission first, then notifications. If either is missing it returns
	 * RESULT_OK with "ShowAlertDialog" naming which one, so the caller can prompt. Otherwise it
	 * toggles the station's alert, tagged home or work by selectedRowIsHome.
	 */
	public void nearbyAlertsButtonClicked(View view) {
		if (!GeofenceManager.hasLocationPermission(this)) {
			Intent result = new Intent();
			result.putExtra("ShowAlertDialog", "location");
			setResult(Activity.RESULT_OK, result);
			finish();
            return;
		}

		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
		if (!notificationManager.areNotificationsEnabled()) {
			Intent result = new Intent();
			result.putExtra("ShowAlertDialog", "notifications");
			setResult(Activity.RESULT_OK, result);
			finish();
            return;
		}

		if (GeofenceManager.isAlertSet(this, stationSearchResult.getIdentity())) {
			if (selectedRowIsHome) {
				GeofenceManager.removeAlert(this, stationSearchResult.getIdentity(), "home");
			} else {
				GeofenceManager.removeAlert(this, stationSearchResult.getIdentity(), "work");
			}
		} else {
			if (selectedRowIsHome) {
				GeofenceManager.addAlert(this, stationSearchResult, "home");
			} else {
				GeofenceManager.addAlert(this, stationSearchResult, "work");
			}
		}
		finish();
	}
	
	@Override  
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reads the configuration after super has run and closes the menu in any orientation other
		// than portrait, including an undefined one.
		boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		if (!portrait)
			finish();
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.tagged_places_layout);

		// Without extras the fields keep their defaults: mode 0, both flags false, no station.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			stationSearchResult = extras.getParcelable("stationSearchResult");
			requestFragment = extras.getInt("requestFragment");
			homeStop = extras.getBoolean("home");
			workStop = extras.getBoolean("work");
			selectedRowIsHome = extras.getBoolean("selectedRowIsHomeStop");
		}

		TextView routeText = (TextView) findViewById(R.id.route_text);
		LinearLayout routeLayout = (LinearLayout) findViewById(R.id.plan_route_layout);
		LinearLayout changeLayout = (LinearLayout) findViewById(R.id.change_layout);
		ImageView changeImage = (ImageView) findViewById(R.id.change_image);
		TextView changeText = (TextView) findViewById(R.id.change_text);
		LinearLayout removeLayout = (LinearLayout) findViewById(R.id.remove_home_work_layout);
		ImageView removeImage = (ImageView) findViewById(R.id.remove_home_work_image);
		TextView removeText = (TextView) findViewById(R.id.remove_home_work_text);
		LinearLayout homeLayout = (LinearLayout) findViewById(R.id.home_layout);
		TextView homeText = (TextView) findViewById(R.id.home_text);
		LinearLayout workLayout = (LinearLayout) findViewById(R.id.work_layout);
		TextView workText = (TextView) findViewById(R.id.work_text);
		LinearLayout alertsLayout = (LinearLayout) findViewById(R.id.alerts_layout);
		TextView alertsText = (TextView) findViewById(R.id.alerts_text);

		// Mode 0 edits an existing tagged row, so only selectedRowIsHome chooses between the home
		// and work texts and icons.
		if (requestFragment == 0) {
			routeText.setVisibility(View.VISIBLE);
			changeLayout.setVisibility(View.VISIBLE);
			removeLayout.setVisibility(View.VISIBLE);
			homeLayout.setVisibility(View.GONE);
			workLayout.setVisibility(View.GONE);

			if (selectedRowIsHome) {   
				routeText.setText(R.string.home_get_me);
				changeImage.setImageDrawable(getDrawable(R.drawable.home));
				changeText.setText(R.string.home_change);
				removeText.setText(R.string.home_remove);
				removeText.setTextColor(getColor(R.color.delete_red));
				removeImage.setImageDrawable(getDrawable(R.drawable.home));
			} else { // Is a work stop
				routeText.setText(R.string.work_get_me);
				changeImage.setImageDrawable(getDrawable(R.drawable.work));
				changeText.setText(R.string.work_change);
				removeText.setText(R.string.work_remove);
				removeText.setTextColor(getColor(R.color.delete_red));
				removeImage.setImageDrawable(getDrawable(R.drawable.work));
			}
		} else if (requestFragment == 1) {
			routeLayout.setVisibility(View.GONE);
			changeLayout.setVisibility(View.GONE);
			removeLayout.setVisibility(View.GONE);
			homeLayout.setVisibility(View.VISIBLE);
			workLayout.setVisibility(View.VISIBLE);

			routeText.setText(R.string.route);

			// The labels match the toggle in the home and work handlers: an already tagged station
			// shows a red remove label, and an untagged one shows the add label.
			if (homeStop) {
				homeText.setText(R.string.home_remove);
				homeText.setTextColor(getColor(R.color.delete_red));
			} else {
				homeText.setText(R.string.home_add_as);
				homeText.setTextColor(getColor(R.color.text_on_background_colour));
			}

			if (workStop) {
				workText.setText(R.string.work_remove);
				workText.setTextColor(getColor(R.color.delete_red));
			} else {
				workText.setText(R.string.work_add_as);
				workText.setTextColor(getColor(R.color.text_on_background_colour));
			}
		}

		ArrayList<Geofence> geofences = GeofenceManager.geofences;
		alertsLayout.setVisibility(View.GONE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy(); 
	}

	@Override
	public void onResume() {
		super.onResume();
		Analytics.logFlurryEvent("TaggedPlacesActivity");
		Logger.debug("TaggedPlacesActivity", "onResume");
	}

	/**
	 * Clears only the local tag chosen by selectedRowIsHome; unlike the home and work handlers it
	 * makes no FavouritesRepository call and does not check sign-in.
	 */
	public void removeButtonClicked(View view) {
		if (selectedRowIsHome) {
			PlaceHelper.clearTaggedPlace("home");
			Analytics.logFirebaseEvent("Favourites_HomeStop_Removed");
			ArrayList<Geofence> geofences = GeofenceManager.geofences;
		} else {
			PlaceHelper.clearTaggedPlace("work");
			Analytics.logFirebaseEvent("Favourites_WorkStop_Removed");
			ArrayList<Geofence> geofences = GeofenceManager.geofences;
		}
		finish();
	}

	public void routeButtonClicked(View view) {
		Intent intent = new Intent();
		// The cast picks the Parcelable overload of putExtra; the caller gets the station with a
		// route-planner result code read from resources.
		intent.putExtra("SEARCH_RESULT_PARCELABLE", (Parcelable) stationSearchResult);
		setResult(getResources().getInteger(R.integer.ACTIVITY_RESULT_ROUTE_PLANNER), intent);
		finish();
	}

	/**
	 * Unlike homeButtonClicked, the choice here rests on workStop alone, with no selectedRowIsHome
	 * check; the signed-in and signed-out paths are otherwise built the same way.
	 */
	public void workButtonClicked(View view) {
		Bundle params = new Bundle();
		if (AuthManager.getInstance().isSignedIn()) {
			if (workStop) {
				PlaceHelper.clearTaggedPlace("work");
				FavouritesRepository.getInstance().removeTaggedPlace("work");
				params.putString("interaction", "remove");
			} else {
				stationSearchResult.setLocationTag("work");
				PlaceHelper.storeTaggedPlace(stationSearchResult);
				FavouritesRepository.getInstance().addTaggedPlace(stationSearchResult);
				params.putString("interaction", "add/change");
			}
		} else {
			if (workStop) {
				PlaceHelper.clearTaggedPlace("work");
				Analytics.logFirebaseEvent("Favourites_WorkStop_Removed");
				Analytics.logFirebaseEvent("MapView_StationInfo_More_RemoveWork");
			} else {
				stationSearchResult.setLocationTag("work");
				Analytics.logFirebaseEvent("MapView_StationInfo_More_AddWork");
				PlaceHelper.storeTaggedPlace(stationSearchResult);
				if (PlaceHelper.getHomePlace() != null) {
					Analytics.logFirebaseEvent("Favourites_WorkStop_Changed");
				} else {
					Analytics.logFirebaseEvent("Favourites_WorkStop_SetUp");
				}
				// Marks the current row as work, so a later alert action in this instance would
				// use the "work" tag.
				selectedRowIsHome = false;
				ArrayList<Geofence> geofences = GeofenceManager.geofences;
			}
		}

		params.putString("place", "work");
		params.putString("source", "stationpopup");
		Analytics.logFirebaseEventIfEnabled("Favourite_place_edited", params);
		finish();
	}
}
