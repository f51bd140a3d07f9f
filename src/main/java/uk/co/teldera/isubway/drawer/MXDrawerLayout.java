/*
 * Builds a side navigation drawer whose rows come from an Android menu XML resource, which
 * loadMenu parses into DrawerItemBasic objects and refreshDrawerItems turns into views. Selection
 * lives on each item's selected flag plus the shared hideSelection switch, and the selection
 * setters change those flags and then rebuild every row from scratch. Each rebuild also reads
 * remote config and billing state: it hides the billing row when one of the listed purchases is
 * owned, and hides the travel guides row when config lacks a title or an icon. The promotional
 * section shows only while promoItems has entries, and a user change reported through the
 * AuthListener callback triggers a rebuild.
 */
package uk.co.teldera.isubway.drawer;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import java.util.ArrayList;

import app.drawer.DrawerItem;
import app.drawer.DrawerItemBasic;
import app.drawer.DrawerHost;
import app.drawer.DrawerIconLoader;
import app.drawer.DrawerItemClickListener;
import app.drawer.DrawerItemLink;
import app.billing2.BillingHandler;
import app.favourites.AuthManager;
import app.support.Logger;
import app.support.AppUtils;
import lib.shared.config.AppState;

import org.json.JSONObject;

import uk.co.teldera.tokyometro.R;

public class MXDrawerLayout extends LinearLayout implements AuthManager.AuthListener {
    public static final int DEFAULT_INDEX = 0;

    /**
     * Null until loadMenu runs, and refreshDrawerItems and both selection setters iterate it
     * without a null check, so loadMenu must be called before any of them.
     */
    public ArrayList<DrawerItemBasic> menuItems;
    public LinearLayout drawerMainContainer;
    /**
     * Stored by setOnDrawerItemClickListener; each row's DrawerItemClickListener is handed this
     * layout, not the host itself.
     */
    public DrawerHost itemClickListener;

    /**
     * When true, every row is drawn with unselected colours whatever its selected flag says; a
     * selection setter clears it only when it finds a matching item.
     */
    public boolean hideSelection = false;

    /**
     * Drives updateMelvovioVisibility: any entry shows the promotional container, logo and
     * divider, and an empty list hides all three.
     */
    public final ArrayList<DrawerItemLink> promoItems = new ArrayList<>();

    public LinearLayout melvovioContainer;
    public ImageView melvovioLogo;
    public View melvovioAppsDivider;

    public MXDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // In the layout editor only the bare LinearLayout is drawn, and no children are inflated
        // or looked up.
        if (!isInEditMode()) {
            // Attaching to this layout makes the inflated children its descendants, so the
            // findViewById calls below resolve against them.
            LayoutInflater.from(getContext()).inflate(R.layout.mxdrawer_menu, this, true);


            drawerMainContainer = findViewById(R.id.menu_drawer_main);

            melvovioAppsDivider = findViewById(R.id.drawer_divider_melvovio_apps_seciton);
            melvovioLogo = findViewById(R.id.melvovio_drawer_logo);
            melvovioContainer = findViewById(R.id.menu_drawer_melvovio);
            // Needs the three promotional views assigned just above, because it dereferences each
            // of them.
            updateMelvovioVisibility();

            showDrawerImagePane();



            Logger.debug("MXDrawerLayout", "showPromotionalSideMenu");
            // Empties the promotional list and its views, so the second visibility update hides
            // the whole section.
            promoItems.clear();
            melvovioContainer.removeAllViews();
            updateMelvovioVisibility();
        }
    }

    private void getTravelGuidesTagData() {
        refreshDrawerItems();
    }

    private void getUnlockFeaturesTagData() {
        refreshDrawerItems();
    }

    /**
     * Sets all three views together, so the logo and divider always follow the container.
     */
    public final void updateMelvovioVisibility() {
        if (promoItems.size() > 0) {
            // show
            melvovioContainer.setVisibility(View.VISIBLE);
            melvovioLogo.setVisibility(View.VISIBLE);
            melvovioAppsDivider.setVisibility(View.VISIBLE);
        } else {
            // hide
            melvovioContainer.setVisibility(View.GONE);
            melvovioLogo.setVisibility(View.GONE);
            melvovioAppsDivider.setVisibility(View.GONE);
        }
    }

    public void setOnDrawerItemClickListener(DrawerHost clickListener) {
        itemClickListener = clickListener;
    }

    /**
     * Matches on each item's itemId, the id parsed from the menu XML, not on list position; with
     * ids 10 and 20, passing 20 selects the second item. If no id matches, every item ends up
     * unselected and hideSelection keeps its old value.
     */
    public void setSelectedMenuItem(int index) {
        for (DrawerItem item : menuItems) {
            if (item.itemId == index) {
                hideSelection = false;
                item.selected = true;
            } else {
                item.selected = false;
            }
        }
        refreshDrawerItems();
    }

    /**
     * Position-based counterpart of setSelectedMenuItem: index 0 selects the first parsed item,
     * and an index past the end deselects all of them.
     */
    private void setSelectedItemIndex(int index) {
        for (int i = 0; i < menuItems.size(); i++) {
            DrawerItem item = menuItems.get(i);
            if (i == index) {
                hideSelection = false;
                item.selected = true;
            } else {
                item.selected = false;
            }
        }
        refreshDrawerItems();
    }

    /**
     * Static route to the private position-based selector for callers that only hold a reference
     * to the layout.
     */
    public static void selectItemAt(MXDrawerLayout mxDrawerLayout, int index) {
        mxDrawerLayout.setSelectedItemIndex(index);
    }

    /**
     * Load menu items from an XML file
     *
     * @param resId         The resource ID of the menu XML file
     * @param defaultItemId A default menu item to be loaded
     */
    public void loadMenu(int resId, int defaultItemId) {
        // Replaced on every call, so earlier items and their selection are discarded.
        menuItems = new ArrayList<>();

        //load the items using XmlPullParser
        try {
            XmlResourceParser menuResourceParser = getResources().getXml(resId);
            //Look for the start item node
            menuResourceParser.next();
            int eventType = menuResourceParser.getEventType();

            String label;
            String icon;
            String itemId;
            String enabled;

            while (eventType != XmlResourceParser.END_DOCUMENT) {
                if (eventType == XmlResourceParser.START_TAG) {
                    if (menuResourceParser.getName().equals("item")) {
                        // get the parts from the item
                        label = menuResourceParser.getAttributeValue("http://schemas.android.com/apk/res/android", "title");
                        icon = menuResourceParser.getAttributeValue("http://schemas.android.com/apk/res/android", "icon");
                        itemId = menuResourceParser.getAttributeValue("http://schemas.android.com/apk/res/android", "id");
                        enabled = menuResourceParser.getAttributeValue("http://schemas.android.com/apk/res/android", "enabled");

                        // A missing enabled attribute counts as true.
                        if (enabled == null) {
                            enabled = "true";
                        }

                        //create the object for this menu item
                        DrawerItemBasic drawerItem = new DrawerItemBasic();

                        // Throws when the item has no id or a non-numeric one, and the catch below
                        // then ends the whole parse, keeping only the items added before that
                        // point.
                        drawerItem.itemId = Integer.valueOf(itemId.replace("@", ""));

                        //if label is alias
                        if (label.startsWith("@")) {
                            int idLabel = Integer.valueOf(label.replace("@", ""));
                            label = getResources().getString(idLabel);
                        }

                        drawerItem.label = label;
                        // The icon's resource id is stored in sortOrder, and refreshDrawerItems
                        // passes that field to AppUtils.getTintedDrawable as the row icon.
                        drawerItem.sortOrder = Integer.valueOf(icon.replace("@", ""));
                        Boolean.valueOf(enabled);

                        menuItems.add(drawerItem);
                    }
                }
                // Advancing here is what lets the loop reach END_DOCUMENT.
                eventType = menuResourceParser.next();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Selects the default item and rebuilds; the two tag-data helpers and the final call each
        // rebuild again, so one load renders the rows up to four times.
        if (menuItems != null && menuItems.size() > 0) {
            setSelectedMenuItem(defaultItemId);
        }

        getUnlockFeaturesTagData();
        getTravelGuidesTagData();

        // Create the UI items for the menu
        refreshDrawerItems();
    }

    public void refreshDrawerItems() {

        // The travel guides row needs both a non-empty title and a non-empty icon in config, and
        // if either is missing the row is skipped below.
        boolean hasTravelGuides = (AppState.getInstance().config.getString("travel_guide_title") != null &&
                AppState.getInstance().config.getString("travel_guide_title").length() != 0 &&
                AppState.getInstance().config.getString("travel_guide_icon") != null &&
                AppState.getInstance().config.getString("travel_guide_icon").length() != 0);

        // refresh the images
        showDrawerImagePane();
        // refreshh the drawer items
        if (drawerMainContainer != null) {
            // Rows are rebuilt from scratch on every call, so no view from an earlier pass
            // survives.
            drawerMainContainer.removeAllViews();

            for (int i = 0; i < menuItems.size(); i++) {

                // hide the in app billing menu item if they have a subscription
                if (menuItems.get(i).label.equals(getContext().getString(R.string.menu_in_app_billing)) && BillingHandler.getInstance().connectionState == 3 &&
                        (BillingHandler.getInstance().hasPurchase("discount_lifetime_saver") ||
                                BillingHandler.getInstance().hasPurchase("lifetime_saver") ||
                                BillingHandler.getInstance().hasPurchase("tube_exits") ||
                                BillingHandler.getInstance().hasPurchase("first_last") ||
                                BillingHandler.getInstance().hasPurchase("remove_ads") ||
                                BillingHandler.getInstance().hasPurchase("lifetime_subscription"))) {
                    continue;
                }

                // hide the travel guides menu item if we dont have one on the feed
                if (menuItems.get(i).label.equals(getContext().getString(R.string.menu_travel_guides))) {
                    if (!hasTravelGuides) {
                        continue;
                    }
                }

                LinearLayout container = drawerMainContainer;

                DrawerItemBasic drawerItem = menuItems.get(i);
                View layout = LayoutInflater.from(getContext()).inflate(R.layout.drawer_item, null, false);
                TextView title = layout.findViewById(R.id.title);
                ImageView imageView = layout.findViewById(R.id.icon);
                ImageView right_image = layout.findViewById(R.id.right_image);

                if (drawerItem != null) {
                    // hideSelection overrides the item's own flag, which suppresses selection
                    // colours without clearing the flags.
                    boolean selected = (hideSelection) ? false : drawerItem.selected;

                    // make the In App Billing text change depending on if they have purchased something
                    if (drawerItem.label.equals(getContext().getString(R.string.menu_in_app_billing))) {
                        // Any purchase switches the row to the manage wording, and no purchase
                        // shows the upgrade wording.
                        if (BillingHandler.getInstance().hasPurchases()) {
                            title.setText(getContext().getString(R.string.manage_sub));
                        } else {
                            title.setText(getContext().getString(R.string.upgrade_now));
                        }
                    } else if (drawerItem.label.equals(getContext().getString(R.string.menu_travel_guides))) {
                        // The travel guides row shows the config title, not the menu label.
                        title.setText(AppState.getInstance().config.getString("travel_guide_title"));
                    } else {
                        title.setText(drawerItem.label);
                    }

                    title.setTextColor(getContext().getColor((selected) ? R.color.accent_colour : R.color.black));

                    boolean imagePresent;

                    String icon_url = AppState.getInstance().config.getString("travel_guide_icon");
                    imagePresent = (icon_url != null && icon_url.length() >= 5 && icon_url.startsWith("http")) ? true : false;
                    if (imagePresent && drawerItem.label.equals(getContext().getString(R.string.menu_travel_guides))) {
                        imageView.setVisibility(View.VISIBLE);

                        try {
                            String url = AppState.getInstance().config.getString("travel_guide_icon");

                            RequestBuilder<Drawable> builder = Glide.with(getContext()).load(url);
                            // DrawerIconLoader receives the row's selection state and target view,
                            // so it can act on each row's loaded image separately.
                            builder.listener(new DrawerIconLoader(this, selected, imageView));
                            builder.into(imageView);

                        } catch (Exception e) {
                            Logger.error("MXDrawerLayout", "Exception loading glide image - probably activity destroyed");
                            e.printStackTrace();
                        }

                    } else {

                        // Other rows, and the travel row when its URL is not usable, get the
                        // sortOrder drawable tinted by selection.
                        imageView.setImageDrawable(AppUtils.getTintedDrawable(drawerItem.sortOrder, getIconColorRes(selected)));
                    }


                    boolean accessoryiconPresent;
                    JSONObject json = new JSONObject();
                    String accessory_icon_url = json.optString("accessoryIconURL");
                    accessoryiconPresent = (accessory_icon_url != null && accessory_icon_url.length() >= 5 && accessory_icon_url.startsWith("http")) ? true : false;

                    if (accessoryiconPresent) {
                        right_image.setVisibility(View.VISIBLE);
                        try {
                            Glide.with(getContext()).load(json.optString("accessoryIconURL")).into(right_image);
                        } catch (Exception e) {
                            Logger.error("MXDrawerLayout", "Exception loading glide image - probably activity destroyed");
                            e.printStackTrace();
                        }
                    } else {
                        right_image.setVisibility(View.GONE);
                    }

                    // The listener gets i, the index into menuItems, which differs from the row's
                    // child position once an earlier item is skipped; with the first item hidden,
                    // the first visible row carries index 1.
                    layout.setOnClickListener(new DrawerItemClickListener(this, i));

                }

                container.addView(layout);
            }
        }

    }

    /**
     * AuthManager calls this when the user changes, and it rebuilds every row.
     */
    @Override
    public void onUserChanged() {
        refreshDrawerItems();
    }

    /**
     * Returns the accent colour for a selected row and the unselected drawer colour otherwise;
     * this colour tints the resource icons.
     */
    public final int getIconColorRes(boolean selected) {
        return ((selected) ? R.color.accent_colour : R.color.drawer_icon_unselected);
    }

    /**
     * Runs at construction and on every refresh, so the image pane stays visible and the user
     * account header, button and divider stay hidden.
     */
    public final void showDrawerImagePane() {
        findViewById(R.id.drawer_image_pane).setVisibility(View.VISIBLE);
        findViewById(R.id.user_account_container).setVisibility(View.GONE);
        findViewById(R.id.user_account_button).setVisibility(View.GONE);
        findViewById(R.id.drawer_divider_user).setVisibility(View.GONE);
    }
}
