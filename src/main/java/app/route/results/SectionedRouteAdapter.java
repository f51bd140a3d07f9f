/*
 * Wraps RouteSummaryAdapter in a RecyclerView adapter that inserts titled section headers at
 * chosen positions. Headers live in a SparseArray keyed by their position in this adapter.
 * toBasePosition subtracts the headers at or before a position to reach the wrapped adapter's
 * index. Non-header rows hand creation, binding, ids and view types to the base adapter. The base
 * adapter's change events are forwarded, and become a full refresh whenever headers exist. View
 * type 0 is reserved for headers.
 */
package app.route.results;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import uk.co.teldera.tokyometro.R;

public class SectionedRouteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements RouteSummaryAdapter.CountListener {

    /**
     * The header switch calls requestMultiModal through this listener, so when non-null it must be
     * a RoutePlannerSelectFragment.
     */
    public final RouteAdapterListener listener;

    /**
     * Keys are positions in this adapter, and SparseArray keeps them sorted, so toBasePosition can
     * stop at the first header past a position.
     */
    public final SparseArray<SectionHeader> sections = new SparseArray<>();

    public final RouteSummaryAdapter baseAdapter;
    /**
     * When false, getItemCount reports 0, which hides the headers as well.
     */
    public boolean hasItems = true;
    public final Context context;

    public SectionedRouteAdapter(Context context, RouteSummaryAdapter baseAdapter, RouteAdapterListener listener) {
        this.baseAdapter = baseAdapter;
        this.context = context;
        baseAdapter.countListener = this;
        this.listener = listener;
        // Base positions match this adapter's positions only when there are no headers, so range
        // events are forwarded as-is only in that case.
        baseAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                // hasItems is refreshed before each notify so that getItemCount reflects the new
                // base count.
                hasItems = baseAdapter.getItemCount() > 0 ? true : false;
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                hasItems = baseAdapter.getItemCount() > 0 ? true : false;
                if (sections.size() > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyItemRangeChanged(positionStart, itemCount);
                }
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                hasItems = baseAdapter.getItemCount() > 0 ? true : false;
                if (sections.size() > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyItemRangeInserted(positionStart, itemCount);
                }
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                hasItems = baseAdapter.getItemCount() > 0 ? true : false;
                if (sections.size() > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyItemRangeRemoved(positionStart, itemCount);
                }
            }
        });
    }

    public final boolean isSectionPosition(int position) {
        return this.sections.get(position) != null;
    }

    // Maps a position in this adapter to the wrapped adapter's position, skipping section headers
    public final int toBasePosition(int position) {
        // A header has no base row and maps to -1.
        if (isSectionPosition(position)) {
            return -1;
        }
        // Each header at or before the position shifts it down by one. For example, with headers
        // at 3 and 7, position 5 maps to 4 and position 9 maps to 7.
        int offset = 0;
        for (int index = 0; index < this.sections.size(); index++) {
            if (this.sections.valueAt(index).sectionedPosition > position) {
                break;
            }
            offset--;
        }
        return position + offset;
    }

    /**
     * Rebuilds every header from the group sizes. Each header's position counts the result rows
     * before it plus the headers already placed.
     */
    public void setSections(int resultCount, boolean drivingEnabled,
                            int drivingIndex, boolean cyclingEnabled,
                            int cyclingIndex, boolean walkingEnabled,
                            int walkingIndex) {
        this.sections.clear();
        int addedSections = 0;

        // The first header sits right after the first resultCount rows. For example, with
        // resultCount 4 it goes at position 4.
        if (drivingIndex > 0 && drivingEnabled) {

            String realtimeResultsTitle = this.context.getString(R.string.realtime_results);
            int positionIndex = resultCount + 0;
            this.sections.put(positionIndex, new SectionHeader(positionIndex, realtimeResultsTitle));
            addedSections++;
        }

        // Continuing the example with drivingIndex 2 and one header already placed, this header
        // goes at 4 + 2 + 1 = 7.
        if (walkingIndex > 0 && walkingEnabled) {
            String alternativesLabel = this.context.getString(R.string.route_summary_alternatives_title);
            int positionIndex = resultCount + drivingIndex + addedSections;
            this.sections.put(positionIndex, new SectionHeader(positionIndex, alternativesLabel));
            addedSections++;
        }

        // With walkingIndex 3 and two headers placed, this header goes at 4 + 2 + 3 + 2 = 11. As
        // the last header, it doesn't bump the count.
        if (cyclingIndex > 0 && cyclingEnabled) {
            String maplabsLabel = this.context.getString(R.string.melvovio_labs_title);
            int positionIndex = resultCount + drivingIndex + walkingIndex + addedSections;
            this.sections.put(positionIndex, new SectionHeader(positionIndex, maplabsLabel));
        }
        // A full refresh is needed because every row after a header shifts position.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        if (!this.hasItems) {
            return 0;
        }
        return this.sections.size() + this.baseAdapter.getItemCount();
    }


    @Override
    public long getItemId(int i) {
        // Header ids count down from Integer.MAX_VALUE by header order. For example, the second
        // header gets Integer.MAX_VALUE - 1.
        return isSectionPosition(i) ? (long) (Integer.MAX_VALUE - this.sections.indexOfKey(i)) : this.baseAdapter.getItemId(toBasePosition(i));
    }

    @Override
    public int getItemViewType(int i) {
        if (isSectionPosition(i)) {
            return 0;
        }
        // Non-header rows pass the base adapter's view type through unchanged, and
        // onCreateViewHolder treats 0 as a header.
        return this.baseAdapter.getItemViewType(toBasePosition(i)) + 0;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder sectionViewHolder, int i) {
        if (isSectionPosition(i)) {
            SectionHeaderViewHolder holder = (SectionHeaderViewHolder) sectionViewHolder;
            holder.titleView.setText(this.sections.get(i).title);

            // The labs header is found by comparing its title with the labs string, ignoring case.
            // Only that header shows the subtitle, image and switch.
            if (this.sections.get(i).title != null && this.sections.get(i).title.toString().equalsIgnoreCase(this.context.getString(R.string.melvovio_labs_title))) {
                holder.subtitleView.setText(this.context.getString(R.string.melvovio_labs_subtitle));
                holder.subtitleView.setVisibility(View.VISIBLE);
                holder.imageView.setVisibility(View.VISIBLE);
                holder.labsSwitch.setVisibility(View.VISIBLE);
            } else {
                // Other headers get a top margin from journey_leg_header_margin. The new
                // RelativeLayout params carry only width, height and these margins.
                ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(holder.titleView.getLayoutParams());
                lp.setMargins(0, (int) this.context.getResources().getDimension(R.dimen.journey_leg_header_margin), 0, 0);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(lp);
                holder.titleView.setLayoutParams(layoutParams);
                holder.subtitleView.setVisibility(View.GONE);
                holder.imageView.setVisibility(View.GONE);
                holder.labsSwitch.setVisibility(View.GONE);
            }
        } else {
            // This holder came from the base adapter's onCreateViewHolder, because its view type
            // was not 0.
            baseAdapter.onBindViewHolder(sectionViewHolder, toBasePosition(i));
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // View type 0 always creates a header holder, inflated into the parent without being
        // attached.
        if (i == 0) {
            return new SectionHeaderViewHolder(LayoutInflater.from(this.context).inflate(R.layout.route_results_header, viewGroup, false));
        }

        return this.baseAdapter.onCreateViewHolder(viewGroup, i);
    }

    public interface RouteAdapterListener {
    }

    /**
     * Declared as an inner class so that getAdapter can reach the enclosing adapter's context and
     * listener.
     */
    public class SectionHeaderViewHolder extends RecyclerView.ViewHolder {
        public final TextView subtitleView;
        public final TextView titleView;
        public final ImageView imageView;
        public final Switch labsSwitch;

        public SectionHeaderViewHolder(View view) {
            super(view);
            view.setBackgroundColor(context.getColor(R.color.transparent));
            titleView = view.findViewById(R.id.title);
            titleView.setTextColor(context.getColor(R.color.text_on_background_colour));
            subtitleView = view.findViewById(R.id.subtitle);
            subtitleView.setTextColor(context.getColor(R.color.text_on_background_colour));
            imageView = view.findViewById(R.id.melvovio_labs_image);
            labsSwitch = view.findViewById(R.id.melvovio_labs_switch);
            // The switch is set from the stored preference before its listener is attached, so
            // this initial setChecked neither saves nor triggers a reload.
            labsSwitch.setChecked(context.getSharedPreferences("MultiModalPreferences", Context.MODE_PRIVATE).getBoolean("MultiModalEnabled", false));
            labsSwitch.setOnCheckedChangeListener(new MultiModalSwitchListener(this));
        }

        SectionedRouteAdapter getAdapter() {
            return SectionedRouteAdapter.this;
        }
    }

    /**
     * sectionedPosition equals the SparseArray key the header is stored under.
     */
    public static class SectionHeader {

        public final CharSequence title;
        public final int sectionedPosition;

        public SectionHeader(int sectionedPosition, CharSequence title) {
            this.sectionedPosition = sectionedPosition;
            this.title = title;
        }
    }
}
