/*
 * Feeds a RecyclerView with one flat list of route rows and alternative-option cards drawn from
 * four source lists. Each setter replaces one source list, subject to its enabling flag, and calls
 * rebuildItems, which joins them in a fixed order, reports section sizes to the count listener and
 * refreshes the whole view. getItemViewType maps RouteRowHolder entries to 101 and everything else
 * to 102, and onCreateViewHolder inflates the matching holder. onBindViewHolder fills each card,
 * picks fastest and cheapest highlights by comparing JSON objects, starts entry animations, and on
 * click logs the choice and stores it in RouteState before switching screen. The highlight
 * counters are reset only when position 0 is bound, so the highlights depend on the top being
 * bound before the rows below it.
 */
package app.route.results;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.daasuu.ei.Ease;
import com.daasuu.ei.EasingInterpolator;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import n.a.a.analytics.Analytics;
import app.data.loader.RouteState;
import app.support.AppUtils;
import app.ui.screens.RoutePlannerSelectFragment;

import org.json.JSONObject;

import route.mode.support.RouteUtils;
import uk.co.teldera.isubway.model.UberManager;
import uk.co.teldera.tokyometro.R;

/*
    Shows a list of route summaries.
*/
public class RouteSummaryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // interfaces
    public interface ItemClickListener {
    }

    // view
    public static class RouteViewHolder extends RecyclerView.ViewHolder {
        public final RelativeLayout border;
        public final RelativeLayout root;
        public final TextView title;
        public final TextView duration;
        public final TextView unavailableText;
        public final TextView costText;
        public final TextView fastestText;
        public final TextView cheapestText;
        public final LinearLayout lineIcons;
        /**
         * Set after the bottom-slide animation has run in this holder; because it belongs to the
         * holder and not the item, a recycled holder does not animate again for a different online
         * row.
         */
        public Boolean animated = false;
        public final ImageView offlineCloud;

        /**
         * Caches the children of route_summary_item; the cast of v requires that layout's
         * top-level view to be a RelativeLayout.
         */
        public RouteViewHolder(View v) {
            super(v);
            CardView cv = v.findViewById(R.id.route_summary_card_view);
            border = v.findViewById(R.id.route_summary_coloured_border);
            title = v.findViewById(R.id.route_title);
            duration = v.findViewById(R.id.route_duration);
            unavailableText = v.findViewById(R.id.route_unavailable_text);
            lineIcons = v.findViewById(R.id.line_icons);
            costText = v.findViewById(R.id.route_cost);
            fastestText = v.findViewById(R.id.route_fastest);
            cheapestText = v.findViewById(R.id.route_cheapest);
            offlineCloud = v.findViewById(R.id.route_summary_offline_cloud);
            root = (RelativeLayout) v;
        }
    }

    public static class AlternativeViewHolder extends RecyclerView.ViewHolder {
        public final RelativeLayout border;
        public final RelativeLayout root;
        public final TextView descText;
        public final TextView modeText;
        public final TextView durationText;
        public final TextView costText;
        public final TextView cheapestText;
        public final TextView primaryBadge;
        public final TextView secondaryBadge;
        public final ImageView image;

        /**
         * Caches the children of route_alternative_item; as with route rows, the root view must be
         * a RelativeLayout.
         */
        public AlternativeViewHolder(View v) {
            super(v);
            CardView cv = v.findViewById(R.id.route_summary_card_view);
            border = v.findViewById(R.id.route_summary_coloured_border);
            modeText = v.findViewById(R.id.alternate_mode);
            descText = v.findViewById(R.id.alternate_desc);
            image = v.findViewById(R.id.alternate_image);
            durationText = v.findViewById(R.id.alternate_duration);
            costText = v.findViewById(R.id.alternate_cost);
            cheapestText = v.findViewById(R.id.alternate_cheapest);
            primaryBadge = v.findViewById(R.id.alternate_primary_app_badge);
            secondaryBadge = v.findViewById(R.id.alternate_secondary_app_badge);
            root = (RelativeLayout) v;
        }
    }

    /**
     * Counts red and purple highlights given since position 0 was last bound; the red-only
     * cheapest highlight needs it to be 0, so only the first matching row in a pass gets that.
     */
    public int selectedCount = 0;
    /**
     * Becomes true when a row is marked both fastest and cheapest; while it is true and
     * selectedCount is non-zero, no further row gets the purple highlight.
     */
    public boolean purpleSelected = false;
    public boolean animationDone = false;
    /**
     * Counts offline rows that ran the slide-up animation; reaching liveRoutes.size() sets
     * animationDone, which nothing here resets.
     */
    public int animatedCount = 0;

    /**
     * The display list rebuilt by rebuildItems; it holds RouteRowHolder and RouteSummary objects,
     * and the class of each entry decides the view type at its position.
     */
    public final List<Object> items = new ArrayList<>();
    public final List<RouteRowHolder> liveRoutes = new ArrayList<>();
    public final List<RouteRowHolder> routes = new ArrayList<>();
    public final List<RouteRowHolder> multiModalRoutes = new ArrayList<>();
    public final List<RouteSummary> alternatives = new ArrayList<>();

    public final Context context;
    public final ItemClickListener clickListener;

    public int firstOffset;
    public int lastOffset;

    // Whether the routes passed to setRoutes are shown.
    public boolean liveEnabled = false;

    // Whether multi modal is enabled. This is set based on settings found in shared preferences
    public boolean multiModalEnabled;

    // Whether multi modal routes are accepted
    public boolean multiModalRequested = false;

    // Whether any alternative options should be shown at all
    public boolean alternativesEnabled = false;

    /**
     * When non-null, rebuildItems casts this to SectionedRouteAdapter, so any other CountListener
     * implementation would throw ClassCastException there.
     */
    public CountListener countListener;

    /**
     * Click handlers cast clickListener to RoutePlannerSelectFragment, so it must be that fragment
     * or null.
     */
    public RouteSummaryAdapter(Context context, ItemClickListener clickListener) {
        this.context = context;
        this.clickListener = clickListener;
    }

    /**
     * Appends one icon for a leg to lineIcons, styled by RouteUtils.ordinalOf(leg.type): 0 a line
     * bitmap, 1 walking, 2 a number in a tinted circle, 3 bike, 4 a number in a tinted square, 5 a
     * number in a tinted circle, 7 car. Other ordinals, a null leg or a type of 0 still add an
     * empty TextView with the same margin, so each call adds exactly one child.
     */
    public static void addLegView(RouteSummaryAdapter adapter, RouteLeg leg, RouteViewHolder viewHolder) {
        TextView legIcon = new TextView(adapter.context);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // getDimension returns pixels as a float, truncated here; the right margin spaces
        // consecutive icons apart.
        iconParams.setMargins(0, 0, (int) adapter.context.getResources().getDimension(R.dimen.journey_leg_margin), 0);

        if (leg != null && leg.type != 0) {
            int modeId = RouteUtils.ordinalOf(leg.type);

            switch (modeId) {
                case 0: {
                    iconParams.gravity = Gravity.CENTER_VERTICAL;
                    Bitmap bm = AppUtils.getLineBitmap(leg.line);
                    legIcon.setBackground(new BitmapDrawable(adapter.context.getResources(), bm));
                    break;
                }
                case 1:
                    legIcon.setBackground(AppUtils.getTintedDrawableFromColorRes(R.drawable.walking_logo, R.color.black));
                    break;
                case 2: {
                    iconParams.gravity = Gravity.CENTER_VERTICAL;
                    // The spaces either side of the number widen the tinted background around the
                    // text.
                    String busNumberString = " " + leg.busNumber + " ";
                    legIcon.setText(busNumberString);
                    legIcon.setTypeface(null, Typeface.BOLD);
                    legIcon.setGravity(Gravity.CENTER);
                    // lineContentColor and lineBackgroundColor must be colour strings
                    // Color.parseColor accepts, otherwise binding throws.
                    legIcon.setTextColor(Color.parseColor(leg.lineContentColor));
                    legIcon.setBackground(AppUtils.getTintedDrawable(R.drawable.route_line_circle, Color.parseColor(leg.lineBackgroundColor)));
                    break;
                }
                case 3:
                    legIcon.setBackground(AppUtils.getTintedDrawableFromColorRes(R.drawable.ic_directions_bike_black_24dp, R.color.black));
                    break;
                case 4: {
                    iconParams.gravity = Gravity.CENTER_VERTICAL;
                    String tramNumberString = " " + leg.busNumber + " ";
                    legIcon.setText(tramNumberString);
                    legIcon.setTypeface(null, Typeface.BOLD);
                    legIcon.setGravity(Gravity.CENTER);
                    legIcon.setTextColor(Color.parseColor(leg.lineContentColor));
                    legIcon.setBackground(AppUtils.getTintedDrawable(R.drawable.route_bus_square, Color.parseColor(leg.lineBackgroundColor)));
                    break;
                }
                case 5: {
                    iconParams.gravity = Gravity.CENTER_VERTICAL;
                    String overGroundNumberString = " " + leg.busNumber + " ";
                    legIcon.setText(overGroundNumberString);
                    legIcon.setTypeface(null, Typeface.BOLD);
                    legIcon.setGravity(Gravity.CENTER);
                    legIcon.setTextColor(Color.parseColor(leg.lineContentColor));
                    legIcon.setBackground(AppUtils.getTintedDrawable(R.drawable.route_line_circle, Color.parseColor(leg.lineBackgroundColor)));
                    break;
                }
                case 7:
                    legIcon.setBackground(AppUtils.getTintedDrawable(R.drawable.ic_directions_car_black_24dp, R.color.black));
                    break;
            }
        } else if (leg != null) {
            leg.platform.toLowerCase(Locale.UK).contains("sif");
        }

        legIcon.setLayoutParams(iconParams);
        viewHolder.lineIcons.addView(legIcon);
    }

    /**
     * Adds a right-pointing arrow with the same right margin as leg icons; since icons, arrows and
     * ellipses share lineIcons, their visual order is the order these helpers are called.
     */
    public static void addArrowView(RouteSummaryAdapter adapter, RouteViewHolder viewHolder) {
        TextView legArrow = new TextView(adapter.context);
        LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        arrowParams.setMargins(0, 0, (int) adapter.context.getResources().getDimension(R.dimen.journey_leg_margin), 0);
        arrowParams.gravity = Gravity.CENTER_VERTICAL;
        legArrow.setBackground(adapter.context.getResources().getDrawable(R.drawable.arrow_right));
        legArrow.setLayoutParams(arrowParams);
        viewHolder.lineIcons.addView(legArrow);
    }

    /**
     * Adds an ellipsis marker to lineIcons with no margins on any side, centred vertically like
     * the arrow.
     */
    public static void addEllipsisView(RouteSummaryAdapter adapter, RouteViewHolder viewHolder) {
        TextView legEllipsis = new TextView(adapter.context);
        LinearLayout.LayoutParams ellipsisParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        ellipsisParams.setMargins(0, 0, 0, 0);
        ellipsisParams.gravity = Gravity.CENTER_VERTICAL;
        legEllipsis.setBackground(adapter.context.getResources().getDrawable(R.drawable.ellipsis));
        legEllipsis.setLayoutParams(ellipsisParams);
        viewHolder.lineIcons.addView(legEllipsis);
    }

    public interface CountListener {
    }

    /**
     * The list is cleared even when alternativesEnabled is false, but then rebuildItems is not
     * called, so items keeps showing the previous alternatives until another setter rebuilds.
     */
    public void setAlternatives(ArrayList<RouteSummary> alternatives) {
        this.alternatives.clear();
        if (alternativesEnabled) {
            this.alternatives.addAll(alternatives);
            rebuildItems();
        }
    }

    /**
     * The MultiModalEnabled preference is read again on every call; when it is false the list
     * stays empty, and when multiModalRequested is false the list is cleared without a rebuild.
     */
    public void setMultiModalRoutes(ArrayList<RouteRowHolder> multiModalRoutes) {
        this.multiModalRoutes.clear();
        if (multiModalRequested) {
            SharedPreferences multiModalPrefs = context.getSharedPreferences("MultiModalPreferences", Context.MODE_PRIVATE);
            multiModalEnabled = multiModalPrefs.getBoolean("MultiModalEnabled", false);
            if (multiModalEnabled) {
                this.multiModalRoutes.addAll(multiModalRoutes);
            } else {
                List<RouteRowHolder> blankMMRoutes = new ArrayList<>();
                this.multiModalRoutes.addAll(blankMMRoutes);
            }
            rebuildItems();
        }
    }

    /**
     * Unlike the other setters this one has no enabling flag and always rebuilds.
     */
    public void setLiveRoutes(ArrayList<RouteRowHolder> routes) {
        liveRoutes.clear();
        liveRoutes.addAll(routes);
        rebuildItems();
    }

    public void setRoutes(ArrayList<RouteRowHolder> routes) {
        this.routes.clear();
        if (liveEnabled) {
            // An empty result becomes one placeholder with loaded set, which onBindViewHolder
            // draws as the unavailable message; note the placeholder is added to the caller's list
            // as well.
            if (routes.size() == 0) {
                RouteRowHolder rrh = new RouteRowHolder();
                rrh.loaded = true;
                routes.add(rrh);
            }
            this.routes.addAll(routes);
            rebuildItems();
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Out-of-range positions fall through to type 102.
        Object curObject = position < items.size() ? items.get(position) : null;
        if (curObject instanceof RouteRowHolder) return 101;

        return 102;
    }

    public void rebuildItems() {

        items.clear();

        // Walks backwards so removals do not shift rows still to be checked; routes whose
        // thirdJson mode_key is WALK (any case) are dropped here, and the alternative card with
        // legCount 3 looks such a route up in the fragment's onlineResults instead.
        for (int r = routes.size() - 1; r >= 0; r--) {
            if (routes.get(r).thirdJson != null &&
                    routes.get(r).thirdJson.optString("mode_key").equalsIgnoreCase("WALK")){
                routes.remove(routes.get(r));
            }

        }


        // Live rows come first; positional logic in binding and clicks (position <=
        // liveRoutes.size(), position + 1 - liveRoutes.size()) relies on this order.
        items.addAll(liveRoutes);
        items.addAll(routes);
        items.addAll(alternatives);
        items.addAll(multiModalRoutes);

        if(countListener != null) {
            // With no multi-modal routes and the preference off, 1 is reported as the multi-modal
            // count in place of 0; otherwise the real size is passed.
            if (multiModalRoutes.size() == 0 && !multiModalEnabled) {
                ((SectionedRouteAdapter) countListener).setSections(liveRoutes.size(), liveEnabled, routes.size(), multiModalRequested, 1, alternativesEnabled, alternatives.size());
            } else {
                ((SectionedRouteAdapter) countListener).setSections(liveRoutes.size(), liveEnabled, routes.size(), multiModalRequested, multiModalRoutes.size(), alternativesEnabled, alternatives.size());
            }
        }

        // A full refresh rebinds every visible row, rerunning the highlight logic from position 0.
        notifyDataSetChanged();
    }

    /**
     * Slides the view from 500 px below to rest with a back-out ease that overshoots slightly,
     * after a 100 ms delay over 600 ms; callers run it alongside an XML animation on the same
     * view.
     */
    public final void animateIn(View item) {
        ObjectAnimator slidingIn = ObjectAnimator.ofFloat(item, "translationY", 500, 0);
        slidingIn.setInterpolator(new EasingInterpolator(Ease.BACK_OUT));
        slidingIn.setStartDelay(50 + 50);
        slidingIn.setDuration(600);
        slidingIn.start();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (items.size() <= position) return;

        // Resetting here assumes position 0 is bound before rows below it, as after
        // notifyDataSetChanged; scrolling back to the top also resets the counters.
        if (position == 0) {
            selectedCount = 0;
            purpleSelected = false;
        }

        Object curItem = items.size() > position ? items.get(position) : null;

        if (holder instanceof RouteViewHolder) {
            RouteViewHolder vh = (RouteViewHolder) holder;
            // The cast holds because a RouteViewHolder is only created for view type 101, which is
            // given to RouteRowHolder entries.
            final RouteRowHolder rrh = (RouteRowHolder) curItem;

            if (rrh != null) {
                vh.fastestText.setVisibility(View.GONE);
                vh.cheapestText.setVisibility(View.GONE);

                if (rrh.hasMore && (RoutePlannerSelectFragment.singleModeEnabled)) {
                    vh.offlineCloud.setVisibility(View.VISIBLE);
                    vh.title.setVisibility(View.GONE);
                } else {
                    vh.offlineCloud.setVisibility(View.GONE);
                    vh.title.setVisibility(View.VISIBLE);
                    vh.title.setText(rrh.summaryText);
                }

                // selectedIndex is shown as a price in hundredths: 250 gives £2.50, and with the
                // "#.00" pattern 50 gives £.50; values below 1 hide the cost.
                if (rrh.selectedIndex < 1) {
                    vh.costText.setVisibility(View.GONE);
                } else {
                    vh.costText.setVisibility(View.VISIBLE);
                    DecimalFormat df = new DecimalFormat("#.00");
                    vh.costText.setText("\u00A3" + df.format(rrh.selectedIndex / 100D));
                }

                // A fresh zero-width stroke clears any border left on a recycled holder; the
                // highlight branches below restroke this same drawable.
                GradientDrawable gd = new GradientDrawable();
                gd.setStroke(0, context.getColor(R.color.transparent));
                vh.border.setBackground(gd);

                vh.duration.setVisibility(View.VISIBLE);

                final SpannableString ss = new SpannableString(Integer.toString(rrh.visibleCount) + "\n" + vh.duration.getResources().getString(R.string.mins));
                // The span ends at the total length minus the mins label length: for "12\nmins"
                // that is 7 - 4 = 3, so "12\n" is enlarged and bolded.
                ss.setSpan(new RelativeSizeSpan(2f), 0, ss.length() - context.getString(R.string.mins).length(), 0);
                ss.setSpan(new StyleSpan(Typeface.BOLD), 0, ss.length() - context.getString(R.string.mins).length(), 0);

                vh.duration.setText(ss);

                // JSONObject does not override equals, so this is a same-object test marking the
                // fastest journey; thirdJson must be non-null whenever firstJson is.
                if (rrh.firstJson != null && rrh.thirdJson.equals(rrh.firstJson)) {
                    vh.fastestText.setVisibility(View.VISIBLE);
                    gd.setStroke((int) context.getResources().getDimension(R.dimen.journey_outline_width), context.getColor(R.color.route_summary_blue));
                    vh.border.setBackground(gd);
                }

                // Cheapest is the same object as secondJson or an exact_cost string equal to
                // selectedIndex as text, e.g. "250" against 250; the selectedCount test limits the
                // red highlight to the first match in a pass.
                if (rrh.secondJson != null && selectedCount == 0) {
                    if (rrh.thirdJson.equals(rrh.secondJson) || rrh.secondJson.optString("exact_cost").equalsIgnoreCase(String.valueOf(rrh.selectedIndex))) {
                        vh.cheapestText.setVisibility(View.VISIBLE);
                        gd.setStroke((int) context.getResources().getDimension(R.dimen.journey_outline_width), context.getColor(R.color.route_summary_red));
                        vh.border.setBackground(gd);
                        selectedCount++;
                    }
                }

                // A row that is both fastest and cheapest first gets red (selectedCount 0 to 1),
                // then passes here because purpleSelected is still false, and ends purple with
                // selectedCount at 2.
                if (rrh.firstJson != null && rrh.secondJson != null) {
                    if (selectedCount == 0 || !purpleSelected) {
                        if (rrh.thirdJson.equals(rrh.firstJson)) {
                            if (rrh.thirdJson.equals(rrh.secondJson) || rrh.secondJson.optString("exact_cost").equalsIgnoreCase(String.valueOf(rrh.selectedIndex))) {
                                vh.fastestText.setVisibility(View.VISIBLE);
                                vh.cheapestText.setVisibility(View.VISIBLE);
                                gd.setStroke((int) context.getResources().getDimension(R.dimen.journey_outline_width), context.getColor(R.color.route_summary_purple));
                                vh.border.setBackground(gd);
                                selectedCount++;
                                purpleSelected = true;
                            }
                        }
                    }
                }

                // transparent_view is shown only when a badge or the cost is visible.
                if (vh.fastestText.getVisibility() == View.GONE && vh.cheapestText.getVisibility() == View.GONE && vh.costText.getVisibility() == View.GONE) {
                    vh.root.findViewById(R.id.transparent_view).setVisibility(View.GONE);
                } else vh.root.findViewById(R.id.transparent_view).setVisibility(View.VISIBLE);

                // Old icons from a recycled holder are removed here; new ones are added later by
                // RouteLayoutListener when lineIcons lays out, not during this bind.
                vh.lineIcons.removeAllViews();

                if (rrh.legs != null && rrh.legs.size() > 0) {
                    vh.lineIcons.addOnLayoutChangeListener(new RouteLayoutListener(this, vh, rrh));
                }

                // Offline rows within the first liveRoutes.size() + 1 positions slide up until
                // animatedCount reaches liveRoutes.size(); with 3 live rows, the third animation
                // sets animationDone and later binds skip this.
                if (rrh.hasMore && position <= liveRoutes.size()) {
                    if (!animationDone) {
                        animatedCount++;
                        Animation animation = AnimationUtils.loadAnimation(context, R.anim.slide_up);
                        holder.itemView.startAnimation(animation);
                        animateIn(holder.itemView);

                        if (animatedCount == liveRoutes.size()) {
                            animationDone = true;
                        }
                    }
                }
                if(!rrh.hasMore && !vh.animated) {
                    Animation animation = AnimationUtils.loadAnimation(context, R.anim.item_animation_from_bottom);
                    holder.itemView.startAnimation(animation);
                    animateIn(holder.itemView);
                    vh.animated = true;
                }

                // loaded marks the placeholder from setRoutes; INVISIBLE keeps the duration's
                // space so the card keeps its size.
                if (rrh.loaded) {
                    vh.title.setVisibility(View.GONE);
                    vh.unavailableText.setVisibility(View.VISIBLE);
                    vh.duration.setVisibility(View.INVISIBLE);
                } else {
                    vh.unavailableText.setVisibility(View.GONE);
                }
            }

            // position is captured at bind time, so the name logged on click reflects where the
            // row was when last bound.
            vh.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (rrh.loaded) return;

                    String routeName;

                    // Offline rows count from 1 by position; online rows count after the live
                    // ones, e.g. with 2 live rows position 3 gives online_2.
                    if (rrh.hasMore)
                        routeName = "offline_" + (position + 1);
                    else
                        routeName = "online_" + ((position + 1) - liveRoutes.size());

                    if (context != null) {
                        // The screen counter is incremented and stored before logging so each
                        // selection logs the next number.
                        int screen = AppUtils.getScreenCount(context);
                        screen++;
                        AppUtils.setScreenCount(context, screen);
                        Analytics.logJourneyResultSelect(AppUtils.getSessionId(context), screen, routeName);
                    }

                    if (clickListener != null) {
                        // RouteState's static fields carry the chosen row and the fragment's
                        // result sets to the next screen, so they are set before showFragment.
                        RoutePlannerSelectFragment routePlannerSelectFragment = (RoutePlannerSelectFragment) clickListener;
                        RouteState.line = rrh;
                        RouteState.stations = routePlannerSelectFragment.alternativeResults;
                        RouteState.lines = routePlannerSelectFragment.onlineResults;
                        RouteState.matchedLines = routePlannerSelectFragment.multiResults;
                        RouteState.stationJson = routePlannerSelectFragment.fastestJourney;
                        RouteState.mapsJson = routePlannerSelectFragment.cheapestJourney;
                        routePlannerSelectFragment.getHomeActivity().showFragment("RoutePlannerResultBaseFragment", null, null);

                        // Because live rows come first, position 0 is the first live row.
                        if (position == 0)
                            Analytics.logFlurryEvent("RouteSummaryFirstLiveSelected");
                    }
                }
            });
        } else if (holder instanceof AlternativeViewHolder) {
            AlternativeViewHolder avh = (AlternativeViewHolder) holder;
            // sortOrder is used as an image resource id, the digits of code as minutes and
            // legCount to pick the click action.
            final RouteSummary ra = (RouteSummary) curItem;

            if (ra != null) {
                avh.image.setImageResource(ra.sortOrder);
                avh.modeText.setText(ra.title);

                // All optional views start hidden because holders are recycled; the branches below
                // show only what applies.
                avh.costText.setVisibility(View.GONE);
                avh.cheapestText.setVisibility(View.GONE);
                avh.primaryBadge.setVisibility(View.GONE);
                avh.secondaryBadge.setVisibility(View.GONE);
                avh.durationText.setVisibility(View.GONE);

                if (ra.label != null && !ra.label.equalsIgnoreCase("")) {
                    avh.costText.setText(ra.label);
                    avh.costText.setVisibility(View.VISIBLE);
                }

                GradientDrawable gd = new GradientDrawable();
                gd.setStroke(0, context.getColor(R.color.transparent));
                avh.border.setBackground(gd);

                // Only digits are kept, e.g. "15 min" gives "15", and the spans cover exactly
                // those digits; a code with no digits leaves an empty number above the label.
                String rawCode = ra.code.replaceAll("[^0-9]", "");
                final SpannableString ss = new SpannableString(rawCode + "\n" + avh.durationText.getResources().getString(R.string.mins));
                ss.setSpan(new RelativeSizeSpan(2f), 0, rawCode.length(), 0);
                ss.setSpan(new StyleSpan(Typeface.BOLD), 0, rawCode.length(), 0);

                avh.durationText.setText(ss);

                // A title containing "bus" shows the secondary badge with open or get text
                // depending on the install check; a toJson mode of bus switches to the cheapest
                // treatment with the primary badge, otherwise the primary badge and cost are
                // hidden.
                if (ra.title.toLowerCase(Locale.UK).contains("bus")) {
                    avh.modeText.setText(R.string.route_summary_see_city);
                    avh.descText.setText(R.string.route_summary_check_faster_cheaper_bus);
                    avh.secondaryBadge.setVisibility(View.VISIBLE);
                    if (AppUtils.isAppInstalled("com.teldera.buslondon")) {
                        avh.primaryBadge.setText(R.string.route_summary_open_app);
                        avh.secondaryBadge.setText(R.string.route_summary_open_app);
                    } else {
                        avh.primaryBadge.setText(R.string.route_summary_get_app);
                        avh.secondaryBadge.setText(R.string.route_summary_get_app);
                    }
                    // special handling for a bus route which is also cheapest
                    if (ra.toJson != null && ra.toJson.optString("mode").equalsIgnoreCase("bus")) {
                        avh.cheapestText.setVisibility(View.VISIBLE);
                        gd.setStroke((int) context.getResources().getDimension(R.dimen.journey_outline_width), context.getColor(R.color.route_summary_red));
                        avh.border.setBackground(gd);
                        avh.durationText.setVisibility(View.VISIBLE);
                        avh.primaryBadge.setVisibility(View.VISIBLE);
                        avh.secondaryBadge.setVisibility(View.GONE);
                        //alternative mode title
                        avh.modeText.setText(R.string.route_summary_save_money);
                        avh.descText.setText(R.string.route_summary_cheaper_bus);
                    } else {
                        avh.primaryBadge.setVisibility(View.GONE);
                        avh.costText.setVisibility(View.GONE);
                    }
                }

                // For this title the subtitle is shown only when UberManager reports the app
                // missing; a toJson mode matching the same word adds the red cheapest border.
                if (ra.title.toLowerCase(Locale.UK).contains("uber")) {
                    avh.durationText.setVisibility(View.VISIBLE);
                    avh.modeText.setText(R.string.route_summary_uber_description_1);
                    if (!UberManager.isUberInstalled()) {
                        avh.descText.setText(ra.subtitle);
                    } else {
                        avh.descText.setText(R.string.uber_time_subtitle);
                    }

                    // special handling for an Uber route which is also cheapest
                    if (ra.toJson != null && ra.toJson.optString("mode").equalsIgnoreCase("uber")) {
                        gd.setStroke((int) context.getResources().getDimension(R.dimen.journey_outline_width), context.getColor(R.color.route_summary_red));
                        avh.border.setBackground(gd);
                        avh.cheapestText.setVisibility(View.VISIBLE);
                    }
                }
                // Checked after the title branches, so a walking fromJson hides the cost even if
                // the bus branch showed it.
                if (ra.fromJson != null && ra.fromJson.optString("mode").equalsIgnoreCase("walk")) {
                    avh.durationText.setVisibility(View.VISIBLE);
                    avh.descText.setText(R.string.route_summary_street_map);
                    avh.costText.setVisibility(View.GONE);
                }

                avh.root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // legCount is turned into a name by RouteUtils and lowercased for the
                        // analytics event.
                        String routeName = "alternative_" + RouteUtils.nameOf(ra.legCount).toLowerCase();

                        if (context != null) {
                            int screen = AppUtils.getScreenCount(context);
                            screen++;
                            AppUtils.setScreenCount(context, screen);
                            Analytics.logJourneyResultSelect(AppUtils.getSessionId(context), screen, routeName);
                        }

                        if (clickListener != null) {
                            RoutePlannerSelectFragment routePlannerSelectFragment = (RoutePlannerSelectFragment) clickListener;

                            // log the planning time once, on the first alternative selection
                            if (routePlannerSelectFragment.firstVisibleCount == 0) {
                                routePlannerSelectFragment.firstVisibleCount++;

                                HashMap<String, String> exampleParams = new HashMap<>();
                                exampleParams.put("PlanRouteTime", String.valueOf(System.currentTimeMillis()-routePlannerSelectFragment.requestStartTime));
                                Analytics.logFlurryEventWithParams("RouteSummaryPlanRouteTime", exampleParams);
                            }
                            // legCount 2 shows prices, 1 opens the bus app and 3 opens the walking
                            // route; other values do nothing beyond logging.
                            if (ra.legCount == 2) {
                                routePlannerSelectFragment.showUberPrices();
                            } else if (ra.legCount == 1) {
                                routePlannerSelectFragment.openBusLondon();

                            } else if (ra.legCount == 3) {
                                // RouteState is filled and showFragment called for each row whose
                                // thirdJson mode_key is WALK, in list order.
                                for (RouteRowHolder rrh : routePlannerSelectFragment.onlineResults) {
                                    if (rrh.thirdJson != null && rrh.thirdJson.optString("mode_key").equalsIgnoreCase("WALK")) {
                                        RouteState.line = rrh;
                                        RouteState.stations = routePlannerSelectFragment.alternativeResults;
                                        RouteState.lines = routePlannerSelectFragment.onlineResults;
                                        RouteState.matchedLines = routePlannerSelectFragment.multiResults;
                                        RouteState.stationJson = routePlannerSelectFragment.fastestJourney;
                                        RouteState.mapsJson = routePlannerSelectFragment.cheapestJourney;
                                        routePlannerSelectFragment.getHomeActivity().showFragment("RoutePlannerResultBaseFragment", null, null);
                                    }
                                }
                            }
                        }
                    }
                });

                // Unlike route rows, alternative cards run the entry animation on every bind.
                Animation animation = AnimationUtils.loadAnimation(context, R.anim.item_animation_from_bottom);
                holder.itemView.startAnimation(animation);
                animateIn(holder.itemView);

                if (avh.cheapestText.getVisibility() == View.GONE && avh.costText.getVisibility() == View.GONE) {
                    avh.root.findViewById(R.id.transparent_view).setVisibility(View.GONE);
                } else
                    avh.root.findViewById(R.id.transparent_view).setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 101 and 102 match getItemViewType; any other type returns null.
        if (viewType == 101) {
            View v = LayoutInflater.from(context).inflate(R.layout.route_summary_item, parent, false);
            return new RouteViewHolder(v);
        } else if (viewType == 102) {
            View v = LayoutInflater.from(context).inflate(R.layout.route_alternative_item, parent, false);
            return new AlternativeViewHolder(v);
        }

        return null;
    }
}
