/*
 * Saves the multimodal labs switch state under MultiModalEnabled in the private
 * MultiModalPreferences store. It then asks the route planner screen for results again, through
 * the listener held by the header's outer adapter.
 */
package app.route.results;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CompoundButton;

import app.ui.screens.RoutePlannerSelectFragment;

public final class MultiModalSwitchListener implements CompoundButton.OnCheckedChangeListener {

    public final SectionedRouteAdapter.SectionHeaderViewHolder headerHolder;

    public MultiModalSwitchListener(SectionedRouteAdapter.SectionHeaderViewHolder sectionHeaderViewHolder) {
        this.headerHolder = sectionHeaderViewHolder;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        SharedPreferences.Editor edit = this.headerHolder.getAdapter().context.getSharedPreferences("MultiModalPreferences", Context.MODE_PRIVATE).edit();
        edit.putBoolean("MultiModalEnabled", isChecked);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a reload started next already sees the new value.
        edit.apply();
        SectionedRouteAdapter.RouteAdapterListener listener = this.headerHolder.getAdapter().listener;

        // The listener is cast to RoutePlannerSelectFragment, so any non-null listener given to
        // the adapter must be that fragment.
        if (listener != null) {
            ((RoutePlannerSelectFragment) listener).requestMultiModal();
        }
    }
}
