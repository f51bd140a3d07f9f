/*
 * Turns the saved home place, work place and favourite routes into one flat list of mixed row
 * objects for a RecyclerView. refresh() rebuilds that list from PlaceHelper and the public
 * favourites list, which callers fill, and nothing is shown until it runs. getItemViewType maps
 * each row object's class to an integer code, onCreateViewHolder turns the code into a holder
 * class, and onBindViewHolder picks its branch by that holder class. The click listeners it
 * attaches receive the adapter itself, and removeFavourite maps a list position back to a route by
 * a fixed offset.
 */
package app.linestatus.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.support.PlaceHelper;

import java.util.ArrayList;
import java.util.Locale;

import app.favourites.FavouriteManager;
import app.model.favourites.ImagePlaceholder;
import app.model.favourites.JourneyStations;
import uk.co.teldera.isubway.model.SearchableLocation;
import uk.co.teldera.tokyometro.R;

public class FavouritesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    
    public final Context context;
    public final FavouritesListener listener;
    /**
     * Saved routes only, without headers or placeholders; changes here reach the screen only after
     * refresh() copies them into items.
     */
    public final ArrayList<JourneyStations> favourites = new ArrayList<>();
    /**
     * Rows in display order: 0 header, 1 home, 2 work, 3 header, then routes from index 4, the
     * layout removeFavourite's offset depends on.
     */
    public final ArrayList<Object> items = new ArrayList<>();
    
    /**
     * Declares no methods; the adapter only stores the instance it is given.
     */
    public interface FavouritesListener {
    }
    public FavouritesAdapter(Context context, FavouritesListener listener) {
        this.context = context;
        this.listener = listener;
    }
    
    /**
     * Clears and rebuilds every row, so calling it twice gives the same list rather than
     * duplicates.
     */
    public void refresh() {
        items.clear();
        items.add(new HeaderItem(context.getString(R.string.my_places)));
        
        // Each of home and work takes exactly one row: the saved place, or an ImagePlaceholder
        // inviting the user to add one.
        if (PlaceHelper.getHomePlace() == null) {
            items.add(new ImagePlaceholder(context.getDrawable(R.drawable.home), context.getString(R.string.home_add)));
        }
        else {
            // Any object added here gets the fallback view type and is cast to SearchableLocation
            // when bound.
            items.add(PlaceHelper.getHomePlace());
        }
        
        if (PlaceHelper.getWorkPlace() == null) {
            items.add(new ImagePlaceholder(context.getDrawable(R.drawable.work), context.getString(R.string.work_add)));
        }
        else {
            items.add(PlaceHelper.getWorkPlace());
        }
        
        items.add(new HeaderItem(context.getString(R.string.favourite_routes)));
    
        if (favourites.isEmpty()) {
            // A JourneyStations with both stations null marks the empty state; onBindViewHolder
            // shows the no-favourites text for it.
            items.add(new JourneyStations(null, null));
        }
        else {
            items.addAll(favourites);
        }
        
        // A full redraw, because the row count and the type of each row can change on every
        // rebuild.
        notifyDataSetChanged();
    }
    
    /**
     * Takes an adapter position, such as the one RemoveFavouriteLongClickListener was given at
     * bind time; position 4 maps to favourites index 0, the first route.
     */
    public void removeFavourite(int position) {
        // favourite routes start after the two headers and the home and work rows
        int realPosition = position - 4;
        if (realPosition < 0 || realPosition > favourites.size() || favourites.size() == 0){
            return;
        }
        JourneyStations favourite = favourites.get(realPosition);
        // Removes the route from the persisted store first, then from the local list, so both
        // agree before the list is rebuilt.
        FavouriteManager.removeFavourite(favourite.fromStation, favourite.toStation);
        favourites.remove(realPosition);
        notifyItemRemoved(realPosition);
        // Rebuilding adds the empty-state row when the last route has just been removed.
        refresh();
    }
    
    @Override
    public int getItemCount() {
        return items.size();
    }
    
    /**
     * Order matters: anything that is not a header, route or placeholder falls through to 10222,
     * the code used for a saved place. These codes must match the ones onCreateViewHolder tests.
     */
    @Override
    public int getItemViewType(int position) {
        if (items.get(position) instanceof HeaderItem) {
            return 10000;
        }
        if (items.get(position) instanceof JourneyStations) {
            return 10111;
        }
        if (items.get(position) instanceof ImagePlaceholder) {
            return 10333;
        }
        return 10222;
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Guards against a stale position from a bind that arrives after items has shrunk.
        if (position < 0 || position >= items.size()) {
            return;
        }
        
        if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            HeaderItem item = (HeaderItem) items.get(position);
            headerViewHolder.titleView.setText(item.text);
            // Replaces the black text colour that the HeaderViewHolder constructor set.
            headerViewHolder.titleView.setTextColor(context.getColor(R.color.text_on_background_colour));
        }
        else if (holder instanceof RouteViewHolder) {
            RouteViewHolder routeViewHolder = (RouteViewHolder) holder;
            JourneyStations layout = (JourneyStations) items.get(position);
            if (layout != null) {
                SearchableLocation fromStation = layout.fromStation;
                SearchableLocation toStation = layout.toStation;
                // Holders are reused, so the empty-state row must clear the listeners and the icon
                // a route row may have left behind.
                if (fromStation == null && toStation == null) {
                    routeViewHolder.description.setText(context.getString(R.string.no_favourites));
                    routeViewHolder.itemView.setOnLongClickListener(null);
                    routeViewHolder.itemView.setOnClickListener(null);
                    routeViewHolder.icon.setVisibility(View.GONE);
                    return;
                }
                String fromTitle = fromStation.getTitle();
                String toTitle = toStation.getTitle();
                // Formats as "<from> <route text> <to>" using the device's default locale.
                routeViewHolder.description.setText(String.format(Locale.getDefault(),"%s %s %s", fromTitle, context.getString(R.string.favourite_route_text), toTitle));
                routeViewHolder.icon.setImageDrawable(context.getDrawable(R.drawable.favourite_filled));
                
                // Shows the icon again in case this holder last showed the empty-state row, which
                // hid it.
                routeViewHolder.icon.setVisibility(View.VISIBLE);
                routeViewHolder.itemView.setOnClickListener(new RouteResultClickListener(this, layout));
                // The position is captured now, so the listener acts on the row as it was laid out
                // at bind time.
                routeViewHolder.itemView.setOnLongClickListener(new RemoveFavouriteLongClickListener(this, position));
            }
        }
        else if (holder instanceof LocationViewHolder) {
            LocationViewHolder locationViewHolder = (LocationViewHolder) holder;
            SearchableLocation location = (SearchableLocation) items.get(position);
            if (location != null) {
                locationViewHolder.description.setText(location.getTitle());
                // The tag is compared case-insensitively; if it is neither home nor work, the icon
                // keeps whatever drawable the row already had.
                if (location.getLocationTag().equalsIgnoreCase("home")) {
                    locationViewHolder.icon.setImageDrawable(context.getDrawable(R.drawable.home));
                }
                else if (location.getLocationTag().equalsIgnoreCase("work")) {
                    locationViewHolder.icon.setImageDrawable(context.getDrawable(R.drawable.work));
                }
                    
                // Tells home from work by comparing the icon's drawable state with a freshly
                // loaded home drawable; with no constant state, no click listener is set.
                if (locationViewHolder.icon.getDrawable().getConstantState() != null) {
                    boolean isHome = locationViewHolder.icon.getDrawable().getConstantState().equals(context.getDrawable(R.drawable.home).getConstantState());
                    locationViewHolder.itemView.setOnClickListener(new TaggedPlacesClickListener(this, location, isHome));
                }
            }
        }
        else if (holder instanceof ShortcutViewHolder) {
            ShortcutViewHolder shortcutViewHolder = (ShortcutViewHolder) holder;
            ImagePlaceholder shortcut = (ImagePlaceholder) items.get(position);
            if (shortcut != null) {
                shortcutViewHolder.description.setText(shortcut.placeholderText);
                shortcutViewHolder.icon.setImageDrawable(shortcut.image);
                // The listener gets the placeholder itself, so it can act on the slot this row
                // stands for.
                shortcutViewHolder.itemView.setOnClickListener(new AddStopClickListener(this, shortcut));
            }
        }
    }
    
    /**
     * Three codes share favourites_row_layout and differ only in holder class; any other code,
     * including the header's 10000, gets the header layout.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        if (i == 10111) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.favourites_row_layout, viewGroup, false);
            return new RouteViewHolder(v);
        }
        if (i == 10222) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.favourites_row_layout, viewGroup, false);
            return new LocationViewHolder(v);
        }
        if (i == 10333) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.favourites_row_layout, viewGroup, false);
            return new ShortcutViewHolder(v);
        }
        
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.favourite_results_header, viewGroup, false);
        return new HeaderViewHolder(v);
    }
    
    
    /**
     * Inner, not static, because it reads the adapter's context for colours.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        
        public final TextView titleView;
    
        public HeaderViewHolder(View view) {
            super(view);
            view.setBackgroundColor(context.getColor(R.color.transparent));
            
            titleView = view.findViewById(R.id.title);
            titleView.setTextColor(context.getColor(R.color.black));
            
        }
    }
    /**
     * The route, shortcut and location holders have the same fields; they are separate classes
     * only so onBindViewHolder can pick its branch by holder type.
     */
    public class RouteViewHolder extends RecyclerView.ViewHolder {
        
        public final ImageView icon;
        public final TextView description;
        
        public RouteViewHolder(View v) {
            super(v);
            icon = v.findViewById(R.id.favourite_row_image);
            description = v.findViewById(R.id.favourite_description);
        }
    }
    public class ShortcutViewHolder extends RecyclerView.ViewHolder {
        
        public final ImageView icon;
        public final TextView description;
        
        public ShortcutViewHolder(View v) {
            super(v);
            icon = v.findViewById(R.id.favourite_row_image);
            description = v.findViewById(R.id.favourite_description);
        }
    }
    public class LocationViewHolder extends RecyclerView.ViewHolder {
        
        public final ImageView icon;
        public final TextView description;
        
        public LocationViewHolder(View v) {
            super(v);
            icon = v.findViewById(R.id.favourite_row_image);
            description = v.findViewById(R.id.favourite_description);
        }
    }
    
    
    /**
     * A class of its own so getItemViewType can recognise headers by instanceof; text holds an
     * already resolved string.
     */
    public class HeaderItem {
        
        public final String text;
        
        public HeaderItem(String stringResource) {
            this.text = stringResource;
        }
    }
}
