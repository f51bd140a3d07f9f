/*
 * On click, builds a station search result for the hold fragment's station and stores it in
 * favouriteLocation. It then starts TaggedPlacesActivity for a result, passing that result and the
 * home and work favourite flags. An analytics event is logged on every click.
 */
package app.ui.screens;

import android.content.Intent;
import android.os.Parcelable;
import android.view.View;

import n.a.a.analytics.Analytics;
import uk.co.teldera.isubway.model.SearchableLocation;
import uk.co.teldera.isubway.model.StationSearchResult;
import uk.co.teldera.isubway.ui.TaggedPlacesActivity;
import uk.co.teldera.tokyometro.R;

public final class TaggedPlacesClickListener implements View.OnClickListener {
    public final StationInfoHoldFragment fragment;

    public TaggedPlacesClickListener(final StationInfoHoldFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final View v) {
        // The station id is cast to short, so only ids up to 32767 keep their value.
        fragment.favouriteLocation = new StationSearchResult(fragment.stationRepository.getStationName(this.fragment.stationId), (short)this.fragment.stationId, SearchableLocation.Type.STATION);
        if (this.fragment.getActivity() != null) {
            final Intent intent = new Intent();
            intent.setClass(this.fragment.getActivity(), TaggedPlacesActivity.class);
            intent.putExtra("stationSearchResult", (Parcelable)this.fragment.favouriteLocation);
            intent.putExtra("requestFragment", 1);
            intent.putExtra("home", this.fragment.isHomeFavourite);
            intent.putExtra("work", this.fragment.isWorkFavourite);
            // The activity, not the fragment, starts the request, so the result reaches the
            // activity's result callback with the request code from the integer resource.
            this.fragment.getActivity().startActivityForResult(intent, this.fragment.getResources().getInteger(R.integer.ACTIVITY_RESULT_ROUTE_PLANNER));
        }
        // Logged whether or not the activity could be started.
        Analytics.logFirebaseEvent("MapView_StationInfo_More");
    }
}
