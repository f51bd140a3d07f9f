/*
 * Handles map tab changes for a map fragment: selecting a tab clears overlays, restyles it, ends
 * the running map timing event and switches to the map at the tab's position, while unselecting
 * only restyles the tab.
 */
package app.map.overlay;

import com.google.android.material.tabs.TabLayout;

import n.a.a.analytics.Analytics;
import app.ui.screens.StationInfoFragment;

public class MapTabSelectedListener implements TabLayout.OnTabSelectedListener {

    public final MXMapFragment fragment;

    public MapTabSelectedListener(final MXMapFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onTabReselected(final TabLayout.Tab tab) {
    }

    @Override
    public void onTabSelected(final TabLayout.Tab tab) {
        fragment.clearOverlays();
        fragment.styleTab(tab, true);
        // Map index 0 ends the standard map event and any other index ends the secondary one;
        // activeMap is read here, before switchMap is called at the end.
        if(fragment.activeMap == 0) {
            Analytics.endTimedEvent("Map Standard");
        } else {
            Analytics.endTimedEvent("Map Secondary");
        }

        if(fragment.getHomeActivity() != null && fragment.getHomeActivity().getCurrentFragment() instanceof StationInfoFragment) {
            fragment.restoreMapState();
        }
        fragment.switchMap(tab.getPosition());
    }

    @Override
    public void onTabUnselected(final TabLayout.Tab tab) {
        fragment.styleTab(tab, false);
    }
}
