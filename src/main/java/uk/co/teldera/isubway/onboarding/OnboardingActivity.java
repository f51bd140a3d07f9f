/*
 * Runs onboarding in a full-screen, portrait window that starts with the privacy fragment. It
 * finishes only when a dialog it listens to is dismissed and the user has either purchased or
 * skipped the free trial. It shares static state with OnboardingManager: onboardingInProgress is
 * set true on every resume and false on completion. While the activity is visible, a timed
 * onboarding event runs, started in onResume and ended in onPause.
 */
package uk.co.teldera.isubway.onboarding;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import n.a.a.analytics.Analytics;
import app.billing2.BillingHandler;
import app.onboarding.InsetsListener;
import app.onboarding.NavigationBarListener;
import app.onboarding.OnboardingManager;
import app.onboarding.OnboardingPrivacyFragment;
import app.subscription.SubscriptionViewModel;
import app.support.Logger;

import uk.co.teldera.tokyometro.R;

/**
 * Activity to manage onboarding from beginning to end and ensures onboarding
 * is reliant on purchase subscription criteria
 */
public class OnboardingActivity extends AppCompatActivity implements DialogInterface.OnDismissListener {

    public static final String TAG = OnboardingActivity.class.getSimpleName();

    public SubscriptionViewModel viewModel;

    @Override
    public void onBackPressed() {
        // super is never called, so Back only pops fragments and never closes the activity. With
        // an empty back stack it only re-applies the window flag and logs the event.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        }

        Analytics.logFlurryEvent("Onboarding Back Pressed");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);

        OnboardingManager.getInstance();

        viewModel = new ViewModelProvider(this).get(SubscriptionViewModel.class);

        // FLAG_LAYOUT_NO_LIMITS lets the layout extend under the system bars; InsetsListener on
        // the container receives the insets.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        Window w = getWindow();
        // The light navigation bar flag exists only from Android 8.0 (O), so older versions skip
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int flags = w.getDecorView().getSystemUiVisibility();
            flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            w.getDecorView().setSystemUiVisibility(flags);
        }

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        viewModel.getSecondaryIndex().observe(this, new NavigationBarListener(this));
        findViewById(R.id.container).setOnApplyWindowInsetsListener(new InsetsListener(this));

        OnboardingPrivacyFragment onboardingPrivacyFragment = new OnboardingPrivacyFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.container, onboardingPrivacyFragment, OnboardingPrivacyFragment.TAG);
        transaction.commit();
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        Logger.debug(TAG, "onDismiss, check purchase state and close if needed");

        // Both completion paths turn on analytics consent and start analytics before
        // verifyPurchasesAndComplete, passing true only when a purchase exists.
        if (BillingHandler.getInstance().hasPurchases()) {
            Logger.debug(TAG, "dismissal, user purchased subscription");
            Analytics.setOptIn(this, true);
            Analytics.init(this);
            OnboardingManager.onboardingInProgress = false;
            OnboardingManager.verifyPurchasesAndComplete(this, true);
            Analytics.logFirebaseEvent("Welcome_Privacy_Accepted");
            finish();
        } else {
            Logger.debug(TAG, "dismissal, but not purchased");

            // Without a purchase, the activity closes only if the user chose to skip the free
            // trial.
            if (OnboardingManager.freeTrialSkipped) {
                Logger.debug(TAG, "dismissal, and user has decided to skip free trial");
                OnboardingManager.onboardingInProgress = false;
                Logger.debug(TAG, "dismissal, xmode permission not required");
                Analytics.setOptIn(this, true);
                Analytics.init(this);
                OnboardingManager.verifyPurchasesAndComplete(this, false);
                Analytics.logFirebaseEvent("Welcome_Privacy_Accepted");
                finish();
            } else {
                // Otherwise the activity stays open and onboardingInProgress stays true.
                Logger.debug(TAG, "dismissal, but not purchased and not selected free with ads");
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Analytics.endTimedEvent("Onboarding");
    }

    @Override
    public void onResume() {
        super.onResume();
        OnboardingManager.onboardingInProgress = true;
        Analytics.logFlurryTimedEvent("Onboarding", true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
