/*
 * Shows a station's header above a child StationInfoFragment, which it adds to its content holder
 * and tracks on a stack. The header holds the name, an optional zone, home and work icons, the
 * line coverage and a night-service marker. Station master JSON arrives through the HttpRequest
 * listener callbacks, or from a cached copy when a request fails. It is parsed into the static
 * stationMasterData and handed to the child through the StationMasterObserver interface. Lifecycle
 * callbacks pair up: onStart/onStop start and end app indexing, and onResume/onPause start and end
 * a timed analytics event, with onResume also recentring the map once layout is measured. Activity
 * results lead to the route planner, the login screen or a delayed alert dialog, and a downward
 * fling returns to the map.
 */
package app.ui.screens;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.support.PlaceHelper;

import java.util.HashMap;
import java.util.Stack;

import n.a.a.analytics.Analytics;
import app.favourites.AuthManager;
import app.favourites.ConfigManager;
import app.data.loader.MapCache;
import app.data.loader.RouteFinder;
import app.data.loader.RouteState;
import station.json.StationJson;
import app.http.HttpRequest;
import app.support.AppUtils;
import app.support.Logger;
import app.support.SetupFlags;
import app.map.overlay.MXMapFragment;
import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.isubway.drawer.MXDrawerLayout;
import uk.co.teldera.isubway.model.SearchableLocation;
import uk.co.teldera.isubway.model.StationSearchResult;
import uk.co.teldera.isubway.ui.HomeActivity;
import uk.co.teldera.isubway.ui.LineCoverageView;
import uk.co.teldera.isubway.ui.SlidingRelativeLayout;
import uk.co.teldera.tokyometro.R;

/**
 * Fragment holding the station info header and a child station info fragment
 * shown in its content holder above the map.
 */
public class StationInfoHoldFragment extends BaseFragment implements HttpRequest.Listener {

    /**
     * Container for the child fragments; its measured height, plus the header's, sets how far the
     * map is recentred.
     */
    public FrameLayout contentHolder;

    /**
     * Static, so the map index from the last opened station carries into the next instance and is
     * the default when the arguments omit "active-map".
     */
    public static int activeMap;
    /**
     * Static parse of the latest station master JSON, shared by every instance; replaced on each
     * successful or cached load and left as is when no data is available.
     */
    public static StationJson stationMasterData;

    public HttpRequest httpClient;
    public int stationId;
    public RelativeLayout header;
    /**
     * Status text saved to and restored from instance state; it is only put on screen when the
     * view is rebuilt from saved state.
     */
    public String nowStatus;
    public TextView statusNowView;
    public TextView nameView;
    public boolean isHomeFavourite;
    public boolean isWorkFavourite;
    /**
     * Icon drawables whose bounds are switched between 20 dp square and zero in
     * refreshFavouriteStars to show or hide them inside the name text.
     */
    public Drawable homeIcon;
    public Drawable workIcon;
    public Spannable homeSpan;
    public Spannable workSpan;

    /**
     * Set to the child fragment in onCreateView when it implements StationMasterObserver, and
     * cleared in onDestroy so later responses have no one to notify.
     */
    public StationMasterObserver stationMasterObserver;

    /**
     * Map data for activeMap, used for station names, lines and the favourite lookup; assigned in
     * onCreateView before the lifecycle methods that read it.
     */
    public RouteFinder stationRepository;
    public SearchableLocation favouriteLocation;
    /**
     * Indexing session started in onStart and ended and cleared in onStop.
     */
    public IndexSession indexAction = null;
    public GestureDetectorCompat gestureDetector;

    // child fragments shown in the content holder
    public final Stack<BaseFragment> childStack = new Stack<>();

    /**
     * GestureListener subclass to detect particular gesture from the user
     * needed for swipe down to close station info ui
     */
    public class StationGestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Returning true claims the gesture; GestureDetector only reports a later fling once
         * onDown has been consumed.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velX, float velY) {
            // A positive diffY means the finger moved down. For example, a 150 px downward fling
            // at 80 px/s passes both checks and closes, while an upward fling or a 90 px drag does
            // not.
            float diffY = e2.getY() - e1.getY();
            if (diffY > 100 && java.lang.Math.abs(velY) > 60) {
                screenParams = new HashMap<>();
                screenParams.put("station-name", stationRepository.getStationDisplayName(stationId));
                Analytics.logFlurryEventWithParams("Station Information Gesture Close", screenParams);
                // Logs the station name first, then returns through showMapFragment, which may
                // instead pass the request to a deeper child.
                showMapFragment();
            }
            return true;
        }
    }

    /**
     * Plays the slide-down animation over the short system animation time and shows the map
     * fragment when it ends. With no activity, or if loading the animation throws, the map is
     * shown at once.
     */
    public void closeWithAnimation() {
        if (getActivity() != null) {
            try {
                final Animation slideDownAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
                slideDownAnimation.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
                slideDownAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        try {
                            getHomeActivity().showFragment("MXMapFragment",
                                    null, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                if(getView() != null) {
                    getView().startAnimation(slideDownAnimation);
                }
            } catch(Exception e) {
                e.printStackTrace();
                getHomeActivity().showFragment("MXMapFragment",
                        null, null);
            }
        } else {
            getHomeActivity().showFragment("MXMapFragment",
                    null, null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK with a "ShowAlertDialog" extra reaches the alert branch. The extra's
        // value picks the home or work texts case-insensitively, and any other value shows
        // nothing.
        if (resultCode == Activity.RESULT_OK && data.getStringExtra("ShowAlertDialog") != null) {
            final String titleKey = data.getStringExtra("ShowAlertDialog");
            // When this flag is true, a blank line and the extra info text are appended to the
            // body.
            final boolean showMoreInfo = data.getBooleanExtra("ShowAlertDialogExtra", false);
            final String moreInfoStr;
            if (showMoreInfo) {
                moreInfoStr = "\n\n" + getString(R.string.nearby_alerts_info);
            } else {
                moreInfoStr = "";
            }
            if(titleKey.equalsIgnoreCase("home")) {
                final String title = getString(R.string.nearby_alerts_add_home);
                final String body = getString(R.string.nearby_alerts_add_home_info) + moreInfoStr;
                // Posted on a new Handler with a 500 ms delay, so the dialog appears after the
                // result callback has returned.
                new Handler().postDelayed(new AlertDialogRunnable(this, title, body), 500);
            } else if(titleKey.equalsIgnoreCase("work")) {
                final String title = getString(R.string.nearby_alerts_add_work);
                final String body = getString(R.string.nearby_alerts_add_work_info) + moreInfoStr;
                new Handler().postDelayed(new AlertDialogRunnable(this, title, body), 500);
            }
        } else if (resultCode == getResources().getInteger(R.integer.ACTIVITY_RESULT_ROUTE_PLANNER)) {
            screenParams = new HashMap<>();
            // Route planner result: logs the station, selects the plan-route drawer item and opens
            // RoutePlannerFragment with this station as "from_station_id" and activeMap as
            // "selected_timezone".
            screenParams.put("station-name", stationRepository.getStationDisplayName(stationId));
            Analytics.logFlurryEventWithParams("Station Information Plan Route", screenParams);
            if (getHomeActivity() != null) {
                getHomeActivity().selectDrawerItem(R.id.drawer_plan_route);
                // Clearing the shared route endpoints drops any locations left over from an
                // earlier plan.
                RouteState.startLocation = null;
                RouteState.endLocation = null;

                final Bundle extra = new Bundle();
                // set extra parameters to configure the route planner
                extra.putInt("from_station_id", stationId);
                extra.putInt("selected_timezone", activeMap);
                getHomeActivity().closeDrawer();
                // show the route planner
                getHomeActivity().showFragment(
                        RoutePlannerFragment.TAG,
                        extra, null);
                getHomeActivity().closeDrawer();
                getHomeActivity().mapFragment.restoreMapState();

            }
        } else if (resultCode == getResources().getInteger(R.integer.ACTIVITY_REQUEST_USER_LOGIN)) {
            // Login result: hides the drawer selection, rebuilds the drawer items, shows the login
            // fragment and logs the upsell selection with source "route".
            if (getHomeActivity() != null) {
                HomeActivity homeActivity = getHomeActivity();
                MXDrawerLayout drawerLayout = homeActivity.drawerMenu;
                drawerLayout.hideSelection = true;
                drawerLayout.refreshDrawerItems();
                homeActivity.showFragment("UserLoginFragment",
                        null, null);
                getHomeActivity().closeDrawer();

                final Bundle bundle = new Bundle();
                bundle.putString("source", "route");
                Analytics.logFirebaseEventIfEnabled("Favourite_place_upsell_selected", bundle);
            }
        } else if (resultCode == 3434) {
            // Result code 3434 only re-reads the home and work tags for this station and updates
            // the icons.
            refreshFavouriteStars();
        }
    }

     @Override
     public void onCreate(Bundle savedInstanceState) {
         gestureDetector = new GestureDetectorCompat(getActivity(),new StationGestureListener());
         setHasOptionsMenu(true);
         // highlight the map item in the drawer
         if (getHomeActivity() != null && getHomeActivity().drawerMenu != null) {
             getHomeActivity().drawerMenu.setSelectedMenuItem(R.id.drawer_map);
         }

         // Restored values are read before onCreateView, which overwrites stationId whenever
         // arguments are present.
         if (savedInstanceState != null) {
             stationId = savedInstanceState.getInt("station_id");
             nowStatus = savedInstanceState.getString("now_station_status");
         }
         new Handler().postDelayed(new ActivityCallRunnable(this), 500);
         super.onCreate(savedInstanceState);
     }

    @Override
    public void onCreateOptionsMenu(Menu aOriginalMenu, MenuInflater aOriginalMenuInflater) {
        // Clears every item from the menu passed in, so this screen shows no option items of its
        // own.
        aOriginalMenu.clear();
        super.onCreateOptionsMenu(aOriginalMenu, aOriginalMenuInflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.station_info_fragment_layout, container, false);
        final Bundle args = getArguments();

        header = view.findViewById(R.id.header);
        header.setOnTouchListener(new TouchForwarder(this));

        httpClient = new HttpRequest(this);
        contentHolder = view.findViewById(R.id.station_info_content_holder);

        SlidingRelativeLayout stationInfoWrapper = view.findViewById(R.id.station_info_view);
        stationInfoWrapper.getLayoutTransition()
                .enableTransitionType(LayoutTransition.CHANGING);

        // Without arguments, stationId keeps its restored value (or 0) and activeMap keeps its
        // static value, and the name line and icons are not built.
        if (args != null) {
            stationId = args.getInt("station-id");
            activeMap = args.getInt("active-map", activeMap);
            nameView = view.findViewById(R.id.station_info_name);
            nameView.setText("");
            // The name is bold across its whole length. A zone suffix follows, after a space, only
            // when the station's zone is not an empty string.
            SpannableString nameSpan = new SpannableString((MapCache.getMap(activeMap).getStationDisplayName(stationId)));
            nameSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, nameSpan.length(), 0);
            nameView.append(nameSpan);
            if (!MapCache.getMap(activeMap).getStationAt(stationId).zone.equals("")) {
                SpannableString zoneSpan = new SpannableString(getString(R.string.zone) + " " + MapCache.getMap(activeMap).getStationAt(stationId).zone);
                nameView.append(" ");
                nameView.append(zoneSpan);
            }

            // Each icon sits in a two-space string with the ImageSpan on index 1 only, so the
            // first space separates it from the text before it. Its size comes from the bounds set
            // in refreshFavouriteStars.
            homeSpan = new SpannableString("  ");
            if (getContext() != null) {
                homeIcon = getContext().getDrawable(R.drawable.home);
            }
            if (homeIcon != null) {
                ImageSpan imageSpan = new ImageSpan(homeIcon, DynamicDrawableSpan.ALIGN_BASELINE);
                homeSpan.setSpan(imageSpan, 1, 2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                nameView.append(homeSpan);
            }

            workSpan = new SpannableString("  ");
            if (getContext() != null) {
                workIcon = getContext().getDrawable(R.drawable.work);
            }
            if (workIcon != null) {
                ImageSpan imageSpan = new ImageSpan(workIcon, DynamicDrawableSpan.ALIGN_BASELINE);
                workSpan.setSpan(imageSpan, 1, 2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                nameView.append(workSpan);
            }

        }

        // Assigned after the argument block so it matches the activeMap just read; the coverage
        // view gets this station's lines, with false as the second argument.
        stationRepository = MapCache.getMap(activeMap);
        final LineCoverageView coverageView = view.findViewById(R.id.station_info_line_coverage_view);
        coverageView.setLines(stationRepository.getStationLines(stationId, false));

        statusNowView = view.findViewById(R.id.station_info_status_now);
        statusNowView.setText("");
        // Night-service stations get the night icon on the left of the status text; for others,
        // all compound drawables are cleared.
        if (MapCache.getMap(activeMap).getStationAt(stationId).nightService) {
            statusNowView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.status_night, 0, 0, 0);
        } else {
            statusNowView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        // Status text is only restored when rebuilding from saved state; otherwise it stays empty.
        if (savedInstanceState != null) {
            statusNowView.setText(nowStatus);
        }

         // Load the contained station info fragment and push it onto the stack
         final StationInfoFragment fragment = new StationInfoFragment();
         final int stationId = this.stationId;
         // The child gets this fragment as its navigator and the station id as its "station-id"
         // argument.
         fragment.setNavigator(this);
         final Bundle fragmentArgs = new Bundle();
         fragmentArgs.putInt("station-id", stationId);
         fragment.setArguments(fragmentArgs);
         // Nothing is added when getHomeActivity() returns null.
         if (getHomeActivity() != null) {
             // duplication prevention
             if (childStack.size() > 0 && childStack.peek().getClass().equals(StationInfoFragment.class)) {
                 Logger.error("StationInfoHoldFragment", "duplicate child added, reject second instance");
             } else {
                 // The first child is added, and any later one replaces the current child with
                 // slide-up and fade-out animations. commit can throw IllegalStateException once
                 // the manager has saved state; that exception is caught and printed.
                 FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                 try {
                     // A child that implements StationMasterObserver becomes the single observer
                     // notified by handleStationMaster; a missing stationMasterData is only logged
                     // here.
                     if (fragment instanceof StationMasterObserver) {
                         Logger.debug("StationInfoHoldFragment", "ADD: fragment is instance of StationMasterDataObserver, set it as active observer");
                         stationMasterObserver = (StationMasterObserver)fragment;
                         if (stationMasterData == null) {
                             Logger.debug("StationInfoHoldFragment", "stationMaster data is null, attempt a refresh");
                         }
                     }
                    if (childStack.isEmpty()) {
                        ft.add(R.id.station_info_content_holder, fragment, "StationInfoFragment");
                    } else {
                        ft.setCustomAnimations(R.anim.slide_up, R.anim.fade_out);
                        ft.replace(R.id.station_info_content_holder, fragment, "StationInfoFragment");
                    }
                     childStack.add(fragment);
                     ft.commit();
                 } catch (IllegalStateException e) {
                     e.printStackTrace();
                 }
             }
         }

         // load route planner button
         final FloatingActionButton fab = view.findViewById(R.id.route_fab);
         final Drawable fabIconDrawable = getResources().getDrawable(R.drawable.ic_route, null);
         // A new drawable is made from the constant state and mutated, so the colour filter
         // applies to this copy and not to other drawables sharing the same resource state.
         final Drawable fabIcon = fabIconDrawable.getConstantState().newDrawable().mutate();
         fabIcon.mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
         fab.setImageDrawable(fabIcon);
         fab.setOnClickListener(new PlanRouteClickListener(this));

         ImageButton morePlaceButton = view.findViewById(R.id.more_options);
         morePlaceButton.setImageDrawable(AppUtils.getTintedDrawable(R.drawable.ic_multifunction, R.color.accent_colour));
         morePlaceButton.setOnClickListener(new TaggedPlacesClickListener(this));

        return view;
    }

    @Override
    public void onDestroy() {
         // Clears the observer, then pops the top child and removes it through the child manager.
         // Any exception, including one from commit after state is saved, is swallowed.
         super.onDestroy();
         try {
             stationMasterObserver = null;
             FragmentTransaction ft = getChildFragmentManager().beginTransaction();
             if (!childStack.isEmpty()) {
                 ft.remove(childStack.pop());
                 ft.commit();
             }
         } catch(Exception e) {
             // ignore
         }
    }

    // implement here too for http callback
    @Override
    public void onRequestFailed(HttpRequest httpRequest, Exception error) {
        Logger.error("StationInfoHoldFragment", "refresh failed");
        // Only station master requests fall back. With cached data present, the JSON stored under
        // "stationmasterJson" in the private "stationinfoprefs" preferences is parsed; otherwise
        // null is passed and nothing changes.
        if (httpRequest.tag != null && httpRequest.tag.equals("stationmaster")) {
            // fall back to the cached station master data
            handleStationMaster(PlaceHelper.hasCachedStationData()
                    ? SubwayApplication.getContext().getSharedPreferences("stationinfoprefs", Context.MODE_PRIVATE)
                    .getString("stationmasterJson", null) : null);
        }
    }

    @Override
    public void onResponseReceived(HttpRequest httpRequest, final String response) {
        // Responses for any other tag are logged as errors and ignored.
        if (httpRequest.tag != null && httpRequest.tag.equals("stationmaster")) {
            handleStationMaster(response);
        }
        else {
            Logger.error("StationInfoHoldFragment", "Unknown request type " + httpRequest.tag + " received");
        }
    }

    /**
     * Null input returns early and keeps the previous stationMasterData. Otherwise the JSON is
     * parsed into the static field and the current observer, if any, is notified; exceptions
     * thrown by the observer are printed and not passed on.
     */
    public final void handleStationMaster(final String nullableStationMasterUpdate) {
        if (nullableStationMasterUpdate == null) {
            return;
        }
        stationMasterData = new StationJson(nullableStationMasterUpdate);
        if (stationMasterObserver != null) {
            try {
                stationMasterObserver.onStationMasterLoaded();
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final void refreshFavouriteStars() {
        AuthManager.getInstance().isSignedIn();

        // Builds a station search result for this station, with the id cast to short, and checks
        // it for the "home" and "work" tags.
        favouriteLocation = new StationSearchResult(stationRepository.getStationDisplayName(stationId), (short)stationId, SearchableLocation.Type.STATION);
        isHomeFavourite = PlaceHelper.isTaggedAs(favouriteLocation, "home");
        isWorkFavourite = PlaceHelper.isTaggedAs(favouriteLocation, "work");
        // show filled in star if favourite already exists
        if (isHomeFavourite) {
            Logger.debug("StationInfoHoldFragment", "favourite found for home show filled in star");
            // Tagged icons get 20 dp square bounds. Untagged ones get zero bounds, so their image
            // span draws nothing and takes no width.
            homeIcon.setBounds(0, 0, (int) AppUtils.dpToPx(20.0F), (int) AppUtils.dpToPx(20.0F));
        } else {
            // show empty star if favourite doesn't exist
            Logger.debug("StationInfoHoldFragment", "favourite doesnt exist show empty star");
            homeIcon.setBounds(0, 0, 0, 0);
        }
        if (isWorkFavourite) {
            // show filled in star if favourite already exists
            Logger.debug("StationInfoHoldFragment", "favourite found for work show filled in star");
            workIcon.setBounds(0, 0, (int) AppUtils.dpToPx(20.0F), (int) AppUtils.dpToPx(20.0F));
        } else {
            // show empty star if favourite doesn't exist
            Logger.debug("StationInfoHoldFragment", "favourite doesnt exist show empty star");
            workIcon.setBounds(0, 0, 0, 0);
        }
        // re-set the text so the existing icon spans are measured with the new bounds
        nameView.setText(nameView.getText());
    }

    @Override
    public void onPause() {
        // Cancels any request still in flight, so no response is handled while paused, and ends
        // the timed event started in onResume.
        if (httpClient != null) {
            httpClient.cancel();
        }
        Analytics.endTimedEvent("Station Information Screen");
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the icons on every resume, so tag changes made on other screens show on
        // return. It then tells the map fragment that station info has resumed and starts the
        // timed analytics event with the station name.
        refreshFavouriteStars();
        MXMapFragment mapFragment = getHomeActivity().mapFragment;
        mapFragment.onStationInfoResumed();
        screenParams = new HashMap<>();
        screenParams.put("station-name", stationRepository.getStationDisplayName(stationId));
        Analytics.logFlurryEventWithParamsTimed("Station Information Screen", screenParams, true);
        Analytics.logScreenView(this, "Station - Popup");
        if (getView() != null) {
            // Registers the one-shot layout listener below, which recentres the map once sizes are
            // known.
            getView().getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the two keys that onCreate reads back.
        outState.putInt("station_id", stationId);
        outState.putString("now_station_status", nowStatus);
    }

    @Override
    public void onStart() {
        super.onStart();
        // In landscape the map fragment is shown instead, and no indexing starts.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getHomeActivity().showFragment("MXMapFragment",
                    null, null);
        } else {
            if (stationRepository != null) {
                stationRepository = MapCache.getMap(activeMap);
            }

            if (getActivity() != null) {
                indexAction = startIndexing(Uri.parse("android-app://" + getActivity().getPackageName() + "/" + ConfigManager.getInstance().getPrimaryScheme() + "/station/" + stationId));
                final String title = String.format(getString(R.string.app_index_station_info_title), stationRepository.getStationDisplayName(stationId));
                final String description = String.format(getString(R.string.app_index_station_info_description), stationRepository.getStationDisplayName(stationId));
                indexAction.start(title, description);
            }
        }
    }

    @Override
    public void onStop() {
        // Ends and clears the session started in onStart; it stays null when onStart took the
        // landscape path or had no activity.
        if (indexAction != null) {
            indexAction.end();
            indexAction = null;
        }
        super.onStop();
    }

    @Override
    public void showMapFragment() {
         // check for children still running
         if (!childStack.isEmpty() && childStack.size() != 1) {
             childStack.peek().showMapFragment();
         } else {
             // notify to home activity
             if (SetupFlags.enabled) {
                 // abort setup with the setup enabled variable
                 SetupFlags.enabled = false;
                 if (getActivity() != null) {
                     getActivity().finish();
                 }
             } else {
                 // everything removed. Tidy up and return to map
                 if (getHomeActivity() != null && getHomeActivity().mapFragment != null) {
                     getHomeActivity().mapFragment.restoreMapState();
                 }
             }
         }
    }

    /**
     * Implemented by a child that needs station master data; called after each parse in
     * handleStationMaster.
     */
    public interface StationMasterObserver {
        void onStationMasterLoaded();
    }

    /**
     * Recentres the map above the header and content holder once the layout is measured
     */
    public final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener(){
        @Override
        public void onGlobalLayout() {
            try {
                if(getView() != null) {
                    // The map is recentred by the sum of the content holder and header heights,
                    // for example 400 px plus 120 px gives 520. The listener removes itself after
                    // the first run with a view, and any exception is printed.
                    getHomeActivity().mapFragment.recentreMap(contentHolder.getHeight() + header.getHeight());
                    getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    };
}
