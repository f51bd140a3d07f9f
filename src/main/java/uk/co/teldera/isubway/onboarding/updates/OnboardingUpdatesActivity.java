/*
 * Shows the update onboarding fragments in a ViewPager whose adapter reads them from the shared
 * OnboardingUpdatesManager list. It also sets stable fullscreen layout flags on the window and
 * gives the decor view a visibility listener that holds this activity.
 */
package uk.co.teldera.isubway.onboarding.updates;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.onboarding.updates.SystemUiVisibilityListener;
import uk.co.teldera.tokyometro.R;

/** Hosts the pages of OnboardingUpdatesManager in a pager. */
public class OnboardingUpdatesActivity extends Activity {
    // last clicked page control
    public static int clickState = 0;

    public ViewPager pager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding_updates);
        pager = findViewById(R.id.onboarding_pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return OnboardingUpdatesManager.getInstance().pages.size();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                Fragment page = OnboardingUpdatesManager.getInstance().pages.get(position);
                if (!page.isAdded()) {
                    // Each page is added once, straight into the pager's container, and committed
                    // now so its view exists before the pager matches it in isViewFromObject.
                    getFragmentManager().beginTransaction().add(container.getId(), page).commitNowAllowingStateLoss();
                }
                return page;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // A page matches the child view that its fragment created.
                return ((Fragment) object).getView() == view;
            }

            // Left empty, so fragments stay added once created, and returning to a page reuses
            // them.
            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
            }
        });
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new SystemUiVisibilityListener(this));
        updateSystemUi();
    }

    public void updateSystemUi() {
        // Lays content out as if the status bar were hidden, and keeps that layout stable when the
        // bars show or hide.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }
}
