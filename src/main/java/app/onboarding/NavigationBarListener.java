/*
 * Observer that takes each new Integer value as the height, in pixels, of the onboarding
 * activity's navigation_background view. On other manufacturers the view is hidden and the value
 * goes unused. Exceptions inside the try, such as a missing view or layout params that are not
 * RelativeLayout params, are printed and swallowed.
 */
package app.onboarding;

import android.os.Build;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.lifecycle.Observer;

import uk.co.teldera.isubway.onboarding.OnboardingActivity;
import uk.co.teldera.tokyometro.R;

public final class NavigationBarListener implements Observer {
    public final OnboardingActivity activity;

    @Override
    public final void onChanged(Object t) {
        // A null value throws NullPointerException here, outside the try, so the catch below does
        // not cover it.
        int intValue = (Integer) t;
        try {
            // the navigation bar background is only shown on Xiaomi devices
            if (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
                activity.findViewById(R.id.navigation_background).setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) activity.findViewById(R.id.navigation_background)
                        .getLayoutParams();
                layoutParams.height = intValue;
                activity.findViewById(R.id.navigation_background).setLayoutParams(layoutParams);
            } else {
                activity.findViewById(R.id.navigation_background).setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public NavigationBarListener(OnboardingActivity onboardingActivity) {
        this.activity = onboardingActivity;
    }
}
