package app.linestatus.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.favourites.LineRepository;
import app.support.AppUtils;
import app.ui.screens.StationInfoFragment;

import uk.co.teldera.isubway.model.Arrival;
import uk.co.teldera.isubway.model.datamanager.Line;
import uk.co.teldera.tokyometro.R;

/**
 * Rows are either String section headers or Arrival entries, both shown through one layout and one
 * holder type; binding switches between them by toggling visibility.
 */
public class ArrivalBoardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final Context context;
    /**
     * Only String and Arrival elements are drawn; an element of any other type binds nothing, so a
     * recycled holder keeps what it last showed.
     */
    public final ArrayList<Object> items = new ArrayList<>();

    /**
     * Constructor for the ArrivalBoardAdapter class
     *
     * @param context to bind the Adapter to
     */
    public ArrivalBoardAdapter(Context context) {
        this.context = context;
    }

    /**
     * @return the size of the Adapters dataset
     */
    @Override
    public int getItemCount() {
        /* return total number of items in this List */
        if (items != null) return items.size();

        return 0;
    }

    /**
     * Method used to bind a view holder to the data at the corresponding position in the list
     *
     * @param viewHolder ViewHolder to bind data into
     * @param position   The position of the data to bind into the view holder
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        // Positions outside the list are ignored and leave the holder unchanged.
        if (position >= 0 && position < items.size()) {
            //Get the current ViewHolder and arrival to bind data into the holder
            ArrivalViewHolder holder = (ArrivalViewHolder) viewHolder;

            // Bind the data into the holder

            // Bind a header into the holder if the positioned item is a String
            if (items.get(position) instanceof String) {
                // Both visibilities are set in each branch because a holder last used for an
                // arrival may be reused for a header, and the other way round.
                String s = (String) items.get(position);

                // Get the ArrivalViewHolder mainLayout and set to GONE (invisible) in order to bind the header layout to the holder
                holder.mainLayout.setVisibility(View.GONE);

                // Get the ArrivalViewHolder headerText and set to VISIBLE in order to bind data into the headerText
                holder.headerText.setVisibility(View.VISIBLE);

                // Bind the header text to the holder
                holder.headerText.setText(s);
            }

            // Bind an arrival into the holder if the item is an Arrival object
            if (items.get(position) instanceof Arrival) {
                Arrival a = (Arrival) items.get(position);

                // If the arrival object isn't null
                if (a != null) {

                    // Get the ArrivalViewHolder headerText and set to GONE (invisible)
                    holder.headerText.setVisibility(View.GONE);

                    // Get the ArrivalViewHolder mainLayout and set to VISIBLE in order to bind the main layout to the holder
                    holder.mainLayout.setVisibility(View.VISIBLE);

                    // Get the arrival's line from the active map
                    Line line = LineRepository.MapCache.getMap(StationInfoFragment.activeMap).getLine(a.getLine());

                    // Bind the line icon into the holder
                    holder.lineIcon.setImageDrawable(AppUtils.getLineIcon(line));

                    //Bind arrival stop into holder
                    holder.lineStopText.setText(a.getDepartingToStop());

                    //Bind arrival status into holder
                    holder.statusText.setText(a.getStatus());

                    /*
                     * We first check the Arrivals ETA time. We only check the ETD time if the
                     * value of ETA isn't set.
                     */
                    if (a.getEta() != -2) {
                        //Bind the ETA (Expected Time of Arrival) into the holder
                        final int minutes = a.getEta() / 60;
                        // ETA is in seconds and is shown in whole minutes by integer division, so
                        // 150 gives "2 mins", 90 gives "1 min" and 30 gives "0 mins".
                        String min;
                        if (minutes == 1)
                            min = context.getResources().getString(R.string.min);
                        else
                            min = context.getResources().getString(R.string.mins);

                        String action;
                        // "Due" is shown only at exactly 0 seconds; 1 to 59 seconds still reads as
                        // "0 mins".
                        if (a.getEta() == 0)
                            action = context.getResources().getString(R.string.due);
                        else
                            action = minutes + " " + min;

                        // -2 marks an unset time, so ETD is only consulted when ETA is -2, and the
                        // time is blanked when both are -2.
                        holder.timeText.setText(action);
                    } else if (a.getEtd() != -2) {
                        //Bind the ETD (Expected Time of Departure) into the holder
                        final int minutes = a.getEtd() / 60;

                        // Same rounding as for ETA: 150 seconds gives "2 mins" and 0 seconds gives
                        // "due".
                        String min;
                        if (minutes == 1)
                            min = context.getResources().getString(R.string.min);
                        else
                            min = context.getResources().getString(R.string.mins);

                        String action;
                        if (a.getEtd() == 0)
                            action = context.getResources().getString(R.string.due);
                        else
                            action = minutes + " " + min;

                        holder.timeText.setText(action);
                    } else {
                        //Bind empty string if both eta and etd aren't set
                        holder.timeText.setText("");
                    }

                    //Check if the Arrival is scheduled
                    if (a.isScheduled()) {
                        //If arrival is scheduled

                        //Bind the scheduled icon into the holder
                        holder.scheduledIcon.setImageDrawable(context.getDrawable(R.drawable.countdownclock));

                        //set the Scheduled icon to be visible
                        holder.scheduledIcon.setVisibility(View.VISIBLE);

                        //bind the message "Scheduled" instead of arrivals status into holder
                        holder.statusText.setText(context.getResources().getString(R.string.scheduled));
                    }
                    else
                        holder.scheduledIcon.setVisibility(View.GONE);

                    /*
                     * Bind the train location of the arrival into the holder.
                     * The train location will be set to a string with "Train location unknown"
                     * as a default if the arrivals current location is empty.
                     */
                    holder.currentLocationText.setText("Train location unknown");
                    // The default text is set first so a recycled holder never keeps a previous
                    // train's location; getCurrentLocation() must not return null here.
                    if (!a.getCurrentLocation().equals(""))
                        holder.currentLocationText.setText(a.getCurrentLocation());
                }
            }
        }
    }

    /**
     * viewType is ignored, which is why onBindViewHolder can always cast to ArrivalViewHolder.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        /* Get the reference to the layout being rendered per Cell within the List View */
        View cell = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.arrival_board_item_layout, viewGroup, false);
        return new ArrivalViewHolder(cell);
    }

    /**
     * The class that holds all of the arrival board items so they can be scrolled through in a
     * memory efficient way.
     */
    public class ArrivalViewHolder extends RecyclerView.ViewHolder {
        public final TextView headerText;
        public final RelativeLayout mainLayout;
        public final ImageView lineIcon;
        public final TextView lineStopText;
        public final TextView currentLocationText;
        public final TextView statusText;
        public final ImageView scheduledIcon;
        public final TextView timeText;

        /**
         * The child views are looked up once per inflated row and reused on every bind.
         */
        public ArrivalViewHolder(@NonNull View v) {
            super(v);

            this.headerText = v.findViewById(R.id.arrival_header_layout);
            this.mainLayout = v.findViewById(R.id.arrival_main_layout);
            this.lineIcon = v.findViewById(R.id.arrival_line_icon);
            this.lineStopText = v.findViewById(R.id.arrival_line_stop);
            this.currentLocationText = v.findViewById(R.id.arrival_current_location);
            this.statusText = v.findViewById(R.id.arrival_status);
            this.scheduledIcon = v.findViewById(R.id.arrival_scheduled_icon);
            this.timeText = v.findViewById(R.id.arrival_time);
        }
    }
}
