/*
 * Rebuilds the fragment's promoted-apps list from remote configuration. A comma-separated key list
 * from the apps_promotion_menu setting is resolved key by key to JSON strings through AppState.
 * These are parsed into DrawerItemLink entries that replace appEntries. Each entry is then
 * inflated into a row of appsList with its text, a Glide-loaded icon and a PromoItemClickListener
 * holding the row index. The list is shown only when at least one entry was built.
 */
package app.ui.screens;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import app.drawer.DrawerItemLink;
import app.support.AppUtils;
import app.support.Logger;
import lib.shared.config.AppState;
import uk.co.teldera.tokyometro.R;

public class PromoMenuRunnable implements Runnable {
    public final MoreAppsFragment parentFragment;

    public PromoMenuRunnable(MoreAppsFragment parent) {
        this.parentFragment = parent;
    }

    @Override
    public void run() {
        Logger.debug("MelvovioAppsFragment", "showPromotionalSideMenu whenReady");
        // Update the promotional side-menu
        ArrayList<JSONObject> promoItems = new ArrayList<>();
        String menuRefs = AppState.getInstance().remoteConfig.getString("apps_promotion_menu");
        // A null or empty setting yields no items, so appEntries is still cleared below and the
        // list ends up hidden.
        if (menuRefs != null && menuRefs.length() > 0) {
            // Keys are split on commas exactly as written, e.g. a,b looks up a and then b; a key
            // with no stored JSON is skipped.
            String[] promoRefs = menuRefs.split(",");
            for (int i=0;i<promoRefs.length;i++) {
                String media = AppState.getInstance().getPromoJson(promoRefs[i]);
                if (media != null && media.length() > 0) {
                    Logger.debug("MelvovioAppsFragment", "Promo item ["+promoRefs[i]+"] = "+media);
                    try {
                        JSONObject promoItem = new JSONObject(media);
                        promoItems.add(promoItem);
                    } catch (JSONException jse) {
                        // JSON that cannot be parsed for one key is logged and skipped, so the
                        // other keys still load.
                        Logger.debug("MelvovioAppsFragment", "Promo Item for key "+promoRefs[i]+"cannot be converted to JSON");
                        jse.printStackTrace();
                    }
                }
            }

        }
        parentFragment.appEntries.clear();
        for (int j=0;j<promoItems.size();j++) {
            JSONObject promoItem = promoItems.get(j);
            DrawerItemLink itemLink = new DrawerItemLink();
            // optString returns an empty string for a missing field, so each entry gets non-null
            // label, package and icon text.
            itemLink.label = promoItem.optString("title");
            itemLink.secondaryText = promoItem.optString("packageName");
            String subTitle = promoItem.optString("subtitle");

            // The subtitle is kept only when a package name is present; otherwise primaryText
            // keeps DrawerItemLink's default.
            if (!AppUtils.isBlank(itemLink.secondaryText)) {
                itemLink.primaryText = subTitle;
            }

            itemLink.iconName = promoItem.optString("iconURL");
            parentFragment.appEntries.add(itemLink);

        }

        // appEntries is updated even when the fragment is detached, but rows are inflated only
        // when it has an activity and a context, which inflation, colours and Glide need.
        if (parentFragment.getActivity() != null) {
            if (parentFragment.getContext() != null) {
                // Old rows are removed first so that repeated runs do not duplicate them.
                parentFragment.appsList.removeAllViews();
                for(int i = 0; i < parentFragment.appEntries.size(); i++) {
                    LinearLayout itemsList = parentFragment.appsList;
                    DrawerItemLink item = parentFragment.appEntries.get(i);
                    View view = LayoutInflater.from(parentFragment.getContext()).inflate(R.layout.melvovio_drawer_item, null, false);
                    TextView title = view.findViewById(R.id.melvovio_title);
                    ImageView icon = view.findViewById(R.id.melvovio_icon);
                    TextView subtitle = view.findViewById(R.id.melvovio_subtitle);
                    if(item != null) {
                        title.setText(item.label);
                        subtitle.setText(item.primaryText);
                        if (parentFragment.getActivity() != null) {
                            title.setTextColor(parentFragment.getActivity().getColor(R.color.text_on_background_colour));
                            subtitle.setTextColor(parentFragment.getActivity().getColor(R.color.text_on_background_colour));
                        }

                        // Load up icon via Glide
                        if ((item.iconName != null) && (item.iconName.length() > 0)) {
                            // The placeholder shows until Glide has loaded the icon URL; entries
                            // without a URL hide the icon view instead.
                            RequestOptions iconOptions = new RequestOptions()
                                    .placeholder(R.drawable.promo_placeholder);

                            FragmentActivity activity = parentFragment.getActivity();

                            RequestManager mgr = Glide.with(activity);
                            mgr.load(item.iconName).apply(iconOptions).into(icon);
                        } else {
                            icon.setVisibility(View.GONE);
                        }

                        // The index i ties the row to its appEntries slot, which
                        // PromoItemClickListener reads on click.
                        view.setOnClickListener(new PromoItemClickListener(parentFragment, i));
                    }
                    itemsList.addView(view);
                }
            }
        }

        if (parentFragment.appEntries.size() > 0) {
            parentFragment.appsList.setVisibility(View.VISIBLE);
        } else {
            parentFragment.appsList.setVisibility(View.GONE);
        }

        Logger.debug("MelvovioAppsFragment", "Promo item count = "+promoItems.size());
    }
}
