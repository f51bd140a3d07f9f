package app.drawer;

import android.os.Bundle;
import android.view.View;

import n.a.a.analytics.Analytics;
import uk.co.teldera.isubway.drawer.MXDrawerLayout;
import uk.co.teldera.isubway.ui.HomeActivity;
import uk.co.teldera.tokyometro.R;

/**
 * An OnClickListener for drawer items, which performs some logging and forwards the click
 * to the hosting activity.
 */
public class DrawerItemClickListener implements View.OnClickListener {
    public final MXDrawerLayout drawerLayout;
    public final int position;

    /**
     * Create a DrawerItemClickListener, binding it to an MXDrawerLayout, and the item's position
     * in the menuItems array.
     *
     * @param drawerLayout The Drawer this listener is attached to.
     * @param position The position of the item in the drawer's menuItems array.
     */
    public DrawerItemClickListener(final MXDrawerLayout drawerLayout, final int position) {
        this.drawerLayout = drawerLayout;
        this.position = position;
    }

    /**
     * Called when an item is clicked. Selects that item and forwards it to the hosting activity.
     *
     * @param view The object that was clicked.
     */
    @Override
    public void onClick(View view) {
        // With no host attached a click does nothing, not even selecting the item.
        if(drawerLayout.itemClickListener != null) {
            MXDrawerLayout.selectItemAt(drawerLayout, position);
            DrawerHost host = drawerLayout.itemClickListener;
            // position must be a valid index into menuItems, or get throws.
            DrawerItem item = drawerLayout.menuItems.get(position);
            // The host must be a HomeActivity; any other DrawerHost makes this cast throw
            // ClassCastException.
            HomeActivity activity = (HomeActivity) host;
            int itemId = item.itemId;
            Bundle bundle = null;
            String eventName;
            if (itemId == R.id.drawer_map) {
                eventName = "Drawer Map";
            } else if (itemId == R.id.drawer_line_status) {
                eventName = "Drawer Line";
            } else if (itemId == R.id.drawer_planned_service_changes) {
                eventName = "Drawer Planned Changes";
            } else if (itemId == R.id.drawer_plan_route) {
                eventName = "Drawer Route";
            } else if (itemId == R.id.drawer_twitter) {
                eventName = "Drawer Twitter";
            } else if (itemId == R.id.drawer_balance) {
                eventName = "Drawer Balance";
            } else if (itemId == R.id.drawer_in_app_billing) {
                // Only the store item passes a Bundle, empty, to navigateTo; every other item
                // passes null.
                bundle = new Bundle();
                eventName = "Drawer Store";
            } else {
                // An id matching none of these leaves eventName null, which is still passed to
                // Analytics.logEvent.
                eventName = itemId == R.id.drawer_travel_guides ? "Drawer Travel Guides"
                        : itemId == R.id.drawer_melvovio_apps ? "Drawer Trackline Apps"
                        : itemId == R.id.drawer_about ? "Drawer About"
                        : itemId == R.id.drawer_favourites ? "Drawer Favourites" : null;
            }
            // Order is prepare, navigate, log the event, then close the drawer.
            activity.prepareNavigation();
            // currentDrawerItemId is assigned before navigateTo runs, since the assignment is the
            // argument.
            activity.navigateTo(activity.currentDrawerItemId = item.itemId, bundle);
            Analytics.logEvent(eventName);
            activity.closeDrawer();
        }
    }
}
