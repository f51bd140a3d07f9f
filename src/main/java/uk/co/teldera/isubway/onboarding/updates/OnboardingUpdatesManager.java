package uk.co.teldera.isubway.onboarding.updates;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import app.onboarding.OnboardingManager;
import app.onboarding.updates.OnboardingFragment;
import app.onboarding.updates.RemoveAdsDecisionFragment;
import app.onboarding.updates.WhatsNewFragment;
import uk.co.teldera.isubway.SubwayApplication;

/** The pages of the "what's new" onboarding shown after an update, and its completion record. */
public class OnboardingUpdatesManager {
    public static OnboardingUpdatesManager instance;

    public final List<OnboardingFragment> pages = new ArrayList<>();

    public static OnboardingUpdatesManager getInstance() {
        if (instance == null) {
            instance = new OnboardingUpdatesManager();
        }
        return instance;
    }

    public OnboardingUpdatesManager() {
        pages.add(new WhatsNewFragment());
        pages.add(new RemoveAdsDecisionFragment());
    }

    // the updates onboarding is recorded as seen in the onboarding prefs
    public void markComplete() {
        SubwayApplication.instance.getSharedPreferences(OnboardingManager.getPrefsName(), Context.MODE_PRIVATE)
                .edit().putBoolean("seen_updates", true).apply();
    }
}
