/*
 * Runs the main map screen. It finds and wires the views, bottom sheets, drawers and the shared
 * navigation controller, then subscribes to MainViewModel and RouteViewModel LiveData so that
 * later state changes swap bottom fragments, move margins and toggle overlays. Lifecycle callbacks
 * drive remote config, billing, ad banners, interstitials, the splash and onboarding.
 * navigationController, the two view models and banner are the state shared across methods.
 * onCreate must find the views and create the view models before any helper that reads them runs.
 * System back goes through backPressedCallback to handleBackPress, which unwinds dialogs, drawers,
 * sheets and fragments in a fixed order of priority.
 */
package com.melvovio.isubway.app

import adcampaign.AdLog
import adcampaign.AppOpenCampaignHolder
import adcampaign.InterstitialCampaignLoader
import adcampaign.ShowCampaignTask
import adtasks.CampaignTask
import animation.SplashProgressListener
import billing.BillingHandler
import callback.CallbackAction
import cloud.ProjectApp
import configstore.ConfigStore
import debugging.DebugFlags
import dialogs.DialogHost
import drawer.DrawerStateListener
import icons.IconFactory
import loading.LoadingLock
import logging.AppLog
import mapscreen.MapOverlayFragment
import mapui.ActionListener
import mapui.BillingListener
import mapui.MapFragment
import mapui.SearchTextWatcher
import mapupdate.MapUpdateListener
import migration.MigrationPhase
import navigation.NavigationHolder
import notifications.NotificationCenter
import perf.PerfTrace
import rating.RatingPrompt
import remoteconfig.ReadyListener
import remoteconfig.RemoteConfig
import route.RoutePlannerFragment
import routing.RouteDefaults
import search.SearchState
import settings.SettingsAccess
import station.StationInfoFragment
import tasks.ConfigTask
import transitions.SearchLabelListener
import util.DensityUtils
import util.ScreenStateReceiver
import viewmodel.MainViewModel
import viewmodel.RouteState
import viewmodel.RouteViewModel
import viewmodel.SearchMode
import views.InfoPanel
import views.SearchToolbarController
import views.SplashAnimatorListener
import com.applovin.impl.G2_2
import com.melvovio.view.BottomSheetBehaviour
import com.melvovio.advertising.MelvovioBanner
import com.melvovio.analytics.AnalyticsManager
import com.melvovio.isubway.advertising.AdManager
import com.melvovio.isubway.advertising.AdsState
import com.melvovio.isubway.advertising.InterstitialCooldownTimer
import com.melvovio.isubway.advertising.RatingCountdownTimer
import com.melvovio.isubway.onboarding.OnboardingManager
import com.melvovio.isubway.view.RoundedCutoutView

import android.app.ActivityManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.format.DateFormat
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.navigation.NavigationView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.perf.metrics.Trace

import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Map update callbacks are handed to runOnUiThread, so their work runs on the UI thread whichever
 * thread calls them. Drawer callbacks drive the ads, the rating countdown and the back callback.
 * The dialog show and dismiss callbacks only log. Most fields below are lateinit and are assigned
 * in onCreate, so reading one earlier throws UninitializedPropertyAccessException.
 */
class HomeActivity : AppCompatActivity(), MapUpdateListener, DrawerStateListener,
    DialogInterface.OnShowListener, DialogInterface.OnDismissListener {
    lateinit var mapOverlay: View
    lateinit var titleText: TextView
    lateinit var subtitleText: TextView
    lateinit var primaryButton: Button
    lateinit var planButton: Button
    lateinit var nearbyButton: Button
    lateinit var settingsButton: Button
    lateinit var searchInput: TextInputEditText
    lateinit var searchInputLayout: TextInputLayout
    lateinit var backButton: ImageButton
    lateinit var menuButton: ImageButton
    lateinit var contentLayout: RelativeLayout
    lateinit var loadingText: TextView
    lateinit var insetsLayout: RelativeLayout
    /**
     * The four BottomSheetBehavior fields come from their layouts in onCreate and are also stored
     * on navigationController, so the activity and the controller drive the same behaviour
     * objects.
     */
    lateinit var departuresSheet: BottomSheetBehavior<*>
    lateinit var routeSheet: BottomSheetBehavior<*>
    lateinit var departuresSheetLayout: RelativeLayout
    lateinit var routeSheetLayout: RelativeLayout
    lateinit var stationSheetLayout: RelativeLayout
    lateinit var searchSheetLayout: RelativeLayout
    lateinit var stationSheet: BottomSheetBehavior<*>
    lateinit var searchSheet: BottomSheetBehavior<*>
    lateinit var keyboardContainer: LinearLayout
    lateinit var bannerContainer: RelativeLayout
    @JvmField
    var banner: MelvovioBanner? = null
    lateinit var adSpacer: View
    lateinit var mainViewModel: MainViewModel
    lateinit var routeViewModel: RouteViewModel
    lateinit var coordinatorLayout: CoordinatorLayout
    lateinit var locateFab: FloatingActionButton
    lateinit var compassFab: FloatingActionButton
    lateinit var stationCard: CardView
    lateinit var searchLabel: TextView
    lateinit var keyboardObserver: KeyboardObserverLegacy
    @JvmField
    var gdprConsentPending = false
    @JvmField
    val imageLoader = com.bumptech.glide.c.p()
    @JvmField
    val loadingLock = LoadingLock(1)
    @JvmField
    var lastKeyboardUpdateMillis = 0L
    @JvmField
    var mapLoaded = false
    lateinit var splashImage: ImageView
    lateinit var splashController: SplashController
    lateinit var intentRouter: android.support.v4.media.e_2
    lateinit var searchToolbarController: SearchToolbarController
    lateinit var navigationController: NavigationController
    lateinit var mapFadeIcon: ImageView
    lateinit var logoOverlay: ImageView
    lateinit var topContainer: ViewGroup
    lateinit var bottomContainer: ViewGroup
    lateinit var ratingPrompt: RatingPrompt

    /**
     * Counts app sessions in the "firebasecounters" preferences. The first start stores 0 + 1 = 1,
     * the next stores 2, and so on. Any failure is swallowed, so a preferences error never blocks
     * the start.
     */
    override fun onStart() {
        super.onStart()
        try {
            val sharedPreferences = getSharedPreferences("firebasecounters", MODE_PRIVATE)
            val editor = sharedPreferences.edit()
            val counter = sharedPreferences.getLong("numberOfSessions", 0L) + 1L
            editor.putLong("numberOfSessions", counter)
            // apply writes to disk in the background, so onStart does not wait for the write.
            editor.apply()
        } catch (e: Exception) {
        }
    }

    @JvmField
    val billingListener = BillingListener(this, 2)
    @JvmField
    val dialogListener = DialogListener(this)
    @JvmField
    val adsListener = InsetsListener(this, 1)
    @JvmField
    val screenStateListener = ScreenStateListener(this)
    @JvmField
    val searchTextWatcher = SearchTextWatcher(this, 1)

    @JvmField
    val backPressedCallback = HomeBackPressedCallback(this)
    @JvmField
    var pendingStart = false

    companion object {
        @JvmField
        val TEST_FLAG = 0
    }

    /**
     * The order of steps matters. Window and inset flags come first, then remote config and ad
     * hooks, then view lookup, the sheets and the navigation controller. The view models are
     * created before the helpers that read their LiveData run. The splash, billing and intent
     * routing come last. The whole method is timed by the "onCreateTrace" perf trace, which is
     * stopped at the very end.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        val trace = PerfTrace.startTrace("onCreateTrace")
        super.onCreate(savedInstanceState)
        // The theme is set before setContentView so the layout inflates with these attributes.
        setTheme(R.style.Base_Theme_CityMaps50)
        setContentView(R.layout.activity_home)
        AppLog.debug("HomeActivity", "onCreate sw[${resources.configuration.smallestScreenWidthDp}]")

        val migrationSettings = SettingsAccess.migrationSettings()

        val prefs = getSharedPreferences("Migration", MODE_PRIVATE)

        // A "debug" entry in the Migration preferences can override the migration phase. The
        // stored value defaults to the current phase's ordinal.
        if (prefs.contains("debug")) {
            val phaseId =
                prefs.getInt(
                    "debug",
                    migrationSettings.phase.ordinal,
                )

            // Only the value 5 selects PHASE_5. For example, a stored 3 maps to PHASE_4, and the
            // check below then leaves migrationSettings.phase unchanged, so this override can only
            // move the phase to PHASE_5.
            val phase = when (phaseId) {
                5 -> MigrationPhase.PHASE_5
                else -> {
                    MigrationPhase.PHASE_4
                }
            }

            if (phase != MigrationPhase.PHASE_4) {
                migrationSettings.phase = phase
            }
        }


        // Because the callback is added with this activity as lifecycle owner, the dispatcher
        // removes it when the activity is destroyed.
        onBackPressedDispatcher.addCallback(this, backPressedCallback)

        // Below API R the window may draw outside the screen limits. From R on, that is left to
        // the WindowCompat call below.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            val window = window
            window.setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            )
        }

        // Passing false from API R on lets content draw edge to edge, so insets must then be
        // handled by the root insets listener set later in onCreate.
        WindowCompat.setDecorFitsSystemWindows(
            window,
            Build.VERSION.SDK_INT < Build.VERSION_CODES.R
        )

        DensityUtils.applyWindowFlags(window)

        // an Espresso class on the classpath means this run is an instrumented test
        val isRunningTest = synchronized(DensityUtils::class.java) {
            // The result is cached in DensityUtils.runningTest under a lock on the DensityUtils
            // class, so only the first caller in the process probes the classpath and concurrent
            // callers cannot both create the flag. The old support package and the androidx
            // package are both tried.
            if (DensityUtils.runningTest == null) {
                val espressoPresent = try {
                    Class.forName("android.support.test.espresso.Espresso")
                    true
                } catch (e: ClassNotFoundException) {
                    try {
                        Class.forName("androidx.test.espresso.Espresso")
                        true
                    } catch (e2: ClassNotFoundException) {
                        false
                    }
                }
                DensityUtils.runningTest = AtomicBoolean(espressoPresent)
            }
            DensityUtils.runningTest.get()
        }

        if (isRunningTest) {
            AppLog.debug("HomeActivity", "RUNNING TEST")
        } else {
            AppLog.debug("HomeActivity", "NO TEST")
        }

        // readyAction runs once remote config is usable. If the client was never created it is
        // initialised first, because both branches below dereference it.
        val remoteConfig = RemoteConfig.getInstance()
        val readyAction = HomeAction(this, 4)
        if ((remoteConfig.client as ConfigStore?) == null) {
            remoteConfig.initialise()
        }
        // A last fetch time of 0 means nothing has been fetched yet, so the action is parked in
        // pendingListeners instead of starting a fetch here. Otherwise a new fetch is started and
        // the action runs when it completes, whether it succeeds or fails. A CopyOnWriteArrayList
        // allows the list to be iterated while another thread adds to it.
        if ((remoteConfig.client as ConfigStore).info().lastFetchTime == 0L) {
            RemoteConfig.log("whenFetchedAndReady last fetch [" + (remoteConfig.client as ConfigStore).info().lastFetchTime + "]")
            val readyListener = ReadyListener(remoteConfig, readyAction)
            (remoteConfig.pendingListeners as CopyOnWriteArrayList<Any?>).add(readyListener)
        } else {
            (remoteConfig.client as ConfigStore).fetch()
                .addOnCompleteListener(com.google.firebase.crashlytics.internal.concurrency.a(remoteConfig, readyAction))
        }

        // Exactly one ad controller, chosen by useAlternateProvider, gets the activity and a
        // callback. The activity is held through a WeakReference, so the singleton manager does
        // not keep a destroyed activity alive.
        val adManager = AdManager.getInstance()
        val adCallback = CallbackAction(28)
        if (!AdManager.useAlternateProvider()) {
            val refreshController = adManager.refreshController
            refreshController.activityReference = WeakReference(this)
            refreshController.callback = CallbackAction(adCallback, 26)
        } else {
            val alternateController = adManager.alternateController
            alternateController.activityReference = WeakReference(this)
            alternateController.callback = CallbackAction(adCallback, 27)
        }

        DensityUtils.initialise(this)

        ratingPrompt = RatingPrompt()

        coordinatorLayout = findViewById(R.id.coordinator_layout)
        // Listens for layout changes of the whole coordinator, so size changes such as a keyboard
        // opening or a resize in multi-window mode reach the listener.
        coordinatorLayout.addOnLayoutChangeListener(KeyboardLayoutListener(this, 2))
        contentLayout = findViewById(R.id.content_layout)
        mapOverlay = findViewById<View>(R.id.map_overlay)
        titleText = findViewById<TextView>(R.id.map_overlay_title)
        subtitleText = findViewById<TextView>(R.id.map_overlay_subtitle)
        mapOverlay.setOnClickListener(MapOverlayClickListener(this, 6))

        insetsLayout = findViewById<RelativeLayout>(R.id.insets_layout)

        stationSheetLayout = findViewById<RelativeLayout>(R.id.stationSheet)
        departuresSheetLayout = findViewById<RelativeLayout>(R.id.departures_container)
        routeSheetLayout = findViewById<RelativeLayout>(R.id.routeSheet)
        searchSheetLayout = findViewById<RelativeLayout>(R.id.searchSheet)
        locateFab = findViewById<FloatingActionButton>(R.id.fab_my_location)
        compassFab = findViewById<FloatingActionButton>(R.id.fab_compass)
        stationCard = findViewById<CardView>(R.id.card_view)
        searchLabel = findViewById<TextView>(R.id.search_label)
        searchInput = findViewById(R.id.search_input)
        searchInputLayout = findViewById<TextInputLayout>(R.id.search_input_layout)
        backButton = findViewById<ImageButton>(R.id.button_back)

        // In right-to-left layouts the back arrow is mirrored horizontally so it points the way
        // the layout reads.
        if (DensityUtils.isRtl()) {
            backButton.setScaleX(-1f)
        }
        menuButton = findViewById<ImageButton>(R.id.button_menu)
        nearbyButton = findViewById<Button>(R.id.button_nearby)
        planButton = findViewById<Button>(R.id.button_plan)
        settingsButton = findViewById<Button>(R.id.button_settings)
        val roundedCutoutView = findViewById<RoundedCutoutView>(R.id.advertContainer)
        keyboardContainer = findViewById(R.id.keyboard_margin_linear_layout)
        val loadingOverlay = findViewById<RelativeLayout>(R.id.loading_overlay)

        loadingText = findViewById(R.id.loading_logo_text)
        primaryButton = findViewById<Button>(R.id.button_loading_overlay)
        mapFadeIcon = findViewById<ImageView>(R.id.map_fade_icon)
        logoOverlay = findViewById<ImageView>(R.id.logo_overlay)
        topContainer = findViewById(R.id.top_container)
        bottomContainer = findViewById(R.id.bottom_container)
        splashImage = findViewById(R.id.splashScreenImageView)
        bannerContainer = findViewById(R.id.advertRelativeLayout)
        adSpacer = findViewById(R.id.ad_spacer)

        val backgroundTrace = PerfTrace.startTrace("checkBackgroundRestrictions")
        // ActivityManager.isBackgroundRestricted exists only from API 28. Older releases skip the
        // check and log no event. The trace measures this block only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {  // Android 9 (Pie)
            val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
            if (activityManager != null) {
                val backgroundRestrictionMode = activityManager.isBackgroundRestricted
                AppLog.debug("g", "background restriction mode = $backgroundRestrictionMode")

                if (backgroundRestrictionMode) {
                    AnalyticsManager.getInstance().logEvent("Background_Restricted")
                }
            }
        }
        backgroundTrace.stop()


        // The toolbar controller is shared through NotificationCenter's dispatcher. Its scrim
        // starts hidden, and handleBackPress checks the scrim's visibility first, so a visible
        // scrim is always the first thing back closes.
        val toolbarController = SearchToolbarController()
        val toolbarScrim = findViewById<View>(R.id.search_toolbar_scrim)
        toolbarController.scrim = toolbarScrim
        val searchToolbar = findViewById<Toolbar>(R.id.search_toolbar)
        toolbarController.toolbar = searchToolbar
        toolbarController.webView = findViewById<WebView>(R.id.search_webview)
        toolbarScrim.setVisibility(View.GONE)
        NotificationCenter.getInstance().dispatcher.searchToolbarController = toolbarController
        searchToolbar.setNavigationOnClickListener(MapOverlayClickListener(toolbarController, 7))
        searchToolbarController = toolbarController

        // A non-null savedInstanceState means the activity is being recreated, for example after a
        // rotation. The flag is read again further down.
        val isRecreationFromConfigChange = savedInstanceState != null
        val newController = NavigationController()
        // The new holder is published before the queued runnables run, so actions queued before
        // any controller existed now run against this one. The list is then cleared so none runs
        // twice.
        NavigationHolder.instance = NavigationHolder(newController)
        val pendingActions = NavigationHolder.pendingActions
        for (runnable in pendingActions) {
            (runnable as Runnable).run()
        }
        pendingActions.clear()
        // The controller is read back from the holder, so any runnable above that replaced the
        // holder's controller is respected. It gets the fragment manager and a main-thread handler
        // before any fragment work happens.
        navigationController = NavigationHolder.instance.controller
        navigationController.fragmentManager = supportFragmentManager
        navigationController.handler = Handler(Looper.getMainLooper())

        // The drawer layout and both navigation views are stored on the controller, because
        // handleBackPress and updateBackCallback ask it which drawer is open.
        val drawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout)
        val leftDrawer = findViewById<NavigationView>(R.id.left_drawer)
        val rightDrawer = findViewById<NavigationView>(R.id.right_drawer)
        navigationController.drawerLayout = drawerLayout
        navigationController.leftDrawer = leftDrawer
        navigationController.rightDrawer = rightDrawer
        drawerLayout.addDrawerListener(NavigationDrawerListener(navigationController, drawerLayout))

        // Each sheet gets a SheetCallback with its own index: 0 for route, 1 for search, 2 for
        // station and 3 for departures. One callback class can therefore tell the sheets apart.
        routeSheet = BottomSheetBehavior.from(routeSheetLayout)
        routeSheet.r(true)
        (routeSheet as BottomSheetBehaviour<*>).B(SheetCallback(this, 0))

        navigationController.routeSheet = routeSheet

        val is24Hour = DateFormat.is24HourFormat(this)

        AppLog.debug("HomeActivity", "is24hour [" + is24Hour + "]")

        searchSheet = BottomSheetBehavior.from(searchSheetLayout)
        searchSheet.r(true)
        searchSheet.p(false)
        // The anchor dimension is read as a raw float through TypedValue, so it must be a float
        // resource. setHalfExpandedRatio treats it as a fraction of the parent height; 0.5, for
        // example, puts the half-expanded stop at half height.
        val searchMiddleValue = TypedValue()
        resources.getValue(R.dimen.search_middle_anchor_point, searchMiddleValue, true)
        searchSheet.setHalfExpandedRatio(searchMiddleValue.getFloat())
        (searchSheet as BottomSheetBehaviour<*>).B(SheetCallback(this, 1))

        navigationController.searchSheet = searchSheet

        stationSheet = BottomSheetBehavior.from(stationSheetLayout)
        stationSheet.r(true)
        stationSheet.p(false)
        val stationMiddleValue = TypedValue()
        resources.getValue(R.dimen.station_middle_anchor_point, stationMiddleValue, true)
        stationSheet.setHalfExpandedRatio(stationMiddleValue.getFloat())
        (stationSheet as BottomSheetBehaviour<*>).B(SheetCallback(this, 2))

        navigationController.stationSheet = stationSheet

        departuresSheet = BottomSheetBehavior.from(departuresSheetLayout)
        val departuresBehaviour = departuresSheet as BottomSheetBehaviour<*>
        departuresBehaviour.h0 = false
        departuresBehaviour.B(SheetCallback(this, 3))

        navigationController.departuresSheet = departuresSheet

        // This activity is the listener whose onDrawerOpened and onDrawerClosed are implemented
        // below.
        navigationController.listeners.add(this)

        primaryButton.setOnClickListener(
            MapOverlayClickListener(
                this,
                0
            )
        )

        // After recreation a leftover "search" fragment on top is popped and the keyboard is
        // hidden, so the screen does not come back with a stale search and an open keyboard.
        if (isRecreationFromConfigChange) {
            if ("search" == navigationController.currentTag()) {
                navigationController.popTopFragment()
            }
            try {
                val focusedView: View? = currentFocus
                // When nothing has focus, a fresh View stands in so hideSoftInputFromWindow still
                // gets a window token to work with.
                val view: View = focusedView ?: View(this)
                val imm: InputMethodManager? = getSystemService(
                    INPUT_METHOD_SERVICE
                ) as InputMethodManager?
                imm?.hideSoftInputFromWindow(
                    view.getWindowToken(), 0
                )

                // The keyboard height is reset only if the view model has already been assigned.
                // On a newly built activity instance this field is still unset at this point, so
                // the guard stops an UninitializedPropertyAccessException.
                if (::mainViewModel.isInitialized) {
                    mainViewModel.keyboardHeight().setValue(0)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            DensityUtils.refreshWindowFlags(window)
        }

        // SplashController gets the activity twice, once for each of its first two constructor
        // parameters.
        splashController = SplashController(this, this)

        val viewModelTrace = PerfTrace.startTrace("setUpViewModelHomeActivity")
        // ViewModelProvider scoped to this activity hands back the same instances after a
        // configuration change, so LiveData values survive recreation. The controller holds them
        // only weakly.
        mainViewModel = ViewModelProvider(this).get<MainViewModel>(MainViewModel::class.java)
        routeViewModel = ViewModelProvider(this).get<RouteViewModel>(RouteViewModel::class.java)
        splashController.mainViewModel = mainViewModel
        navigationController.mainViewModelRef = WeakReference(mainViewModel)
        navigationController.routeViewModelRef = WeakReference(routeViewModel)
        // Every observer is bound to this lifecycle owner, so it is removed on destroy. Each
        // HomeObserver index selects the reaction for one LiveData. Index 21 goes to the splash
        // controller rather than to the activity.
        routeViewModel.searchState().observe(this, HomeObserver(this, 1))
        routeViewModel.searchMode().observe(this, HomeObserver(this, 8))
        mainViewModel.mapUpdateInstalled().observe(this, HomeObserver(this, 9))
        mainViewModel.mapUpdateFailed().observe(this, HomeObserver(this, 10))
        mainViewModel.locateState().observe(this, HomeObserver(this, 11))
        mainViewModel.mapPaddingTop().observe(this, HomeObserver(this, 12))
        mainViewModel.activeFragment().observe(this, HomeObserver(this, 13))
        mainViewModel.onboardingTrigger().observe(this, HomeObserver(this, 14))
        mainViewModel.keyboardHeight().observe(this, HomeObserver(this, 15))
        mainViewModel.mapPadding().observe(this, HomeObserver(this, 16))
        mainViewModel.showSquad().observe(this, HomeObserver(splashController, 21))
        mainViewModel.enableLocate().observe(this, HomeObserver(this, 2))
        mainViewModel.bottomSheetState().observe(this, HomeObserver(this, 3))
        mainViewModel.midSheetPeek().observe(this, HomeObserver(this, 4))
        mainViewModel.peekHeight().observe(this, HomeObserver(this, 5))
        mainViewModel.navigationMenuHeader().observe(this, HomeObserver(this, 6))
        mainViewModel.startupAction().observe(this, HomeObserver(this, 7))

        mainViewModel.readSubscriptionState(this)

        viewModelTrace.stop()

        val actionsTrace = PerfTrace.startTrace("initialiseViewActionsHomeActivity")
        // The root view's insets listener takes over inset handling, which matters from API R on,
        // where the decor no longer fits system windows.
        ViewCompat.setOnApplyWindowInsetsListener(
            findViewById<View>(R.id.root),
            InsetsListener(this, 0)
        )

        locateFab.setOnClickListener(ActionListener(23))
        compassFab.setOnClickListener(ActionListener(24))
        // The focus listener and the text watcher on the search input are the entry points for
        // typed searches.
        searchInput.setOnFocusChangeListener(FocusListener(this))
        searchInput.addTextChangedListener(searchTextWatcher)
        backButton.setOnClickListener(
            MapOverlayClickListener(
                this,
                1
            )
        )
        menuButton.setOnClickListener(
            MapOverlayClickListener(
                this,
                2
            )
        )
        stationCard.setOnClickListener(
            MapOverlayClickListener(
                this,
                3
            )
        )
        // stationCard also gets a layout listener, so changes to the card's size reach the
        // activity through KeyboardLayoutListener index 0.
        stationCard.addOnLayoutChangeListener(KeyboardLayoutListener(this, 0))
        settingsButton.setOnClickListener(
            MapOverlayClickListener(
                this,
                4
            )
        )
        nearbyButton.setOnClickListener(
            MapOverlayClickListener(
                this,
                5
            )
        )
        actionsTrace.stop()

        // Both calls read view model LiveData, so they must come after the view models are
        // created. mapPaddingTop must already hold a value, or the !! in updateSearchMargin
        // throws.
        updateSearchMargin()
        updateSearchHint()

        // The route state observer is added after the other wiring, so its first delivery finds
        // the views, sheets and controller ready.
        routeViewModel.routeState().observe(this, HomeObserver(this, 0))

        DebugFlags.getInstance()
        DebugFlags.deviceLabel = DensityUtils.getDeviceLabel(this)

        // A fresh launch shows the splash and plays its animation. A recreated activity hides the
        // splash at once and restores the window flags, so a rotation does not replay the splash.
        if (savedInstanceState == null) {
            AppLog.debug("HomeActivity", "standard onCreate")
            val splash = splashController
            AppLog.debug("v", "showLocationSplash")
            splash.splashView.setVisibility(View.VISIBLE)
            val splashWindow: Window = splash.activity.getWindow()
            AppLog.debug("g", "switchToLightStatusIcons")
            val sdk = Build.VERSION.SDK_INT
            if (sdk < Build.VERSION_CODES.S && sdk < Build.VERSION_CODES.R) {
                // XOR flips a single bit of the decor's system UI flags instead of setting it, so
                // this runs only on releases below API R and only once per fresh launch.
                val flags = splashWindow.decorView.systemUiVisibility xor 0x2000
                splashWindow.decorView.systemUiVisibility = flags
            }
            AppLog.debug("v", "handleLoadingSquadAnimation lottie startIconAnimation")
            // The animator and progress listeners are attached before the delayed start, so no
            // animation callback fires before they are in place.
            val animatorListener = SplashAnimatorListener(splash, 3)
            val animationView = splash.animationView
            animationView.g.c.addListener(animatorListener)
            val progressListener = SplashProgressListener(splash, 2)
            animationView.g.c.addUpdateListener(progressListener)
            // The animation starts 200 ms after onCreate, on the main looper.
            Handler(Looper.getMainLooper()).postDelayed(StartAnimationRunnable(animationView, 2), 200L)
        } else {
            AppLog.debug("HomeActivity", "configured onCreate")
            val splash = splashController
            AppLog.debug("v", "disable")
            splash.splashView.setVisibility(View.GONE)
            DensityUtils.refreshWindowFlags(splash.activity.getWindow())
        }

        if (savedInstanceState == null) {
            // Runs only on a fresh launch, on a new background thread, so that work stays off the
            // UI thread and is not repeated on recreation.
            Thread(HomeAction(this, 5)).start()
        }

        DialogListener.getInstance().subscriptionListener = this
        // The listener is added before connect, so a connection result is not missed. onResume
        // repeats both steps when the handler's state is 1.
        BillingHandler.get().addListener(billingListener)
        BillingHandler.connect(this, getString(R.string.licence_key))

        val textHandler = DialogListener(this)
        // A new DialogHost, given its own DialogListener, replaces the static instance on every
        // onCreate, so the static always points at the latest activity.
        DialogHost.instance = DialogHost(textHandler, 24)
        InfoPanel.moreInfoText = getString(R.string.more_information)
        val iconFactory = IconFactory(14)
        InfoPanel.iconFactory = iconFactory

        // The lifecycle-bound keyboard observer exists only below API R. From R on, keyboard
        // height has to come through the insets listeners.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            keyboardObserver = KeyboardObserverLegacy(this, mainViewModel)
            this.lifecycle.addObserver(keyboardObserver)
        }

        intentRouter = android.support.v4.media.e_2(3)
        // The last argument is true when the splash is not showing, so the router knows whether
        // the map is already on screen when it handles the launch intent.
        intentRouter.B(intent, mainViewModel, routeViewModel, this, !splashController.isShowing())

        // check firebase config for which firebase project this run is using & toast
        val firebaseApp = ProjectApp.getInstance()
        firebaseApp.ensureActive()
        val selected = firebaseApp.options.projectId
        if (selected != null && selected == "dev-sample-project") {
            Toast.makeText(this, "firebase project is dev-sample-project", Toast.LENGTH_SHORT).show()
        }

        val campaignAdManager = AdManager.getInstance()
        val campaignInfo = findViewById<TextView>(R.id.campaign_info)
        // The campaign label is stored weakly on the ad manager. The observer for index 20 updates
        // it from campaignTitle. The overall onCreate trace is stopped only after all of this.
        campaignAdManager.campaignTextView = WeakReference(campaignInfo)
        mainViewModel.campaignTitle().observe(this, HomeObserver(this, 20))
        trace.stop()
    }

    /**
     * Only the primary ad provider's refresh timer is cancelled on pause. Both the controller and
     * its timer are checked for null first.
     */
    override fun onPause() {
        super.onPause()
        val adController = AdManager.getInstance()
        AppLog.debug("e", "onPause")
        if (!AdManager.useAlternateProvider()) {
            val manager = adController.refreshController
            if (manager != null && manager.refreshTimer != null) {
                AdLog.debug("C", "onPause")
                manager.refreshTimer.cancel()
            }
        }
    }

    /**
     * Resume re-checks billing, schedules ad work and the splash follow-up after remote config is
     * ready, and refreshes the overlay. It also posts a delayed action, so the steps here take
     * effect at different times.
     */
    override fun onResume() {
        super.onResume()
        AppLog.debug("HomeActivity", "onResume")

        // The three billing state codes are mapped to their names for the log only. Any other
        // value prints "null".
        val state = BillingHandler.get().state
        AppLog.debug(
            "HomeActivity",
            "onResume BillingHandler state is " + when (state) {
                1 -> "STATE_NONE"
                2 -> "STATE_REQUESTED"
                3 -> "STATE_READY"
                else -> "null"
            }
        )

        if (BillingHandler.get().state == 1) {
            BillingHandler.get().addListener(billingListener)
            BillingHandler.connect(this, getString(R.string.licence_key))
        }
        AppLog.debug("HomeActivity", "resumeInterstitialRefreshManager")

        // Ad work is scheduled only when onboarding is not active and the user is not subscribed.
        // Which task runs depends on the ad provider, and it runs only once remote config is
        // ready.
        if (!OnboardingManager.getInstance().onboardingActive && !BillingHandler.get().isSubscribed()) {
            AdManager.getInstance()
            val listener = adsListener

            if (!AdManager.useAlternateProvider()) {
                RemoteConfig.getInstance().whenReady(ConfigTask(20))
            } else {
                RemoteConfig.getInstance().whenReady(com.applovin.impl.sdk.nativeAd.e_2(6, this, listener))
            }
        }
        // With the splash gone, the follow-up action waits for remote config. While the splash is
        // still showing and billing is in state 3, onboarding is triggered if it is neither
        // completed nor already active.
        if (::splashController.isInitialized && !splashController.isShowing()) {
            RemoteConfig.getInstance().whenReady(HomeAction(this, 1))
        } else if (BillingHandler.get().state == 3) {
            AppLog.debug(
                "HomeActivity",
                "loading splash visible and onboarding is [" + OnboardingManager.getInstance()
                    .hasCompleted(this) + "] [" + OnboardingManager.getInstance().onboardingActive + "]"
            )
            if (!OnboardingManager.getInstance().hasCompleted(this) && !OnboardingManager.getInstance()
                    .onboardingActive
            ) {
                triggerOnboarding(true)
            } else {
                OnboardingManager.getInstance().hasCompleted(this)
            }
        }

        // This action is queued on every resume, whatever the branches above chose.
        RemoteConfig.getInstance().whenReady(HomeAction(this, 0))

        updateMapOverlay()

        // This action runs 2000 ms after resume on the main looper, even if the activity has been
        // paused in the meantime.
        Handler(Looper.getMainLooper()).postDelayed(HomeAction(this, 2), 2000L)
    }

    /**
     * Builds the banner at most once, since the banner field stays non-null afterwards. It then
     * registers with AdsState, applies the subscription state and finally either runs a pending
     * notification or tries to show an interstitial. A notification takes priority, so an
     * interstitial never follows it in the same call.
     */
    fun setUpAdBanner() {
        AppLog.debug("HomeActivity", "setUpAdBannerAndCheckInterstitial")
        // The method can be reached from delayed or asynchronous callbacks, so it exits if the
        // activity is already destroyed.
        if (isDestroyed) {
            return
        }
        val isVip = BillingHandler.get().isSubscribed()

        if (!isVip && banner == null && AdsState.adsEnabled) {
            AppLog.debug("HomeActivity", "setUpAdBannerAndCheckInterstitial init banner")
            val config = resources.configuration
            val layout = bannerContainer
            val width = config.smallestScreenWidthDp
            AdsState.current()

            val newBanner: MelvovioBanner
            // With manual refresh, the remote "ad_banner_refresh_seconds" number is truncated to
            // Int; 45.9 becomes 45. Without it, the banner uses the constructor that takes no
            // refresh interval.
            if (RemoteConfig.getInstance().getBoolean("ad_banner_manual_refresh_enabled")) {
                AppLog.debug("b", "createNewBanner with manual refresh")
                newBanner = MelvovioBanner(
                    this, layout,
                    RemoteConfig.getInstance().getNumber("ad_banner_refresh_seconds").toInt()
                )
            } else {
                AppLog.debug("b", "createNewBanner with auto refresh")
                newBanner = MelvovioBanner(
                    this,
                    layout
                )
            }

            val bannerView = newBanner.adView

            // The banner view's layout params are read and set back unchanged, so the view must
            // already carry LinearLayout params, or the cast throws ClassCastException.
            val linear = bannerView.getLayoutParams() as LinearLayout.LayoutParams

            bannerView.setLayoutParams(linear)
            banner = newBanner
            newBanner.listener = this
            bannerView.addOnLayoutChangeListener(KeyboardLayoutListener(this, 1))
            updateSubscriptionUpsell()
        } else if (!AdsState.adsEnabled && RemoteConfig.getInstance().getBoolean("ad_gdpr_consent_form")) {
            gdprConsentPending = true
        }

        // AdsState is created lazily and then given this activity. removeAdsListener is pointed at
        // this activity so a later removal can reach it.
        if (AdsState.instance == null) {
            AdsState.instance = AdsState()
        }
        AdsState.instance.attach(this)

        AppLog.debug("b", "listenForRemoveAds")
        AdsState.removeAdsListener = this@HomeActivity
        // Subscribers have ads removed at once, including the onAdsRemoved cleanup.
        // Non-subscribers get the window flags refreshed and then the banner and keyboard margins
        // recomputed.
        if (isVip) {
            AppLog.debug("HomeActivity", "setUpAdBannerAndCheckInterstitial is vip")
            AdsState.removeAds()
            onAdsRemoved()
            DensityUtils.refreshWindowFlags(window)
        } else {
            AppLog.debug("HomeActivity", "setUpAdBannerAndCheckInterstitial not vip")
            DensityUtils.refreshWindowFlags(window)
            updateAdvertMargin()
        }
        if (NotificationCenter.getInstance().pendingNotification) {
            AppLog.debug(
                "HomeActivity",
                "setUpAdBannerAndCheckInterstitial notification pending, execute"
            )
            NotificationCenter.getInstance().execute(this)
        } else if (AdsState.adsEnabled && !isVip) {

            AppLog.debug("HomeActivity", "setUpAdBannerAndCheckInterstitial check for interstitial")
            if (!AdManager.useAlternateProvider()) {
                AppLog.debug("e", "setupAdvertising we would like to check if we can show an interstitial")
                // interstitialCountdownActive is set before the show task is queued, so a second
                // call while it is true only logs. The InterstitialCooldownTimer runs for 10000 ms
                // with 1000 ms ticks, and its last argument selects the primary provider (1) or
                // the alternate one (0).
                if (!AdManager.getInstance().interstitialCountdownActive) {
                    AdManager.getInstance().interstitialCountdownActive = true
                    AppLog.debug("e", "setupAdvertising try to show interstitial campaign if allowed")
                    AdsState.current()
                    if (InterstitialCampaignLoader.instance == null) {
                        InterstitialCampaignLoader.instance = InterstitialCampaignLoader()
                    }
                    val loader = InterstitialCampaignLoader.instance
                    val holder = AdManager.getInstance()
                    AdLog.debug("A", "showCampaignIfAllowed")
                    AdLog.record("A", "showCampaignIfAllowed")
                    val showTask = ShowCampaignTask(loader, this@HomeActivity, holder, 0)
                    InterstitialCampaignLoader.executor.execute(showTask)
                    InterstitialCooldownTimer(10000L, 1000L, 1).start()
                } else {
                    AppLog.debug("e", "setupAdvertising interstitial in countdown")
                }
            } else {
                // The alternate provider uses the app-open campaign holder and its own executor,
                // with the same countdown guard and a 10-second timer.
                if (!AdManager.getInstance().interstitialCountdownActive) {
                    AppLog.debug(
                        "e",
                        "setupAdvertising try to show interstitial campaign if allowed"
                    )
                    val appOpenCampaignHolder = AppOpenCampaignHolder.getInstance()
                    AdManager.getInstance()
                    AdLog.debug("h", "showCampaignIfAllowed")
                    val campaignTask = CampaignTask(3, appOpenCampaignHolder, this)
                    AppOpenCampaignHolder.executor.execute(campaignTask)
                    InterstitialCooldownTimer(10000L, 1000L, 0).start()
                } else {
                    AppLog.debug("e", "setupAdvertising interstitial in countdown")
                }
            }
        }
    }

    /**
     * Only does anything while a banner exists. The spacer takes the navigation height. The
     * keyboard container's bottom margin is then set so content sits above the keyboard. Both
     * LiveData values must be non-null, because casting null to Int throws.
     */
    fun updateAdvertMargin() {
        AppLog.debug("HomeActivity", "updateAdvertMargin")
        if (banner != null) {
            val navigationHeight: Int =
                mainViewModel.navigationHeight().value as Int
            // A navigation height of 0 leaves the spacer as it is.
            if (navigationHeight > 0) {
                val adLayoutParams = adSpacer.layoutParams as LinearLayout.LayoutParams
                adLayoutParams.height = navigationHeight
                adSpacer.layoutParams = adLayoutParams
            }
            var keyboardHeight: Int =
                mainViewModel.keyboardHeight().value as Int
            AppLog.debug(
                "HomeActivity",
                "updateAdvertMargin keyboardHeight[" + keyboardHeight + "] navigationHeight[" + navigationHeight + "]"
            )
            val isSubscribed = BillingHandler.get().isSubscribed()
            var bottomMargin = 0
            // A subscriber with the keyboard open gets a zero margin.
            if (isSubscribed && keyboardHeight != 0) {
                if (BillingHandler.get().isSubscribed()) {
                    AppLog.debug(
                        "HomeActivity",
                        "updateAdvertMargin Set keyboard margin to zero as user has now subscribed mid session"
                    )
                    val keyboardMarginParams =
                        keyboardContainer.getLayoutParams() as RelativeLayout.LayoutParams
                    keyboardMarginParams.bottomMargin = 0
                    keyboardContainer.setLayoutParams(keyboardMarginParams)
                }
            } else {
                // Above API Q the navigation height is subtracted from the keyboard height. For
                // example, keyboard 900 and navigation 120 give a margin of 780. Keyboard 0 and
                // navigation 120 give -120, which fails the >= 0 check and leaves the margin at 0.
                val sdk = Build.VERSION.SDK_INT
                if (sdk > Build.VERSION_CODES.Q) {
                    keyboardHeight -= navigationHeight
                }
                AppLog.debug("HomeActivity", "updateAdvertMargin Set keyboard margin to [" + keyboardHeight + "]")
                if (keyboardHeight >= 0) {
                    bottomMargin = keyboardHeight
                }
                val currentTime = System.currentTimeMillis()
                // Below API R, a zero margin within 30 ms of the previous update is dropped but
                // still refreshes the timestamp. A run of zero updates each under 30 ms apart
                // therefore keeps being ignored.
                if ((sdk < Build.VERSION_CODES.R) && (currentTime - lastKeyboardUpdateMillis < 30L && bottomMargin == 0)) {
                    AppLog.debug("HomeActivity", "updateAdvertMargin Set keyboard margin IGNORED, < 30")
                    lastKeyboardUpdateMillis = currentTime
                    return
                }
                lastKeyboardUpdateMillis = currentTime
                val keyboardMarginParams =
                    keyboardContainer.getLayoutParams() as RelativeLayout.LayoutParams
                keyboardMarginParams.bottomMargin = bottomMargin
                keyboardContainer.setLayoutParams(keyboardMarginParams)
            }
            AppLog.debug(
                "HomeActivity",
                "updateAdvertMargin [" + mainViewModel.navigationHeight()
                    .value + "][" + mainViewModel.keyboardHeight()
                    .value + "]"
            )
        }
    }

    /**
     * A new intent can arrive while the activity is alive. The router is created if it is missing,
     * then passed the same view models and splash flag as in onCreate, so mainViewModel must
     * already be initialised.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        AppLog.debug("HomeActivity", "onNewIntent")
        if (!::intentRouter.isInitialized) {
            intentRouter = android.support.v4.media.e_2(3)
        }
        intentRouter.B(
            intent,
            mainViewModel,
            routeViewModel,
            this,
            (!splashController.isShowing())
        )
    }

    /**
     * Only logs, then defers to the superclass, which delivers the result to fragments that
     * started the request.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        AppLog.debug("HomeActivity", "onActivityResult")
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Fades mapFadeIcon as the sheet offset rises; negative offsets leave it unchanged. For
     * example, an offset of 0.85 gives (0.9 - 0.85) * 10 = 0.5 alpha, and any offset up to 0.8
     * gives full alpha.
     */
    fun onSheetOffsetChanged(midSheetPeek: Float) {
        AppLog.debug("HomeActivity", "offset = $midSheetPeek")

        if (midSheetPeek >= 0) {
            if (midSheetPeek > 0.8) {
                mapFadeIcon.setAlpha((0.9f - midSheetPeek) * 10)
            } else if (midSheetPeek > 0.9) {
                mapFadeIcon.setAlpha(0f)
            } else {
                mapFadeIcon.setAlpha(1f)
            }

            val searchState = routeViewModel.searchState().value as SearchState?
            if (midSheetPeek >= mainViewModel.peekHeight().value as Float || (mainViewModel.bottomSheetState().value as Int == BottomSheetBehavior.STATE_HALF_EXPANDED)) {
                // The icon is hidden regardless of the fade above once the offset reaches the peek
                // height, or once the bottom sheet state equals
                // BottomSheetBehavior.STATE_HALF_EXPANDED. Both casts need non-null LiveData
                // values.
                mapFadeIcon.setAlpha(0f)
            }
        }

        val searchState = routeViewModel.searchState().value as SearchState?
        AppLog.debug(
            "HomeActivity",
            "no departures with geomap means the station card doesn't expand"
        )
    }

    /**
     * Both outcomes run the same UI action (index 9), so success and failure refresh the screen
     * the same way. The failure reason is only logged.
     */
    override fun onMapUpdateInstalled() {
        AppLog.debug("HomeActivity", "Map Update Installed")

        runOnUiThread(HomeAction(this, 9))
    }

    override fun onMapUpdateFailed(value: String?) {
        AppLog.debug("HomeActivity", "Map Update Failed. Reason [" + value + "]")


        runOnUiThread(HomeAction(this, 9))
    }

    /**
     * Chooses the bottom fragment from the route state: route planner when both ends are set,
     * plain map when neither is, station info when exactly one is. Nothing happens while the
     * G2_2.u check against "stepthrough" holds. The route state value must be non-null, because it
     * is cast to RouteState.
     */
    fun updateBottomFragment() {
        if (!G2_2.u(mainViewModel, "stepthrough")) {
            AppLog.debug("HomeActivity", "updateBottomFragment")
            val state = routeViewModel.routeState().value as RouteState
            if (state.from() != null && state.to() != null) {
                AppLog.debug("HomeActivity", "updateBottomFragment from and to both not null")

                val controller = navigationController
                AppLog.debug("e", "openRoutePlannerBottom")
                val routePlannerFragment = RoutePlannerFragment()
                if ("route" != controller.currentTag()) {
                    controller.showFragment(routePlannerFragment, 4, "route", 0, 0, 0, 0, null)
                } else {
                    // Every "route" entry on top is popped before a new planner is shown, so
                    // planners never stack. refreshBottom runs after each pop.
                    while ("route" == controller.currentTag()) {
                        AppLog.debug("e", "openRoutePlannerBottom route pop to replace")
                        controller.fragmentManager.popBackStackImmediate()
                        controller.refreshBottom()
                    }
                    controller.showFragment(routePlannerFragment, 4, "route", 0, 0, 0, 0, null)
                }
                cancelRatingCountdown()
            } else if (state.from() == null && state.to() == null) {
                navigationController.refreshBottom()

                startRatingCountdown()
            } else {
                AppLog.debug("HomeActivity", "updateBottomFragment from or to null")
                val controller = navigationController
                AppLog.debug("e", "openStationInformationBottom")
                val stationInfoFragment = StationInfoFragment()
                // A route planner on top is popped first, and a station fragment that is already
                // on top is reused instead of added again. The station sheet is shown in either
                // case.
                if ("route" == controller.currentTag()) {
                    controller.popTopFragment()
                }
                if ("station" != controller.currentTag()) {
                    controller.showFragment(stationInfoFragment, 4, "station", 0, 0, 0, 0, null)
                }
                controller.showStationSheet()
                cancelRatingCountdown()
                AppLog.debug(
                    "HomeActivity",
                    "updateBottomFragment station sheet = " + stationSheet.N + ", peek = " + if (stationSheet.h) -1 else stationSheet.g
                )
            }
        }
    }

    /**
     * The overlay is shown when no fragment is active yet, or when the G2_2.u check with "map"
     * holds. Any other active fragment hides it.
     */
    fun updateMapOverlay() {
        if ((mainViewModel.activeFragment()
                .value == null) || G2_2.u(
                mainViewModel,
                "map"
            )
        ) {
            mapOverlay.setVisibility(View.VISIBLE)
        } else {
            mapOverlay.setVisibility(View.GONE)
        }
    }

    /**
     * The preparation calls run before the map fragment, and the overlay fragment is shown after
     * it. The bottom fragment is then chosen from the current route state, and action 15 is posted
     * 200 ms later. Looper.myLooper()!! requires a calling thread that has a looper.
     */
    fun loadMap() {
        AppLog.debug("HomeActivity", "loadMap")
        try {
            navigationController.prepareForMap()
            navigationController.prepareSheets()
            navigationController.showFragment(MapFragment(), 3, null, 0, 0, 0, 0, null)
            navigationController.showFragment(MapOverlayFragment(), 1, null, 0, 0, 0, 0, null)

            updateBottomFragment()

            Handler(Looper.myLooper()!!).postDelayed(HomeAction(this, 15), 200L)
        } catch (e: Exception) {
            e.printStackTrace()

            // If any step fails, a receiver for screen on and off is registered with
            // screenStateListener. The listener is added under the receiver's lock, and the
            // singleton receiver is created on first use.
            try {
                val intentFilter = IntentFilter(Intent.ACTION_SCREEN_ON)
                intentFilter.addAction(Intent.ACTION_SCREEN_OFF)
                if (ScreenStateReceiver.instance == null) {
                    ScreenStateReceiver.instance = ScreenStateReceiver()
                }
                val receiver = ScreenStateReceiver.instance
                val listener = screenStateListener
                synchronized(receiver) {
                    receiver.listeners.add(listener)
                }
                registerReceiver(receiver, intentFilter)
            } catch (throwable: Exception) {
                throwable.printStackTrace()
            }
        }
    }

    /**
     * The work runs through runOnUiThread, so it may be called from any thread.
     */
    fun onSplashRemovedPartTwo() {
        AppLog.debug("HomeActivity", "onSplashRemovedPartTwo")

        runOnUiThread(HomeAction(this, 16))
    }

    /**
     * Hides the banner area and zeroes the advert height so margins stop reserving space.
     * Purchases are refreshed, and the spacer takes only the navigation height, which must be
     * non-null.
     */
    fun onAdsRemoved() {
        AppLog.debug("HomeActivity", "onAdsRemoved")
        bannerContainer.setVisibility(View.GONE)
        mainViewModel.advertHeight().setValue(0)
        BillingHandler.get().refreshPurchases(
            CallbackAction(
                29
            )
        )
        DensityUtils.applyWindowFlags(window)
        val adLayoutParams = adSpacer.layoutParams as LinearLayout.LayoutParams
        adLayoutParams.height = (mainViewModel.navigationHeight().value as Int)
        adSpacer.setLayoutParams(adLayoutParams)
    }

    /**
     * Does nothing when the back button already has the target visibility. When showing it, the
     * button is made visible and the label is pushed left by the button's width, so the label
     * slides back to 0 over 300 ms while the button fades in.
     */
    fun animateSearchBarVisibility(visibility: Int) {
        if (backButton.getVisibility() != visibility) {
            if (visibility == View.VISIBLE) {
                backButton.setVisibility(visibility)
                searchLabel.setTranslationX((-backButton.getWidth()).toFloat())
            }

            // ViewPropertyAnimator starts on its own on the next frame, so this chain needs no
            // start call. AnimatorListener gets the target visibility to apply when the fade ends.
            backButton.animate()
                .alpha(if (visibility == View.GONE) 0f else 1f)
                .setDuration(300L)
                .setListener(AnimatorListener(this, visibility))

            searchLabel.animate()
                .translationX(if (visibility == View.VISIBLE) 0f else (-backButton.getWidth()).toFloat())
                .setDuration(300L)
                .setListener(SearchLabelListener(this, 7))
                .start()
        }
    }

    /**
     * Only SearchMode.FROM uses the "leaving" wording; any other mode, including null, uses
     * "going". Label and hint are kept the same.
     */
    fun updateSearchHint() {
        if (routeViewModel.searchMode()
                .value == SearchMode.FROM
        ) {
            searchLabel.setText(R.string.search_label_leaving)
            searchInputLayout.setHint(getString(R.string.search_label_leaving))
        } else {
            searchLabel.setText(R.string.search_label_going)
            searchInputLayout.setHint(getString(R.string.search_label_going))
        }
    }

    /**
     * Back is handled in priority order: the search scrim, then the splash (which finishes the
     * activity), then navigation. The search text is cleared before navigating. Afterwards the
     * view model's active fragment is synced to the controller's top tag.
     */
    fun handleBackPress() {
        AppLog.debug("HomeActivity", "onBackPressed")
        val scrim = searchToolbarController.scrim as View
        if (scrim.getVisibility() == View.VISIBLE) {
            scrim.setVisibility(View.GONE)
        } else {
            if (splashController.isShowing()) {
                finish()
            } else {
                searchInput.setText("")
                val searchState = routeViewModel.searchState().value as SearchState?
                val controller = navigationController
                AppLog.debug("e", "navigateBack")
                AppLog.debug("e", "navigateBack backstack count [" + controller.fragmentManager.backStackEntryCount + "]")
                var openedFragment: String? = "search"
                // A departures collapse already in progress ignores further back presses until it
                // ends.
                if (controller.dismissingSearch) {
                    AppLog.debug("e", "navigateBack search already dismissing, so ignore")
                } else {
                    val drawerLayout = controller.drawerLayout
                    // With the right drawer open, back closes the drawer unless the top fragment
                    // is "abouturl", "subscription" or "debug". In that case only that fragment is
                    // popped and the drawer stays open.
                    if (drawerLayout != null && drawerLayout.isDrawerOpen(controller.rightDrawer)) {
                        if ("abouturl" != controller.currentTag() && "subscription" != controller.currentTag()
                            && "debug" != controller.currentTag()
                        ) {
                            controller.drawerLayout.closeDrawer(controller.rightDrawer)
                            AnalyticsManager.getInstance().logEvent("MapView_Main")
                            openedFragment = null
                        } else {
                            openedFragment = controller.currentTag()
                            controller.fragmentManager.popBackStackImmediate()
                        }
                        AppLog.debug("e", "navigateBack within right drawer")
                    } else {
                        val leftDrawerLayout = controller.drawerLayout
                        // The left drawer follows the same rule, with "shortcutSearch" and
                        // "remotePdf" as the fragments that are popped instead of closing the
                        // drawer.
                        if (leftDrawerLayout != null && leftDrawerLayout.isDrawerOpen(controller.leftDrawer)) {
                            if ("shortcutSearch" != controller.currentTag() && "remotePdf" != controller.currentTag()) {
                                controller.drawerLayout.closeDrawer(controller.leftDrawer)
                                AnalyticsManager.getInstance().logEvent("MapView_Main")
                                openedFragment = null
                            } else {
                                openedFragment = controller.currentTag()
                                controller.fragmentManager.popBackStackImmediate()
                            }
                            AppLog.debug("e", "navigateBack within left drawer")
                        } else {
                            val departures = controller.departuresSheet
                            // When the departures sheet's N equals 3, back collapses it with
                            // setState(4). dismissingSearch is set and a SheetCallback is attached
                            // first, so repeat presses are ignored during the collapse.
                            if (departures != null && departures.N == 3) {
                                AppLog.debug("e", "navigateBack popped search")
                                controller.dismissingSearch = true
                                AnalyticsManager.getInstance().logEvent("MapView_Main")
                                (controller.departuresSheet as BottomSheetBehaviour<*>).B(SheetCallback(controller))
                                AppLog.debug("e", "navigateBack start search collapse")
                                controller.departuresSheet.setState(4)
                            } else {
                                val search = controller.searchSheet
                                // When the search sheet's N equals 3, back sets it to state 6
                                // instead of popping a fragment.
                                if (search != null && search.N == 3) {
                                    AppLog.debug("e", "close route info")
                                    AnalyticsManager.getInstance().logEvent("MapView_Main")
                                    controller.searchSheet.setState(6)
                                    openedFragment = null
                                } else {
                                    // Otherwise the whole back stack is logged, the top fragment
                                    // is popped, and cleanup depends on which tag was popped.
                                    for (i in 0 until controller.fragmentManager.backStackEntryCount) {
                                        AppLog.debug(
                                            "e",
                                            "backstack [" + i + "] is [" + controller.fragmentManager.getBackStackEntryAt(i).name + "]"
                                        )
                                    }
                                    openedFragment = controller.currentTag()
                                    AppLog.debug("e", "top fragment = " + openedFragment)
                                    controller.fragmentManager.popBackStackImmediate()
                                    // Popping the route planner clears the selected place and
                                    // results, then reruns the search for the current mode. The
                                    // route view model reference must still be live, because the
                                    // cast rejects null.
                                    if ("route" == openedFragment) {
                                        AppLog.debug("e", "popped route")
                                        val routeModel = controller.routeViewModelRef.get() as RouteViewModel
                                        val mainModel = controller.mainViewModelRef.get() as MainViewModel?
                                        AppLog.debug("d", "clearSelectedFromOrTo")
                                        routeModel.selectedPlace().setValue(null)
                                        routeModel.searchResults().setValue(ArrayList())
                                        routeModel.refreshSearch(mainModel, routeModel.searchMode().value as SearchMode?)
                                    } else if ("station" == openedFragment) {
                                        AppLog.debug("e", "popped station info")
                                        (controller.routeViewModelRef.get() as RouteViewModel).clearStation()
                                        AnalyticsManager.getInstance().logEvent("CardView_StationInfo_Closed")
                                    } else if ("stepthrough" == openedFragment) {
                                        AppLog.debug("e", "popped step thru")
                                        AnalyticsManager.getInstance().logEvent("CardView_StepByStep_Exit")
                                        // Leaving the step-through view restores the route view
                                        // only when both stops are still set. The step-through
                                        // state is reset to RouteDefaults.empty first.
                                        if ((controller.routeViewModelRef.get() as RouteViewModel).fromStop() != null
                                            && (controller.routeViewModelRef.get() as RouteViewModel).toStop() != null
                                        ) {
                                            (controller.mainViewModelRef.get() as MainViewModel).stepThroughState()
                                                .setValue(RouteDefaults.empty())
                                            controller.showRoute()
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The active fragment is updated only while the weak view model reference is
                    // still live, so that LiveData observers see the new top tag.
                    val mainViewModelRef = controller.mainViewModelRef
                    if (mainViewModelRef != null && mainViewModelRef.get() != null) {
                        AppLog.debug("e", "set active fragment [" + controller.currentTag() + "]")
                        (controller.mainViewModelRef.get() as MainViewModel).activeFragment()
                            .setValue(controller.currentTag())
                    }
                    AppLog.debug("e", "backstack count [" + controller.fragmentManager.backStackEntryCount + "]")
                }
                AppLog.debug("HomeActivity", "onBackPressed popped $openedFragment")
            }
        }
    }

    /**
     * Window flags are re-applied when there is no banner or ads are removed.
     */
    fun updateSubscriptionUpsell() {
        AppLog.debug("HomeActivity", "updateSubscriptionUpsell")
        if (banner == null || AdsState.adsRemoved) {
            AppLog.debug("HomeActivity", "updateSubscriptionUpsell remove")
            DensityUtils.applyWindowFlags(window)
        }
    }

    /**
     * Aligns the search toolbar and the station card with the map's top padding. The card's top
     * margin is the offset dimension in pixels plus that padding, truncated to Int. For example,
     * 48.0 and 100 give 148. mapPaddingTop must be non-null.
     */
    fun updateSearchMargin() {
        val trace: Trace = PerfTrace.startTrace("setSearchMarginHomeActivity")
        AppLog.debug(
            "HomeActivity",
            "setSearchMargin " + mainViewModel.mapPaddingTop().value
        )
        if (::searchToolbarController.isInitialized) {
            // toolbar
            val mapPaddingTop: Int =
                mainViewModel.mapPaddingTop().value!!
            // The toolbar keeps its other paddings and only its top changes.
            val toolbar = searchToolbarController.toolbar as Toolbar
            toolbar.setPadding(
                toolbar.paddingStart,
                mapPaddingTop,
                toolbar.paddingEnd,
                toolbar.paddingBottom
            )
        }

        val layout =
            stationCard.layoutParams as RelativeLayout.LayoutParams
        layout.setMargins(
            layout.marginStart,
            (getResources().getDimension(R.dimen.search_label_vertical_offset_map) + mainViewModel.mapPaddingTop().value!!.toFloat()).toInt(),
            layout.marginEnd,
            layout.bottomMargin
        )
        stationCard.setLayoutParams(layout)
        trace.stop()
    }

    /**
     * The callback is enabled when either drawer is open, or when an active fragment exists and
     * the G2_2.u check with "map" is false. Because && binds tighter than ||, the last two
     * conditions form one clause.
     */
    fun updateBackCallback() {
        backPressedCallback.setEnabled(
            navigationController.drawerLayout.isDrawerOpen(navigationController.leftDrawer)
                    || navigationController.drawerLayout.isDrawerOpen(navigationController.rightDrawer)
                    || (mainViewModel.activeFragment()
                .value != null) && !G2_2.u(
                mainViewModel,
                "map"
            )
        )
    }

    /**
     * Opening a drawer tells AdManager with code 1, refreshes the window flags through
     * updateSubscriptionUpsell and cancels the rating countdown. Back handling is re-evaluated
     * because an open drawer must capture back.
     */
    override fun onDrawerOpened(drawerId: Int) {
        AppLog.debug("HomeActivity", "onDrawerOpened")
        AdManager.onDrawerStateChanged(
            this,
            1,
            AdManager.getInstance()
        )

        updateSubscriptionUpsell()

        cancelRatingCountdown()

        updateBackCallback()
    }

    /**
     * Closing a drawer sends code 2, refreshes the window flags and may restart the rating
     * countdown. Then the back callback is re-evaluated.
     */
    override fun onDrawerClosed(drawerId: Int) {
        AppLog.debug("HomeActivity", "onDrawerClosed")
        AdManager.onDrawerStateChanged(
            this,
            2,
            AdManager.getInstance()
        )
        DensityUtils.refreshWindowFlags(window)

        updateSubscriptionUpsell()

        startRatingCountdown()

        updateBackCallback()
    }

    /**
     * Starts only after the user has seen the route planner card. A stored time of 0, meaning
     * never prompted, always passes the time check. The countdown holds the activity weakly.
     */
    fun startRatingCountdown() {
        val prompt = ratingPrompt
        if (prompt.hasSeenRoutePlannerCard) {
            AppLog.debug("a", "onReturnToMap and has seen route card")

            // prompt again only when 10 days have passed since the last prompt and the user has not rated
            if (getSharedPreferences("RatingPrefs", MODE_PRIVATE).getLong(
                    "lastRatingDateTime",
                    0L
                ) + 864000000L < System.currentTimeMillis()
                && !getSharedPreferences("RatingPrefs", MODE_PRIVATE).getBoolean(
                    "userHasRated",
                    false
                )
            ) {
                val activityReference = WeakReference(this)
                prompt.ratingCountdown = RatingCountdownTimer(prompt, activityReference).start()
            } else {
                AppLog.info("a", "rating prompt shown in previous 10 days, ignoring")
            }
        }
    }

    /**
     * The timer is cancelled but the reference is kept, so a later cancel cancels the same timer
     * again and has no further effect.
     */
    fun cancelRatingCountdown() {
        val prompt = ratingPrompt
        if (prompt.hasSeenRoutePlannerCard && prompt.ratingCountdown != null) {
            AppLog.debug("a", "onInteractionThatCancelsRatingCountdown")

            prompt.ratingCountdown!!.cancel()
        }
    }

    /**
     * Window flags are refreshed only outside multi-window mode. Once the view model exists, a new
     * insets listener (index 2) is installed on insetsLayout so margins follow the new
     * configuration.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        AppLog.debug("HomeActivity", "new config = $newConfig")
        AppLog.debug("HomeActivity", "new conf multi window = " + this.isInMultiWindowMode)
        if (!this.isInMultiWindowMode) {
            DensityUtils.refreshWindowFlags(window!!)
        }
        if (::mainViewModel.isInitialized) {
            ViewCompat.setOnApplyWindowInsetsListener(
                insetsLayout, InsetsListener(
                    this,
                    2
                )
            )
        }
    }

    /**
     * A false argument does nothing. With the splash showing, onboarding is marked pending and
     * starts at once only if the splash animation has already finished. Otherwise
     * OnboardingManager shows it directly. The trigger LiveData is reset to false so its observer
     * does not fire the same request again.
     */
    fun triggerOnboarding(showDialog: Boolean) {
        AppLog.debug("HomeActivity", "triggerOnboardingScreen [$showDialog]")
        if (showDialog) {
            if (splashController.isShowing()) {
                val splash = splashController
                AppLog.debug("v", "triggerOnboardingAtEndOfAnimation")
                splash.onboardingPending = true
                if (splash.animationFinished) {
                    splash.startOnboarding()
                }
            } else {
                OnboardingManager.getInstance().show(
                    this,
                    false
                )
            }
            mainViewModel.onboardingTrigger().setValue(false)
        }
    }

    /**
     * Both dialog callbacks only log; this class pauses and resumes nothing.
     */
    override fun onShow(dialog: DialogInterface?) {
        AppLog.debug("HomeActivity", "onShow, pause ads")
    }

    override fun onDismiss(dialog: DialogInterface?) {
        AppLog.debug("HomeActivity", "onDismiss, resume ads")
    }
}
