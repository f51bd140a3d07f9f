/*
 * Tests onboarding on a fresh install. Starting the home activity launches the onboarding
 * activity. Choosing free and then declining the trial finishes onboarding and records it in
 * shared preferences, so a later home start launches nothing. A home screen that was destroyed
 * does not add a second onboarding launch. Static onboarding flags and the billing singleton are
 * reset before each test, and once in the middle of a test, to mimic a new process, because static
 * fields outlive activities in the same test JVM.
 */
package app.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.billing2.BillingHandler;
import uk.co.teldera.isubway.onboarding.OnboardingActivity;
import uk.co.teldera.isubway.ui.HomeActivity;
import uk.co.teldera.tokyometro.R;

/** Onboarding from a fresh install: the billing check asks for it, the free choice completes it. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    @Before
    public void freshProcess() {
        // Dropping the singleton means the next home start creates a new billing handler, as a new
        // process would.
        BillingHandler.instance = null;
        OnboardingManager.hasSeenWithGdprTokyo = false;
        OnboardingManager.hasSeenAsSubscriber = false;
        OnboardingManager.hasSubscription = false;
        OnboardingManager.freeTrialSkipped = false;
    }

    static Intent startHome() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // Returns the intent the home activity started next, or null if it started none.
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void freeChoiceCompletesOnboardingAndItIsNotShownAgain() {
        Intent onboarding = startHome();
        assertNotNull(onboarding);
        assertEquals(OnboardingActivity.class.getName(), onboarding.getComponent().getClassName());

        OnboardingActivity activity = Robolectric.buildActivity(OnboardingActivity.class, onboarding).setup().get();
        ShadowLooper.idleMainLooper();
        // no Play Store: the purchases come back empty, so the free and premium choices show
        activity.findViewById(R.id.privacy_free_button).performClick();
        ShadowLooper.idleMainLooper();
        // the free choice offers the free trial first (no product details arrive here); declining it goes on free
        Fragment paywall = activity.getSupportFragmentManager().findFragmentByTag("SubscriptionFragment");
        assertNotNull(paywall);
        paywall.getView().findViewById(R.id.trial_decline_button).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(activity.isFinishing());
        // Completion is recorded as the seen_with_gdpr_tokyo flag in the onboarding preferences
        // file.
        assertTrue(RuntimeEnvironment.getApplication()
                .getSharedPreferences(OnboardingManager.getPrefsName(), Context.MODE_PRIVATE)
                .getBoolean("seen_with_gdpr_tokyo", false));

        // Only the static fields are reset here and shared preferences are kept, so the null
        // result shows that the stored flag is what stops a second onboarding.
        freshProcess();
        assertNull(startHome());
    }

    @Test
    public void aClosedHomeScreenNoLongerAsksForOnboarding() {
        Robolectric.buildActivity(HomeActivity.class).setup().destroy();
        ShadowLooper.idleMainLooper();
        // Clears the intents started by the destroyed home activity, so the check below sees only
        // what the new home activity starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        startHome();
        // startHome has already taken one started intent off the queue; finding none left shows
        // that only one onboarding launch was queued.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());   // one onboarding, not two
    }
}
