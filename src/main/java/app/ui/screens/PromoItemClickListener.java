/*
 * Opens the promoted app at a fixed list position. On click it reads that entry from the
 * fragment's appEntries, logs its title and package as an analytics event, and launches the
 * package through AppUtils.launchPackage with the fragment's context.
 */
package app.ui.screens;

import android.view.View;

import java.util.HashMap;

import app.drawer.DrawerItemLink;
import n.a.a.analytics.Analytics;
import app.support.AppUtils;
import app.support.Logger;

public class PromoItemClickListener implements View.OnClickListener {
    public final MoreAppsFragment fragment;
    public final int position;

    public PromoItemClickListener(MoreAppsFragment frag, int pos) {
        this.fragment = frag;
        this.position = pos;
    }

    @Override
    public void onClick(View v) {
        // The position was captured when the row was built; this size check skips the click if
        // appEntries has since been rebuilt with fewer entries.
        if(this.fragment.appEntries.size() > position) {
            DrawerItemLink item = this.fragment.appEntries.get(position);
            if (item != null) {
                HashMap<String, String> params = new HashMap<>();
                params.put("name", item.label);
                params.put("package", item.secondaryText);
                Analytics.logFlurryEventWithParams("Launched Melvovio Apps Link", params);

                Logger.debug("MelvovioAppsFragment", "Promo Launch requested for "+item.label);
                AppUtils.launchPackage(this.fragment.getContext(), item.secondaryText, null, null);
            }
        }
    }
}
