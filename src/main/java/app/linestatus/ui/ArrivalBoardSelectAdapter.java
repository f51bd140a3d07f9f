package app.linestatus.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.favourites.LineRepository;
import app.favourites.SavedFavourite;
import app.support.AppUtils;
import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.isubway.model.datamanager.Line;
import uk.co.teldera.tokyometro.R;

/**
 * Shows one card per saved route, with line icons taken from the route's label and key and a
 * status taken from its url.
 */
public class ArrivalBoardSelectAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public final OnRouteSelectedListener listener;
    public final Context context;
    /**
     * getItemCount treats a null list as empty.
     */
    public ArrayList<SavedFavourite> routes = new ArrayList<>();

    /**
     * Constructor for the ArrivalBoardSelectAdapter class.
     *
     * @param context  to bind the Adapter to
     * @param listener listener of the adapter
     */
    public ArrivalBoardSelectAdapter(OnRouteSelectedListener listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    /**
     * @return the size of the Adapters dataset
     */
    @Override
    public int getItemCount() {
        /* return total number of items in this List */
        if (routes != null)
            return routes.size();

        return 0;
    }

    /**
     * Method used to bind a view holder to the data at the corresponding position in the list
     *
     * @param rvHolder ViewHolder to bind data into
     * @param position The position of the data to bind into the view holder
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder rvHolder, int position) {

        if (position >= 0 && position < routes.size()) {
            //Get the current ViewHolder and route to bind data into the holder
            SelectViewHolder holder = (SelectViewHolder) rvHolder;
            // A null route binds nothing, so the holder keeps its previous icons and status.
            SavedFavourite route = routes.get(position);

            // Bind the data into the holder
            if (route != null) {

                // Check that the holders line icon container does not have any children and clear it
                // if it has (remove existing line icons).
                if (holder.lineIconContainer.getChildCount() > 0)
                    holder.lineIconContainer.removeAllViews();

                /*
                 * Take the characters of the last part of the route label
                 */
                String label = route.label;
                // Only the characters after the last "-" of the label choose which icons appear; a
                // label "x-GM" gives 'G' and 'M', and a label without "-" uses all of its
                // characters.
                String[] linesSelected = label.split("-");
                String lines = linesSelected[(linesSelected.length - 1)];
                char[] lineArray = lines.toCharArray();

                /*
                 * Create a new arraylist of lines that we will calculate from the current route,
                 * based on what lines it contains. This list will be used to bind the route icons to
                 */
                String key = route.key;
                // The key is a comma-separated list of codes whose last "-" segment is the line
                // symbol, so "a-G,b-H" becomes "G,S".
                String[] routeLineCodes = key.split(",");
                ArrayList<String> routeLines = new ArrayList<>();
                Collections.addAll(routeLines, routeLineCodes);
                StringBuilder formattedLines = new StringBuilder();

                // The comma is left off after the last code so the later split gives no empty
                // trailing entry.
                for (int i = 0; i < routeLines.size(); i++) {
                    String line = routeLines.get(i);
                    String[] lineSplit = line.split("-");
                    boolean isHibiyaLine = lineSplit[(lineSplit.length - 1)].equals("H");

                    if (isHibiyaLine)
                        // Line code "H" is written as "S"
                        formattedLines.append("S");
                    else
                        formattedLines.append(lineSplit[(lineSplit.length - 1)]);

                    if (i != routeLines.size() - 1)
                        formattedLines.append(",");
                }

                /*
                 * Split the formatted line codes and sort them.
                 */
                String[] routeLineFormatted = formattedLines.toString().split(",");
                // Icons are added in sorted symbol order, not in key or label order.
                List<String> routeLineFormattedList = new ArrayList<>(Arrays.asList(routeLineFormatted));
                Collections.sort(routeLineFormattedList);

                // Records symbols already drawn so that several label characters matching one
                // symbol, or a repeated code in the key, add only one icon.
                ArrayList<String> matchingLines = new ArrayList<>();

                /*
                 * Loop through each of our route lines and check it against the line symbol contained
                 * within the line code and then add the corresponding line icon.
                 */
                routeLines:
                for (String l : routeLineFormattedList) {
                    for (char line : lineArray) {
                        // The test is case-sensitive and asks whether the symbol contains the
                        // label character, so a multi-character symbol matches when any one of its
                        // characters appears in the label.
                        if (l.contains(String.valueOf(line)) && !matchingLines.contains(l)) {
                            matchingLines.add(l);

                            Line matchedLine;
                            // The "H" to "S" rewrite is undone here so the lookup uses the map's
                            // own symbol.
                            if (l.equals("S"))
                                matchedLine = LineRepository.MapCache.getFirstMap().getLineBySymbol("H");
                            else
                                matchedLine = LineRepository.MapCache.getFirstMap().getLineBySymbol(l);

                            // Create an ImageView to represent the line icon
                            ImageView mImage = new ImageView(SubwayApplication.getContext());
                            // The right padding of 10 is in pixels and spaces neighbouring icons.
                            mImage.setPadding(0, 0, 10, 0);
                            mImage.setImageDrawable(AppUtils.getLineIcon(matchedLine));

                            // Add the line icon to the container
                            holder.lineIconContainer.addView(mImage);

                            // Once a symbol equal to "si", ignoring case, is drawn, the outer loop
                            // ends, so symbols sorting after it get no icon.
                            if (l.equalsIgnoreCase("si"))
                                // Stop adding icons once "si" has been bound
                                break routeLines;
                        }
                    }
                }

                // Set the card views status icon and the appropriate text
                String description = route.url;
                // With a null url the status text and icon are not touched and keep the values of
                // the holder's previous route.
                if (description != null) {
                    // A description matching none of the known phrases leaves the status text
                    // empty.
                    String message = "";

                    // map the status description to its localized text
                    if (description.equalsIgnoreCase("good service")) {
                        message = context.getResources().getString(R.string.good_service);
                    }

                    if (description.equalsIgnoreCase("planned work")) {
                        message = context.getResources().getString(R.string.planned_work);
                    }

                    if (description.equalsIgnoreCase("service change")) {
                        message = context.getResources().getString(R.string.service_change);
                    }

                    if (description.equalsIgnoreCase("delays")) {
                        message = context.getResources().getString(R.string.delays);
                    }

                    if (description.equalsIgnoreCase("slow speeds")) {
                        message = context.getResources().getString(R.string.slow_speeds);
                    }

                    if (description.equalsIgnoreCase("express to local")) {
                        message = context.getResources().getString(R.string.express_local);
                    }

                    if (description.equalsIgnoreCase("local to express")) {
                        message = context.getResources().getString(R.string.local_express);
                    }

                    if (description.equalsIgnoreCase("essential service")) {
                        message = context.getResources().getString(R.string.essential_service);
                    }

                    if (description.equalsIgnoreCase("no scheduled service")) {
                        message = context.getResources().getString(R.string.no_scheduled_service);
                    }

                    holder.statusText.setText(message);

                    if (!message.equalsIgnoreCase("good service"))
                        holder.statusText.setTextColor(context.getResources().getColor(R.color.issues_text));

                    // Only the exact spelling "Good Service" shows the ok icon; every other url,
                    // including other casings, shows the issues icon.
                    if (!route.url.equals("Good Service"))
                        holder.statusIcon.setImageDrawable(context.getDrawable(R.drawable.issues));
                    else {
                        holder.statusIcon.setImageDrawable(context.getDrawable(R.drawable.ok));
                    }

                }

                /*
                 * Bind a new clicklistener to the item in the list view.
                 */
                holder.itemView.setOnClickListener(new ArrivalBoardClickListener(
                        this,
                        route
                ));
            }
        }
    }

    /**
     * viewType is ignored, so every row is a SelectViewHolder.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        //Get the reference to the layout being rendered per Cell within the List View
        View cell = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.arrival_board_select_item_layout, viewGroup, false);
        return new SelectViewHolder(cell);
    }

    /**
     * The class that holds all of the route items so they can be scrolled through in a memory
     * efficient way.
     */
    public class SelectViewHolder extends RecyclerView.ViewHolder {
        public final LinearLayout lineIconContainer;
        public final TextView statusText;
        public final ImageView statusIcon;

        public SelectViewHolder(@NonNull View v) {
            super(v);

            // Icons are added to this container at bind time rather than coming from the layout.
            this.lineIconContainer = v.findViewById(R.id.arrival_line_icon);
            this.statusText = v.findViewById(R.id.arrival_status_text);
            this.statusIcon = v.findViewById(R.id.arrival_status_icon);
        }
    }

    public interface OnRouteSelectedListener {
    }
}
