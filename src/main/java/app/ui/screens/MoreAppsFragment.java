/*
 * Shows the promotional apps screen. onCreateView inflates the layout, pads it below the home
 * activity's header, sets the title and wires a button that opens an app store page. After a short
 * delay it asks the shared AppState for the promotional apps, passing a PromoMenuRunnable built
 * with this fragment, and only then reveals the button. onResume logs the screen view to
 * analytics.
 */
package app.ui.screens;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;

import n.a.a.analytics.Analytics;
import app.drawer.DrawerItemLink;
import lib.shared.config.AppState;
import app.support.AppUtils;
import app.support.Logger;
import uk.co.teldera.tokyometro.R;

/**
 * Displays a list of promotional apps
 */
public class MoreAppsFragment extends BaseFragment {
    public LinearLayout appsList;
    public Button moreButton;
    public final ArrayList<DrawerItemLink> appEntries = new ArrayList<>();

    /**
     * onCreateView is an overridden method to set and return the view where the fragment will be
     * loaded and displayed
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_melvovio_apps, container, false);

        // ensure the content is set under the header in the layout
        view.setPadding(view.getPaddingStart(), getHomeActivity().headerView.getHeight(),
                view.getPaddingEnd(), view.getPaddingBottom());

        // set the screen title
        if (getActivity() != null) {
            getActivity().setTitle(getString(R.string.melvovio_apps_title));
        }

        appsList = (LinearLayout) view.findViewById(R.id.melvovio_apps_linear_list);

        moreButton = (Button) view.findViewById(R.id.melvovio_apps_more_button);
        // The button stays hidden until the delayed request below has been issued.
        moreButton.setVisibility(View.GONE);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click can arrive after the fragment has left its activity. Without an activity
                // there is no context to open the link from, so the tap is ignored.
                if (getActivity() != null) {
                    AppUtils.openUrl(getActivity(),
                            "https://play.google.com/store/apps/dev?id=1234567890123456789");
                }
            }
        });

        // set up the promotional apps list
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                MoreAppsFragment fragment = MoreAppsFragment.this;
                Logger.debug("MelvovioAppsFragment", "showPromotionalSideMenu");
                // This runs 50 ms after onCreateView, through a Handler made on the calling
                // thread, so the request starts after the view has already been returned.
                AppState.getInstance().requestPromotionalApps(new PromoMenuRunnable(fragment));
                moreButton.setVisibility(View.VISIBLE);
            }
        }, 50);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.logScreenView(this, "Menu - Transitco Apps");
    }
}
