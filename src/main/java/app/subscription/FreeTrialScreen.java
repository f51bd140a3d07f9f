/*
 * Runs the free-trial offer inside the subscription dialog. attach looks up the button views and
 * asks the billing handler for one trial product; onSkusLoaded then fills the price and trial-days
 * texts from the first result, or hides the upgrade button and calls completeTrial when there is
 * none. bindClicks sends the upgrade button to FreeTrialClickListener and the decline button to
 * completeTrial, which marks the trial skipped, refreshes purchases and dismisses the dialog.
 * attach must run first, since the other methods use the views it stores.
 */
package app.subscription;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.List;

import n.a.a.analytics.Analytics;
import app.billing2.BillingHandler;
import app.onboarding.OnboardingManager;
import app.support.Logger;

import uk.co.teldera.isubway.utils.InteractionHandler;
import uk.co.teldera.tokyometro.R;

public class FreeTrialScreen implements SubscriptionScreen, BillingHandler.SkuQueryCallback {
    public static final String TAG = "e0";

    public View upgradeButton;
    public View declineButton;
    public TextView upgradeTopText;
    public TextView upgradeBottomText;
    public PurchaseOverlayController animationView;

    /**
     * Holds the first entry of the last non-empty query result; an empty result leaves any earlier
     * value in place, and onSkusLoaded reads this field rather than the list.
     */
    public SkuDetails skuDetails;

    public SubscriptionFragment fragment;
    /**
     * completeTrial uses this to drop repeated triggers: it returns at once when canInteract is
     * false and registers an interaction before doing anything else.
     */
    public InteractionHandler interactionHandler = new InteractionHandler();

    @Override
    public void showFailure(boolean wasFromBillingFlow, boolean wasCancelled) {
        // Restores both buttons, then shakes the upgrade button after 500 ms; a failure to load
        // the animation is only printed, so the buttons still reappear.
        upgradeButton.setVisibility(View.VISIBLE);
        declineButton.setVisibility(View.VISIBLE);
        try {
            Animation a = AnimationUtils.loadAnimation(upgradeButton.getContext(), R.anim.shake_x);
            upgradeButton.postDelayed(new ViewAnimationRunnable(this, a), 500L);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        // Only purchase-flow failures are logged, always under the fixed product label, with the
        // cancelled flag passed through.
        if (wasFromBillingFlow) {
            Bundle b = new Bundle();
            b.putString("product", "12M_FT");
            b.putBoolean("cancelled", wasCancelled);
            Analytics.logFirebaseEventWithBundle("Sub_PurchaseScreen_SubFail", b);
        }
    }

    @Override
    public void onFailure() {
        // Reported as a non-billing failure, so the buttons reset but no analytics event is sent.
        showFailure(false, false);
    }

    @Override
    public void attach(final SubscriptionFragment fragment, final View rootView, final PurchaseOverlayController animationView) {
        this.fragment = fragment;
        upgradeButton = rootView.findViewById(R.id.trial_upgrade_button);
        declineButton = rootView.findViewById(R.id.trial_decline_button);
        upgradeTopText = rootView.findViewById(R.id.trial_upgrade_button_top_text);
        upgradeBottomText = rootView.findViewById(R.id.trial_upgrade_button_bottom_text);
        this.animationView = animationView;

        ArrayList<String> ids = new ArrayList<>();
        ids.add("v2_free_trial");
        // This screen is passed as the callback, so the result arrives in onSkusLoaded.
        BillingHandler.getInstance().querySubscriptionDetails(this, ids);
    }

    @Override
    public void trackSuccess() {
        Analytics.logFirebaseEventWithParam("Sub_PurchaseScreen_SubSuccess",
                "product", "12M_FT");
    }

    @Override
    public void bindClicks() {
        upgradeButton.setOnClickListener(new FreeTrialClickListener(this));
        declineButton.setOnClickListener(new TrialDeclineListener(this));
    }

    @Override
    public void inflateInto(Activity activity, ViewGroup parent, boolean fromOnboarding) {
    }

    @Override
    public void onSkusLoaded(List<SkuDetails> skuDetailsList) {
        Logger.debug(TAG, "onSubscriptionsReceivedFromBillingManager free trial");

        if (skuDetailsList.size() > 0) {
            this.skuDetails = skuDetailsList.get(0);
            Logger.debug(TAG, "sku for free trial is " + skuDetails.getSku());
        } else {
            Logger.error(TAG, "onSubscriptionsReceivedFromBillingManager sku size is zero. Problem!");
        }

        SkuDetails sku = this.skuDetails;
        Logger.debug(TAG, "refreshButtons sku [" + sku + "]");
        // With no details the trial cannot be offered, so the upgrade button is hidden and
        // completeTrial runs as if the user had declined.
        if (sku == null) {
            Logger.debug(TAG, "refreshButtons but have no sku, can't offer user a free trial today");
            upgradeButton.setVisibility(View.GONE);
            completeTrial();
            return;
        }

        Logger.debug(TAG, "trial price = " + sku.getPrice());
        Logger.debug(TAG, "trial priceMicros = " + sku.getPriceAmountMicros());

        upgradeButton.setVisibility(View.VISIBLE);
        try {
            sku.getPriceCurrencyCode();
            String priceString = sku.getPrice();
            final String fullString = upgradeBottomText.getContext().getString(R.string.free_trial_per_year, priceString);
            upgradeBottomText.setText(fullString);

            final String freePeriod = sku.getFreeTrialPeriod();
            Logger.debug(TAG, "trial free period = " + freePeriod);
            // A period such as "P14D" fails the check below because its third character is '4',
            // and an empty or week-based period fails too, so these all show 3 days; "P7D" yields
            // 7.
            int days = 3; // default

            // Only a single-digit day period such as "P7D" is read
            if (freePeriod.length() > 2) {
                if (freePeriod.charAt(2) == 'D' && Character.isDigit(freePeriod.charAt(1))) {
                    days = Integer.valueOf(freePeriod.substring(1, 2));
                }
            }
            upgradeTopText.setText(upgradeTopText.getContext().getString(R.string.free_trial_try_free, days));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void completeTrial() {
        if (!interactionHandler.canInteract()) return;
        interactionHandler.registerInteraction();

        // Runs only after the guard passes, so the flag, event and purchase refresh happen once
        // per allowed interaction.
        OnboardingManager.getInstance().freeTrialSkipped = true;
        Analytics.logFirebaseEvent("Welcome_Privacy_Free_Ads");

        BillingHandler.getInstance().refreshPurchases();

        // fragment is null until attach runs, in which case nothing is dismissed.
        if (this.fragment != null) {
            if (this.fragment.getDialog() != null) {
                this.fragment.getDialog().dismiss();
            }
        }
    }
}
