/*
 * Drives the three-tier upsell screen of the subscription dialog. attach binds views and click
 * handlers, starts loadSkus and observes the skus LiveData; onSkusLoaded then configures each tier
 * binder from remote config or from the billing handler's default ids, links returned SkuDetails
 * to tiers by product id and publishes the selected tier's details into skus. onUpgradeClicked
 * either reloads when no tier is linked or opens the purchase overlay for the selected product,
 * choosing between subscription and in-app flows. Failures hide the spinner and turn the upgrade
 * button into a shaken try-again button that drives the retry paths.
 */
package app.subscription;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

import n.a.a.analytics.Analytics;
import app.billing2.BillingHandler;
import app.support.AppHaptics;
import app.support.Logger;

import lib.shared.config.AppState;

import uk.co.teldera.isubway.utils.InteractionHandler;
import uk.co.teldera.tokyometro.R;

public class UpsellChoicesScreen implements SubscriptionScreen, BillingHandler.SkuQueryCallback {
    public static final String TAG = "f0";

    public Button upgradeButton;
    public ProgressBar loadingBar;
    public View leftButton, centerButton, rightButton;
    public ConstraintLayout choiceLayout;
    public PurchaseOverlayController animationView;

    public SubscriptionFragment fragment;

    // Assignable to selection
    public MutableLiveData<SkuDetails> skus = new MutableLiveData<>();

    // Tiers
    public TierViewBinder leftChoice = new TierViewBinder(), centerChoice = new TierViewBinder(), rightChoice = new TierViewBinder();
    /**
     * Filled with the three binders only in onSkusLoaded, so before the first successful load
     * every slot is null and the null-checking loops in showFailure and trackSuccess log nothing.
     */
    public TierViewBinder[] choices = new TierViewBinder[3];

    /**
     * Set by inflateInto and used only to pick the upgrade analytics event name.
     */
    public boolean fromOnboarding = false;

    /**
     * Guards onUpgradeClicked against repeated taps.
     */
    public InteractionHandler interactionHandler = new InteractionHandler();

    @Override
    public void showFailure(boolean wasFromBillingFlow, boolean wasCancelled) {
        // Resets the screen for a retry: hides the spinner, shows the upgrade button, shakes it
        // after 500 ms and renames it try_again.
        loadingBar.setVisibility(View.GONE);
        upgradeButton.setVisibility(View.VISIBLE);
        try {
            Animation a = AnimationUtils.loadAnimation(upgradeButton.getContext(), R.anim.shake_x);
            upgradeButton.postDelayed(new UpsellAnimationRunnable(this, a), 500L);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        // onUpgradeClicked compares the button text with this string to tell a retry tap from a
        // first tap.
        upgradeButton.setText(R.string.try_again);

        // Logs at most one failure event, for the first tier whose product id equals the selected
        // details' id, and only for purchase-flow failures with a selection.
        if (wasFromBillingFlow) {
            if (this.skus.getValue() != null) {
                for (TierViewBinder tier : choices) {
                    if (tier != null && this.skus.getValue().getSku().equals(tier.sku)) {
                        Bundle b = new Bundle();
                        b.putString("product", tier.tierName);
                        b.putBoolean("cancelled", wasCancelled);
                        Analytics.logFirebaseEventWithBundle("Sub_PurchaseScreen_SubFail", b);
                        return;
                    }
                }
            }
        }
    }

    @Override
    public void onFailure() {
        // A failure outside the billing flow, so the retry state is shown without an analytics
        // event.
        showFailure(false, false);
    }

    @Override
    public void attach(final SubscriptionFragment fragment, final View rootView, final PurchaseOverlayController animationView) {
        this.fragment = fragment;

        this.choiceLayout = rootView.findViewById(R.id.sub_choice_layout);
        this.loadingBar = rootView.findViewById(R.id.subscription_loading_bar);
        this.upgradeButton = rootView.findViewById(R.id.sub_upgrade_button);
        this.leftButton = rootView.findViewById(R.id.button_left);
        this.centerButton = rootView.findViewById(R.id.button_center);
        this.rightButton = rootView.findViewById(R.id.button_right);
        this.animationView = animationView;

        // Each tier binder receives its animation view here; its product fields are filled later
        // by onSkusLoaded.
        this.leftChoice.animationView = rootView.findViewById(R.id.god_ray_left);
        this.centerChoice.animationView = rootView.findViewById(R.id.god_ray_center);
        this.rightChoice.animationView = rootView.findViewById(R.id.god_ray_right);

        // Clicks are wired here rather than in bindClicks, which only logs.
        upgradeButton.setOnClickListener(this::onUpgradeClicked);
        leftButton.setOnClickListener(new UpsellPrimaryClickListener(this));
        centerButton.setOnClickListener(new UpsellSecondaryClickListener(this));
        rightButton.setOnClickListener(new UpsellTertiaryClickListener(this));

        // Observing after loadSkus loses nothing, because LiveData hands an active observer its
        // latest value; the observer is tied to the fragment's lifecycle.
        loadSkus();
        this.skus.observe(fragment, new SkuDetailsObserver(this));

        choiceLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    public ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            Logger.debug(TAG, "v2 global layout");
            // Early layout passes can see a left button of height 0; the listener waits for a
            // nonzero height, resizes once and then unregisters itself.
            if (choiceLayout != null && leftButton.getHeight() > 0) {
                fragment.resizeLayout();
                choiceLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        }
    };

    @Override
    public void trackSuccess() {
        // Unlike showFailure this does not stop at the first match, so two tiers with the same
        // product id each log a success event.
        if (this.skus.getValue() != null) {
            for (TierViewBinder tier : choices) {
                if (tier != null && this.skus.getValue().getSku().equals(tier.sku)) {
                    Analytics.logFirebaseEventWithParam("Sub_PurchaseScreen_SubSuccess",
                            "product", tier.tierName);
                }
            }
        }
    }

    @Override
    public void inflateInto(Activity activity, ViewGroup parent, boolean fromOnboarding) {
        // Recorded before inflating, so later analytics choose the onboarding event names.
        this.fromOnboarding = fromOnboarding;
        LayoutInflater inflater = LayoutInflater.from(activity);
        View v = inflater.inflate(R.layout.subscription_upsell_choices, null);
        parent.addView(v);
    }

    @Override
    public void bindClicks() {
        Logger.debug(TAG, "onLayoutResized");
    }

    @Override
    public void onSkusLoaded(List<SkuDetails> skuList) {
        // An empty result logs a warning and shows the retry state; tiers and skus keep their
        // previous values, so a retry tap with no linked tiers reloads.
        if (skuList.size() == 0) {
            Analytics.logFirebaseEvent("WARNING_no_subscriptions_loaded");
            showFailure(false, false);
            return;
        }

        Logger.debug(TAG, "onSubscriptionsReceivedFromBillingManager");
        Logger.debug(TAG, "gotSkus " + skuList.toString());

        // With a valid remote config each slot takes its settings from the item of the same name,
        // but only if that item exists and has an Android id; otherwise the binder keeps its
        // previous fields, and a null sku makes the matching loop skip it. rootView is set in
        // every case.
        if (RemoteConfig.isValidConfiguration()) {
            Logger.debug(TAG, "valid remote config, setting up");
            // remote
            RemoteConfig.RemoteItem i1 = RemoteConfig.getRemoteItem("left");
            leftChoice.rootView = leftButton;
            if (i1 != null && i1.hasAndroidId()) {
                Logger.debug(TAG, "left valid, init");
                leftChoice.selected = i1.isSelected();
                leftChoice.sku = i1.getAndroidId();
                leftChoice.popular = i1.isShowPopular();
                leftChoice.monthlyPriceEnabled = i1.isShowMonthlyBreakdown();
                leftChoice.tierName = i1.getAnalyticProductId();
            }
            Logger.debug(TAG, "remote left [" + leftChoice.sku + "] [" + leftChoice.tierName + "]");

            RemoteConfig.RemoteItem i2 = RemoteConfig.getRemoteItem("center");
            centerChoice.rootView = centerButton;
            if (i2 != null && i2.hasAndroidId()) {
                Logger.debug(TAG, "center valid, init");
                centerChoice.selected = i2.isSelected();
                centerChoice.sku = i2.getAndroidId();
                centerChoice.popular = i2.isShowPopular();
                centerChoice.monthlyPriceEnabled = i2.isShowMonthlyBreakdown();
                centerChoice.tierName = i2.getAnalyticProductId();
            }
            Logger.debug(TAG, "remote center [" + centerChoice.sku + "] [" + centerChoice.tierName + "]");

            RemoteConfig.RemoteItem i3 = RemoteConfig.getRemoteItem("right");
            rightChoice.rootView = rightButton;
            if (i3 != null && i3.hasAndroidId()) {
                Logger.debug(TAG, "right valid, init");
                rightChoice.selected = i3.isSelected();
                rightChoice.sku = i3.getAndroidId();
                rightChoice.popular = i3.isShowPopular();
                rightChoice.monthlyPriceEnabled = i3.isShowMonthlyBreakdown();
                rightChoice.tierName = i3.getAnalyticProductId();
            }
            Logger.debug(TAG, "remote right [" + rightChoice.sku + "] [" + rightChoice.tierName + "]");
        } else {
            Logger.debug(TAG, "invalid remote config, setting up defaults");
            // The default path needs at least three ids from getSubscriptionSkus, taken in order
            // for left, center and right; a shorter list throws IndexOutOfBoundsException.
            List<String> items = BillingHandler.getInstance().getSubscriptionSkus();
            Logger.debug(TAG, "defaults are [" + items + "]");

            // defaults
            leftChoice.rootView = leftButton;
            leftChoice.selected = false;
            leftChoice.sku = items.get(0);
            leftChoice.popular = false;
            leftChoice.monthlyPriceEnabled = false;
            Logger.debug(TAG, "default left [" + leftChoice.sku + "] [" + leftChoice.tierName + "]");

            centerChoice.rootView = centerButton;
            // Center is the preselected, popular tier with a monthly breakdown; tierName is left
            // unset on this path and filled from the product code during matching.
            centerChoice.selected = true;
            centerChoice.sku = items.get(1);
            centerChoice.popular = true;
            centerChoice.monthlyPriceEnabled = true;
            Logger.debug(TAG, "default center [" + centerChoice.sku + "] [" + centerChoice.tierName + "]");

            rightChoice.rootView = rightButton;
            rightChoice.selected = false;
            rightChoice.sku = items.get(2);
            rightChoice.popular = false;
            // The right tier shows a monthly breakdown only for the quarterly product id.
            rightChoice.monthlyPriceEnabled = rightChoice.sku.equals("standard_quarterly");
            Logger.debug(TAG, "default right [" + rightChoice.sku + "] [" + rightChoice.tierName + "]");
        }

        // choices is filled only after every binder is configured, so readers of the array see
        // either no tiers or all three.
        choices[0] = leftChoice;
        choices[1] = centerChoice;
        choices[2] = rightChoice;

        // Links each returned product to every tier with the same id. For example, results [A, B]
        // with left=A and center=B selected link both tiers and select B; if the selected tier's
        // id is absent from the results, selected stays null and skus becomes null.
        SkuDetails selected = null;
        for (SkuDetails sku : skuList) {
            Logger.debug(TAG, "sku " + sku.getSku());
            for (TierViewBinder tier : choices) {
                if (tier == null || tier.sku == null) continue;

                // Link the sku to the tier
                if (tier.sku.equals(sku.getSku())) {
                    Logger.debug(TAG, "sku match " + sku.getSku());
                    tier.skuDetails = sku;

                    // Tiers without an analytics name get the billing handler's product code for
                    // this product.
                    if (tier.tierName == null || tier.tierName.length() == 0) {
                        Logger.debug(TAG, "we don't have an analytic suffix for this sku, so add one");
                        tier.tierName = BillingHandler.getInstance().getProductCode(sku);
                        Logger.debug(TAG, "new analytic for [" + sku.getSku() + "] is [" + tier.tierName + "]");
                    } else {
                        Logger.debug(TAG, "analytic for [" + sku.getSku() + "] is [" + tier.tierName + "]");
                    }

                    // Set the one we care about
                    if (tier.selected) {
                        Logger.debug(TAG, "sku selected " + tier.sku);
                        selected = tier.skuDetails;
                    }
                }
            }
        }

        // setValue notifies SkuDetailsObserver and must be called on the main thread, as LiveData
        // requires.
        skus.setValue(selected);
    }

    /**
     * True once any tier has been linked to returned details; onUpgradeClicked reloads instead of
     * buying while this is false.
     */
    public final boolean hasChoices() {
        return leftChoice.skuDetails != null || centerChoice.skuDetails != null || rightChoice.skuDetails != null;
    }

    /**
     * Wraps this screen in a ConfigReadyListener inside a SkuLoadTask and hands it to AppState to
     * run when the app state is ready.
     */
    public final void loadSkus() {
        final ConfigReadyListener view = new ConfigReadyListener(this);
        Logger.debug(RemoteConfig.TAG, "getSkus");
        AppState.getInstance().runWhenReady(new SkuLoadTask(view));
    }

    /**
     * Picks one of three paths from the button text and hasChoices: a retry or first tap with no
     * linked tiers shows the spinner and reloads; a retry with tiers logs the try-again event and
     * opens the overlay; a first tap with tiers logs the upgrade event and opens the overlay.
     */
    public final void onUpgradeClicked(View v) {
        // The vibration comes before the guard, so even a refused tap vibrates.
        AppHaptics.vibrate(v.getContext());

        if (!interactionHandler.canInteract()) return;
        interactionHandler.registerInteraction();

        if(upgradeButton.getText().equals(v.getContext().getString(R.string.try_again)) && !hasChoices()) {
            loadingBar.setVisibility(View.VISIBLE);
            loadSkus();
        } else if (upgradeButton.getText().equals(v.getContext().getString(R.string.try_again))) {
            Analytics.logFirebaseEvent("Sub_PurchaseScreen_TryAgainButton");
            upgradeButton.setVisibility(View.GONE);

            // isInApp is taken from the last tier whose id equals the selected one: details that
            // are not a subscription open the overlay as an in-app purchase.
            boolean isInApp = false;
            for (TierViewBinder tier : choices) {
                if (skus.getValue().getSku().equals(tier.sku))
                    isInApp = !BillingHandler.isSubscription(tier.skuDetails);
            }

            // The overlay opens only when the fragment and a selected product are present; the
            // upgrade button was already hidden above.
            if (this.fragment != null && this.skus != null && this.skus.getValue() != null) {
                this.animationView.show(this.fragment.getActivity(), this.skus.getValue(), isInApp);
            }
        } else {
            if(!hasChoices()) {
                loadingBar.setVisibility(View.VISIBLE);
                loadSkus();
            } else {
                // With linked tiers but no selected product the tap is consumed without opening
                // the overlay.
                if (this.skus.getValue() != null) {
                    Bundle b = new Bundle();
                    for (TierViewBinder tier : choices) {
                        if(tier != null && this.skus.getValue().getSku().equals(tier.sku)) {
                            b.putString("product", tier.tierName);
                            if (fromOnboarding) {
                                Analytics.logFirebaseEvent("Welcome_Privacy_Subscribe_Upgrade");
                            } else {
                                Analytics.logFirebaseEvent("Sub_PurchaseScreen_Upgrade");
                            }
                        }
                    }

                    upgradeButton.setVisibility(View.GONE);

                    boolean isInApp = false;
                    for (TierViewBinder tier : choices) {
                        if (skus.getValue().getSku().equals(tier.sku))
                            isInApp = !BillingHandler.isSubscription(tier.skuDetails);
                    }

                    if (this.fragment != null && this.skus != null && this.skus.getValue() != null) {
                        this.animationView.show(this.fragment.getActivity(), this.skus.getValue(), isInApp);
                    }
                }
            }
        }
    }
}
