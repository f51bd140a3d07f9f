package uk.co.teldera.isubway.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;

import com.google.firebase.messaging.RemoteMessage;
import com.melvovio.advertising.MelvovioBanner;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;

import ads.mopub.InterstitialBackoffThread;
import ads.mopub.InterstitialRetryManager;
import ads.mopub.MelvovioBannerInitializer;
import ads.mopub.MopubInitializer;
import app.billing2.BillingHandler;
import app.drawer.DrawerHost;
import app.map.overlay.MXMapFragment;
import app.onboarding.OnboardingManager;
import app.onboarding.OnboardingPurchaseListener;
import app.status.sync.LineStatusManager;
import app.subscription.SubscriptionFragment;
import app.support.AppUtils;
import app.support.Logger;
import app.support.RatingPromptManager;
import app.ui.screens.AboutFragment;
import app.ui.screens.ArrivalBoardFragment;
import app.ui.screens.ArrivalBoardSelectionFragment;
import app.ui.screens.BaseDrawerActivity;
import app.ui.screens.BaseFragment;
import app.ui.screens.CustomNotificationSettingsFragment;
import app.ui.screens.DepartureResultsFragment;
import app.ui.screens.DepartureSelectorFragment;
import app.ui.screens.EeAlertsFragment;
import app.ui.screens.FavouritesFragment;
import app.ui.screens.FeatureGate;
import app.ui.screens.FirstLastTrainsFragment;
import app.ui.screens.HomeBillingListener;
import app.ui.screens.HomeInsetsListener;
import app.ui.screens.InterstitialRefreshTask;
import app.ui.screens.InterstitialTimer;
import app.ui.screens.LineSelectFragment;
import app.ui.screens.LineStatusFragment;
import app.ui.screens.MoreAppsFragment;
import app.ui.screens.NotificationUrlFragment;
import app.ui.screens.OnwardTravelFragment;
import app.ui.screens.OysterFragment;
import app.ui.screens.PlannedChangesFragment;
import app.ui.screens.RadioNotificationSettingsFragment;
import app.ui.screens.RoutePlannerFragment;
import app.ui.screens.RoutePlannerResultsFragment;
import app.ui.screens.SignInFragment;
import app.ui.screens.StationAccessibilityFragment;
import app.ui.screens.StationFacilitiesFragment;
import app.ui.screens.StationInfoHoldFragment;
import app.ui.screens.StationPdfFragment;
import app.ui.screens.TwitterStatusFragment;
import uk.co.teldera.isubway.model.AdvertManager;
import uk.co.teldera.isubway.onboarding.OnboardingActivity;
import uk.co.teldera.tokyometro.R;

/**
 * The app's main screen: the drawer, the toolbar and one content holder that shows the map or the
 * screen of the chosen drawer item, fragment tag or deep link.
 */
public class HomeActivity extends BaseDrawerActivity
        implements DrawerHost, AdvertManager.AdvertListener, AdvertManager.AdvertHost {

    /**
     * True between onResume and onPause. It is static, so with two home screens alive it reflects
     * the one that changed last.
     */
    public static boolean foreground;
    public static boolean analyticsEnabled = true;
    public static boolean resetMapPadding;
    public static boolean mapLaunched;
    public static boolean trackScreens = true;
    public static boolean timedEventsStarted;

    /**
     * Null until the map has been added, or, after re-creation, until it is found again by its
     * tag.
     */
    public MXMapFragment mapFragment;
    /**
     * The screen showFragment showed last. The subscription dialog never becomes it, because its
     * factory returns null.
     */
    public Fragment activeFragment;
    public int currentDrawerItemId = R.id.drawer_map;
    public View contentLayout;
    /**
     * The intent that started the screen, kept until handleAdsReady clears it.
     */
    public Intent pendingIntent;
    public InterstitialRetryManager interstitialManager;
    public boolean interstitialRestricted;
    /**
     * Sent with the toolbar height to each ToolbarHeightListener by dispatchToolbarHeight.
     */
    public int topInset;
    public final InsetsModel insetsModel = new InsetsModel();
    /**
     * dispatchToolbarHeight iterates these lists directly. A listener must not add or remove
     * listeners from inside its callback, or the loop throws ConcurrentModificationException.
     */
    public final ArrayList<InsetsListener> insetsListeners = new ArrayList<>();
    public final ArrayList<ToolbarHeightListener> toolbarHeightListeners = new ArrayList<>();
    public HomeBillingListener billingListener;

    public interface InsetsListener {
        void onInsetApplied(int inset);

        void onToolbarMeasured(int toolbarHeight);
    }

    /**
     * On every dispatch each listener gets the height first, then the top inset.
     */
    public interface ToolbarHeightListener {
        void onToolbarHeightChanged(int toolbarHeight);

        void onInsetChanged(int inset);
    }

    /** Told by the billing check at start whether onboarding has still to be shown. */
    public class OnboardingHandler implements OnboardingManager.OnboardingCallback {
        public void onOnboardingComplete() {
            Logger.debug("HomeActivity", "onboarding complete");
        }

        /**
         * Started over this screen, which stays below it in the task.
         */
        public void onRequireOnboarding() {
            startActivity(new Intent(HomeActivity.this, OnboardingActivity.class));
        }
    }

    /** Window insets last applied, kept for the screens that lay out below the status bar. */
    public static final class InsetsModel {
        private final Inset topInset = new Inset();
        private final Inset bottomInset = new Inset();

        public Inset getTopInset() {
            return topInset;
        }

        public Inset getBottomInset() {
            return bottomInset;
        }
    }

    /**
     * Mutable, so whoever holds an Inset from InsetsModel sees later updates without asking again.
     */
    public static final class Inset {
        public int value;

        public void update(int value) {
            this.value = value;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.activity_home);
        // Looked up after setContentLayout, because the holder only exists once the home layout is
        // in.
        contentLayout = findViewById(R.id.home_fragment_holder);
        headerView = toolbar;
        drawerMenu.setOnDrawerItemClickListener(this);
        // Needs the toolbar of the layout set above.
        listenForInsets();

        // Static hooks: the home screen created last receives the ad events.
        AdvertManager.listener = this;
        AdvertManager.host = this;
        getLifecycle().addObserver(new AdvertManager().new LifecycleObserver());
        billingListener = new HomeBillingListener(this);
        // Both billing callbacks are added before initialize, so they are in place for the first
        // purchase check. onDestroy removes them.
        BillingHandler.getInstance().addCallback(billingListener);
        OnboardingManager.purchaseListener = new OnboardingPurchaseListener(OnboardingManager.getInstance(), new OnboardingHandler());
        BillingHandler.getInstance().addCallback(OnboardingManager.purchaseListener);
        BillingHandler.initialize(this, AppUtils.getBillingSetup(this));

        // Kept so that handleAdsReady, if it runs later, can still tell whether the app was opened
        // by a link.
        pendingIntent = getIntent();
        if (AdvertManager.adsAllowed) {
            // the remote config was ready before this screen (AdsReadyTask found no listener): set the ads up now
            AdvertManager.listener = null;
            handleAdsReady(pendingIntent);
        }
        // Only on a first creation. After re-creation the fragment manager has restored the
        // screens and this visit was already counted.
        if (savedInstanceState == null) {
            showFragment("MXMapFragment", null, null);
            // a new session for the rating prompt's rules, which ask first after five of them
            SharedPreferences rating = getSharedPreferences("AppRatingPreferences", MODE_PRIVATE);
            rating.edit().putInt("ratingPromptSessionCount", rating.getInt("ratingPromptSessionCount", 0) + 1)
                    .putInt("numberIntermediateSessions", rating.getInt("numberIntermediateSessions", 0) + 1).apply();
            RatingPromptManager.maybeShowRatingPrompt(this, "HomeActivity");
        } else {
            // Only the map reference is lost with the old instance. It is found again by the tag
            // showFragment gave it.
            mapFragment = (MXMapFragment) getSupportFragmentManager().findFragmentByTag("MXMapFragment");
        }
    }

    @Override
    public void onDestroy() {
        // BillingHandler is a singleton. Without these removals it would keep calling back into a
        // destroyed screen.
        BillingHandler.getInstance().removeCallback(billingListener);
        BillingHandler.getInstance().removeCallback(OnboardingManager.purchaseListener);
        super.onDestroy();
    }

    /** Back goes to the shown screen first; the activity's own back runs when the screen leaves it. */
    @Override
    public void onBackPressed() {
        Fragment shown = getAttachedFragment();
        if (!(shown instanceof BaseFragment && ((BaseFragment) shown).allowsIndexing())) {
            super.onBackPressed();
        }
    }

    /** The map asks for the location permission through this activity: its answer goes to the map. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (mapFragment != null) {
            mapFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // a link opens its screen once the map's view is there
        if (savedInstanceState == null) {
            // Later links arrive through onNewIntent. A re-created screen keeps the screens it
            // had, so the starting link is not opened twice.
            handleIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // So that getIntent returns this newest intent from now on.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        foreground = true;
    }

    @Override
    public void onPause() {
        foreground = false;
        super.onPause();
    }

    @Override
    public String getScreenName() {
        return "Home";
    }

    /** Opens the screen of a deep link: isubway://route, ://linestatus, android-app://pkg/isubway/station/12 … */
    public void handleIntent(Intent intent) {
        Uri uri = intent != null ? intent.getData() : null;
        // Actions without data: sub opens the subscription dialog, and intentRemoteMessage opens
        // the message of a tapped push. Both end at the return below.
        if (uri == null && intent != null && "sub".equals(intent.getAction())) {
            showFragment("SubscriptionFragment", null, null);
        } else if (uri == null && intent != null && "intentRemoteMessage".equals(intent.getAction())) {
            // a tapped simple push: its message is shown in the app
            RemoteMessage message = intent.getParcelableExtra("intentRemoteMessage");
            Intent show = new Intent(this, InternalNotificationActivity.class);
            // Every data pair of the push is copied as a string extra for
            // InternalNotificationActivity.
            for (Map.Entry<String, String> entry : message.getData().entrySet()) {
                show.putExtra(entry.getKey(), entry.getValue());
            }
            startActivity(show);
        }
        if (uri == null) {
            return;
        }
        // Reached only for intents with data.
        AdvertManager.onDeepLinkOpened();
        ArrayList<String> parts = new ArrayList<>();
        if (!"android-app".equals(uri.getScheme())) {
            parts.add(uri.getHost());
        }
        for (String segment : uri.getPathSegments()) {
            if (!segment.equals(getString(R.string.primary_scheme))) {
                parts.add(segment);
            }
        }
        // A link with no host or path gives an empty target, which matches no branch, so nothing
        // opens.
        String target = parts.isEmpty() ? "" : parts.get(0);
        // Never null here. So showFragment always builds a new screen for a link instead of
        // showing the one it had; the map is the exception.
        Bundle args = intent.getExtras() != null ? intent.getExtras() : new Bundle();
        // The second part is the station id. One that is not a whole number throws
        // NumberFormatException.
        if (target.equals("station") && parts.size() > 1) {
            // the map selects the station, moves to it and opens its popup
            mapFragment.showStationInfo(Integer.parseInt(parts.get(1)));
        } else if (target.equals("route") || target.equals("routeplanner")) {
            selectMenuItem(R.id.drawer_plan_route);
            showFragment("RoutePlannerFragment", args, null);
        } else if (target.equals("line-status") || target.equals("linestatus")
                || target.equals("uk.co.teldera.isubway.intent.action.LINE_STATUS")) {
            selectMenuItem(R.id.drawer_line_status);
            // linestatus/weekend and linestatus/planned show the weekend or planned part of the line status
            LineStatusManager lineStatus = LineStatusManager.getInstance();
            // Any second part turns planned mode on, not only weekend or planned.
            lineStatus.plannedMode = parts.size() > 1;
            lineStatus.showingWeekend = parts.size() > 1 && parts.get(1).equals("weekend");
            showFragment("LineStatusFragment", args, null);
            lineStatus.showingPlanned = parts.size() > 1 && parts.get(1).equals("planned");
        } else if (target.equalsIgnoreCase("URL")) {
            // The title and page link come from the extras mxd_title and mxd_doc_url. Either is
            // null when absent.
            args.putString("notificationTitle", intent.getStringExtra("mxd_title"));
            args.putString("notificationLink", intent.getStringExtra("mxd_doc_url"));
            showFragment("NotificationUrlFragment", args, null);
        } else if (target.equals("map")) {
            selectMenuItem(R.id.drawer_map);
            // No arguments, so the map already there is shown again rather than rebuilt.
            showFragment("MXMapFragment", null, null);
        }
    }

    /** The screen of a fragment tag, as the screens navigate with it. */
    public Fragment createFragment(String tag) {
        // Screens navigate by these tags, and findFragmentByTag looks them up. Several differ from
        // the class they make (PromoAppsFragment gives MoreAppsFragment), so the tags must stay as
        // they are.
        switch (tag) {
            case "MXMapFragment":
                return new MXMapFragment();
            case "AboutFragment":
                return new AboutFragment();
            case "PromoAppsFragment":
                return new MoreAppsFragment();
            case "TwitterStatusFragment":
                return new TwitterStatusFragment();
            case "SubscriptionFragment":
                // the subscription screen is a dialog over the current screen
                SubscriptionFragment.create(new Bundle()).show(getSupportFragmentManager(), tag);
                // Null makes showFragment return before its commit. The hides it prepared are
                // dropped, and the current screen stays shown under the dialog.
                return null;
            case "UserLoginFragment":
                return new SignInFragment();
            case "FavouritesFragment":
                return new FavouritesFragment();
            case "StationInfoHoldFragment":
                return new StationInfoHoldFragment();
            case "OnwardTravelFragment":
                return new OnwardTravelFragment();
            case "AccessibilityFragment":
                return new StationAccessibilityFragment();
            case "StationPdfFragment":
                return new StationPdfFragment();
            case "StationFacilitiesFragment":
                return new StationFacilitiesFragment();
            case "EeAlertsFragment":
                return new EeAlertsFragment();
            case "LineStatusFragment":
                return new LineStatusFragment();
            case "NotificationSettings":
                return new RadioNotificationSettingsFragment();
            case "NotificationCustomSettingsFragment":
                return new CustomNotificationSettingsFragment();
            case "PlannedChangesFragment":
                return new PlannedChangesFragment();
            case "OysterFragment":
                return new OysterFragment();
            case "NotificationUrlFragment":
                return new NotificationUrlFragment();
            case "ArrivalBoardSelectionFragment":
                return new ArrivalBoardSelectionFragment();
            case "ArrivalBoardFragment":
                return new ArrivalBoardFragment();
            case "StatusDeparturesFragment":
                return new DepartureSelectorFragment();
            case "DepartureResultsFragment":
                return new DepartureResultsFragment();
            case "FirstLastLineFragment":
                return new LineSelectFragment();
            case "FirstLastFragment":
                return new FirstLastTrainsFragment();
            case "RoutePlannerFragment":
                // RoutePlannerFragment.TAG, DialogHost.TAG and DialogHost.ROUTE_PLANNER
                return new RoutePlannerFragment();
            case "RoutePlannerResultBaseFragment":
                return new RoutePlannerResultsFragment();
            default:
                // An unknown tag likewise changes nothing on screen.
                Logger.error("HomeActivity", "no screen for tag " + tag);
                return null;
        }
    }

    /** The screen of a tag, made by its own factory where that takes the arguments. */
    public Fragment createFragment(String tag, Bundle args) {
        // Only this screen is made by its own factory. The others get their arguments from
        // setArguments in showFragment.
        if (tag.equals("NotificationSettings")) {
            return RadioNotificationSettingsFragment.newInstance(args);
        }
        return createFragment(tag);
    }

    /** Shows the screen of a tag in the content holder, hiding the one shown before. */
    public void showFragment(String tag, Bundle args, Object[] params) {
        FragmentManager manager = getSupportFragmentManager();
        // At most one screen per tag: a new one replaces the old one below.
        Fragment fragment = manager.findFragmentByTag(tag);
        FragmentTransaction transaction = manager.beginTransaction();
        // The hides go into the same transaction, so the old screen disappears and the new one
        // appears in one commit.
        prepareTransaction(transaction);
        if (tag.equals("StationInfoHoldFragment") && mapFragment != null) {
            // the station popup is laid over the map, which stays shown
            transaction.show(mapFragment).setMaxLifecycle(mapFragment, Lifecycle.State.RESUMED);
        }
        // the route results are built from RouteState.line when created: a new one for each route chosen
        if (fragment != null && (args == null || fragment == mapFragment) && !tag.equals("RoutePlannerResultBaseFragment")) {
            // resumed again, so that the screen's own refresh runs
            transaction.show(fragment).setMaxLifecycle(fragment, Lifecycle.State.RESUMED);
        } else {
            if (fragment != null) {
                // Removed so that the tag again finds only the new screen.
                transaction.remove(fragment);
            }
            fragment = createFragment(tag, args);
            if (fragment == null) {
                return;
            }
            // args may be null, for a screen made without arguments.
            fragment.setArguments(args);
            transaction.add(R.id.home_fragment_holder, fragment, tag);
        }
        // Kept whether the map was made or reused, for permission results and links.
        if (fragment instanceof MXMapFragment) {
            mapFragment = (MXMapFragment) fragment;
        }
        activeFragment = fragment;
        attachedTag = tag;
        // Runs at once, so the screen exists when this returns. State loss is allowed, so a change
        // made after onSaveInstanceState may not survive re-creation.
        transaction.commitNowAllowingStateLoss();
    }

    /** Hides (and pauses) every screen shown in the content holder, before another one is added or shown. */
    public void prepareTransaction(FragmentTransaction transaction) {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            // Only screens in the content holder are hidden. Dialogs such as the subscription
            // screen stay shown.
            if (fragment.getId() == R.id.home_fragment_holder && !fragment.isHidden()) {
                // Capped at STARTED, so the hidden screen is paused. Showing it again lifts it to
                // RESUMED and its onResume runs again.
                transaction.hide(fragment).setMaxLifecycle(fragment, Lifecycle.State.STARTED);
            }
        }
    }

    public void prepareNavigation() {
        resetToolbar();
        setDrawerEnabled(true);
    }

    /** Opens the screen of a drawer item. */
    public void navigateTo(int itemId, Bundle args) {
        // The item is selected even when its id has no branch below, and such an id shows nothing.
        selectMenuItem(itemId);
        if (itemId == R.id.drawer_map) {
            showFragment("MXMapFragment", args, null);
        } else if (itemId == R.id.drawer_line_status) {
            showFragment("LineStatusFragment", args, null);
        } else if (itemId == R.id.drawer_planned_service_changes) {
            showFragment("PlannedChangesFragment", args, null);
        } else if (itemId == R.id.drawer_plan_route) {
            showFragment("RoutePlannerFragment", args, null);
        } else if (itemId == R.id.drawer_twitter) {
            showFragment("TwitterStatusFragment", args, null);
        } else if (itemId == R.id.drawer_balance) {
            showFragment("OysterFragment", args, null);
        } else if (itemId == R.id.drawer_in_app_billing) {
            // Opens as a dialog over the current screen.
            showFragment("SubscriptionFragment", args, null);
        } else if (itemId == R.id.drawer_melvovio_apps) {
            showFragment("PromoAppsFragment", args, null);
        } else if (itemId == R.id.drawer_about) {
            showFragment("AboutFragment", args, null);
        } else if (itemId == R.id.drawer_favourites) {
            showFragment("FavouritesFragment", args, null);
        }
    }

    public Fragment getCurrentFragment() {
        return activeFragment;
    }

    public void listenForInsets() {
        toolbar.setOnApplyWindowInsetsListener(new HomeInsetsListener(this));
        // Asks for the insets again, so the listener gets them even if they were applied before it
        // was set.
        toolbar.requestApplyInsets();
        // the insets come before the toolbar is measured: the screens below it get its height once it is laid out
        toolbar.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // Only a change of height counts; moves and width changes are ignored.
            if (bottom - top != oldBottom - oldTop) {
                dispatchToolbarHeight();
            }
        });
    }

    /**
     * animate is not read: the height and inset are sent as they are.
     */
    public void refreshLayout(boolean animate) {
        dispatchToolbarHeight();
    }

    /** Tells the screens below the toolbar its height and the top inset. */
    public void dispatchToolbarHeight() {
        // getHeight is 0 until the toolbar has been laid out. The layout listener in
        // listenForInsets sends the real height later.
        for (ToolbarHeightListener listener : toolbarHeightListeners) {
            listener.onToolbarHeightChanged(toolbar.getHeight());
            listener.onInsetChanged(topInset);
        }
        for (InsetsListener listener : insetsListeners) {
            listener.onToolbarMeasured(toolbar.getHeight());
        }
    }

    public void showToolbar() {
        toolbar.setVisibility(View.VISIBLE);
    }

    public void resetToolbar() {
        showToolbar();
        showBackButton(false);
    }

    public void showBackButton(boolean show) {
        setDrawerIndicatorEnabled(!show);
    }

    public void setDrawerEnabled(boolean enabled) {
        // Disabling locks the drawer closed, so it cannot be swiped open either.
        drawerLayout.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        setDrawerIndicatorEnabled(enabled);
    }

    public void setMapVisible(boolean visible) {
        // Nothing happens until the map has a view.
        if (mapFragment != null && mapFragment.getView() != null) {
            mapFragment.getView().setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public boolean isPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public void showLogin() {
        showFragment("UserLoginFragment", new Bundle(), null);
    }

    public void refreshView() {
        drawerMenu.refreshDrawerItems();
        if (mapFragment != null) {
            mapFragment.refreshMap();
        }
    }

    public void onAdsRemoved() {
        setAdsVisible(false);
        refreshView();
    }

    /** Shows the banner unless the ads were removed: the billing check calls it, with false, for a user without purchases too. */
    public void setAdsVisible(boolean visible) {
        findViewById(R.id.banner_container).setVisibility(AdvertManager.adsRemoved ? View.GONE : View.VISIBLE);
        // With the ads removed, the interstitial manager's pending countdown is cancelled as well.
        if (AdvertManager.adsRemoved && interstitialManager != null && interstitialManager.cd != null) {
            interstitialManager.cd.cancel();
        }
    }

    /** Remote config is in: set up the banner, and the interstitials unless the app was opened by a link. */
    public void handleAdsReady(Intent intent) {
        // The start intent is only needed until the ads are set up.
        pendingIntent = null;
        // The banner is set up for every user. setAdsVisible decides whether its container is
        // shown.
        MopubInitializer.initialise(this, new MelvovioBannerInitializer(new MelvovioBanner((ViewGroup) findViewById(R.id.banner_container))));
        // A null intent counts as a start without a link. Users with purchases, and starts from a
        // link, get no interstitials.
        if (!BillingHandler.getInstance().hasPurchases() && (intent == null || intent.getData() == null)) {
            interstitialManager = new InterstitialRetryManager();
            // Weak, so the manager does not keep a finished screen in memory.
            interstitialManager.activityRef = new WeakReference<>(this);
            interstitialManager.listener = FeatureGate.INSTANCE;
            interstitialRestricted = true;
            new InterstitialTimer(this, 60000L, 1000L).start();
            // Posted to this thread's looper, so it runs after the work now in progress, such as
            // the rest of onCreate.
            new Handler().post(new InterstitialRefreshTask(this));
            // the interstitial of this start: after GDPR consent and the back-off since the last one
            new InterstitialBackoffThread(AdvertManager.getInstance(), this, interstitialManager).start();
        }
    }

    public void openLogin() {
        showLogin();
    }

    /** Shows the favourites screen again, after its home/work stops changed. */
    public void showFavouriteStops() {
        selectMenuItem(R.id.drawer_favourites);
        showFragment("FavouritesFragment", null, null);
    }

    /** Refreshes the favourites screen, whose routes and home/work stops may have changed. */
    public void refreshFragments() {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FavouritesFragment && fragment.getView() != null) {
                ((FavouritesFragment) fragment).refreshFavourites();
            }
        }
    }

    /**
     * Results of activities a screen started through this activity (Google sign-in, tagged places) go to
     * the screen shown; results of a screen's own requests are delivered by the fragment manager.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes from a fragment's own startActivityForResult carry the fragment's index in the
        // upper 16 bits (0x10001, for example). Only codes below 0x10000 are passed on here.
        if ((requestCode & 0xffff0000) == 0 && activeFragment != null) {
            activeFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    // ---- members the station, line-status and web-page screens call

    public View headerView;
    public final StationPanel stationPanel = new StationPanel();

    /** The station popup ("StationInfoHoldFragment") over the map. */
    public class StationPanel {
        public void hide() {
            Fragment panel = getSupportFragmentManager().findFragmentByTag("StationInfoHoldFragment");
            // Hidden without a lifecycle cap, so unlike in prepareTransaction the popup is not
            // paused.
            if (panel != null && !panel.isHidden()) {
                getSupportFragmentManager().beginTransaction().hide(panel).commitNowAllowingStateLoss();
            }
        }
    }

    public void selectDrawerItem(int itemId) {
        selectMenuItem(itemId);
    }

    public void navigate(String tag, Bundle args, Object[] params) {
        showFragment(tag, args, params);
    }

    public void navigateTo(String tag, Bundle args, Object[] params) {
        showFragment(tag, args, params);
    }

    public void switchToFragment(String tag, Bundle args, Object[] params) {
        showFragment(tag, args, params);
    }

    public void setMapMode(boolean visible) {
        setMapVisible(visible);
    }

    public void setMapActive(boolean visible) {
        setMapVisible(visible);
    }

    public void updateToolbar() {
        showToolbar();
    }

    public void setMenuEnabled(boolean enabled) {
        setDrawerEnabled(enabled);
    }

    public void hideNavigation() {
        setDrawerIndicatorEnabled(false);
    }

    public void setNavigationMode(int mode) {
        // A negative mode hides the drawer indicator; 0 and above show it.
        setDrawerIndicatorEnabled(mode >= 0);
    }

    /** The station popup's home/work stars, after the tagged places changed. */
    public void refreshFavouriteStars() {
        Fragment panel = getSupportFragmentManager().findFragmentByTag("StationInfoHoldFragment");
        // Only a popup whose view is in place is refreshed.
        if (panel instanceof StationInfoHoldFragment && panel.getView() != null) {
            ((StationInfoHoldFragment) panel).refreshFavouriteStars();
        }
    }

    /** The toolbar of a station sub-screen (departures, first/last trains): shown, with the back arrow. */
    public void setupToolbar() {
        showToolbar();
        showBackButton(true);
    }

    // ---- members the route planner calls

    /** Back from the route results to a screen of DialogHost (the route planner), as showFragment. */
    public void showScreen(String tag, Bundle args, Object[] params) {
        showFragment(tag, args, params);
    }
}
