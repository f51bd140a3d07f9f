/*
 * Fills one list row per Timetable with a day label, two columns of departures and an optional
 * note. Each row's first column is built from weekdayEntries and its last column from
 * weekendEntries, one new TextView per entry. The public displayMode field decides whether the
 * columns list entries or show a status message instead. getView reads it on every bind, so a
 * change shows only when rows are next drawn. Views are recycled through a tag-held
 * FirstLastViewHolder, so every bind resets what an earlier row set.
 */
package app.linestatus.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import app.favourites.Timetable;
import app.favourites.TimetableEntry;
import uk.co.teldera.tokyometro.R;

public class FirstLastTimesAdapter extends ArrayAdapter<Timetable> {
    /**
     * Read on every getView and passed through UnboxedEnum.ordinal to choose the switch case
     * below.
     */
    public int displayMode;

    public FirstLastTimesAdapter(Context context, int resource, ArrayList<Timetable> items) {
        super(context, resource, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = null;
        Timetable item = null;

        FirstLastViewHolder holder;

        if (convertView == null) {
            LayoutInflater vi;
            // The context given to the constructor must be an Activity; any other context fails
            // this cast.
            vi = ((Activity) getContext()).getLayoutInflater();
            v = vi.inflate(R.layout.first_last_list_item, parent, false);

            holder = new FirstLastViewHolder();
            holder.dayOfWeek = v.findViewById(R.id.first_last_day_of_week);
            holder.firstDepartureLayout = v.findViewById(R.id.first_departure_layout);
            holder.lastDepartureLayout = v.findViewById(R.id.last_departure_layout);
            holder.note = v.findViewById(R.id.first_last_note);

            // Storing the holder as the tag lets a recycled view skip the findViewById lookups.
            v.setTag(holder);
        }
        else {
            v = convertView;
            holder = (FirstLastViewHolder) v.getTag();
        }

        item = getItem(position);
        if (item != null) {
            holder.dayOfWeek.setText(item.label);
            // Bold when the label equals today's weekday name in the default locale, for example
            // "Monday" on a Monday in English; otherwise normal, resetting any bold left on a
            // recycled view.
            if (item.label.equals(Calendar.getInstance().getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault()))) {
                holder.dayOfWeek.setTypeface(null, Typeface.BOLD);
            }
            else {
                holder.dayOfWeek.setTypeface(null, Typeface.NORMAL);
            }

            String noteText = item.note;
            String errorText = "";

            // Recycled rows still hold the previous item's TextViews; without clearing, entries
            // would pile up.
            holder.firstDepartureLayout.removeAllViews();
            holder.lastDepartureLayout.removeAllViews();

            // 1: updating, 2: times available, 3: unavailable
            switch (app.support.UnboxedEnum.ordinal(displayMode)) {
                case 1:
                    errorText = getContext().getString(R.string.request_updating);
                    break;
                case 2:
                    // A skipped entry shows the all-day-service text in the time slot; both kinds
                    // pass two arguments to the time_to_place format, first the time text and then
                    // the destination.
                    for (TimetableEntry entry : item.weekdayEntries) {
                        TextView timeToPlace = new TextView(getContext());
                        timeToPlace.setTextColor(getContext().getColor(R.color.text_on_background_colour));
                        
                        if (entry.skipped) {
                            timeToPlace.setText(String.format(getContext().getString(R.string.time_to_place), getContext().getString(R.string.all_day_service), entry.destination));
                            timeToPlace.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
                        }
                        else {
                            timeToPlace.setText(String.format(getContext().getString(R.string.time_to_place), entry.time, entry.destination));
                            timeToPlace.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
                        }

                        holder.firstDepartureLayout.addView(timeToPlace);
                    }

                    for (TimetableEntry entry : item.weekendEntries) {
                        TextView timeToPlace = new TextView(getContext());
                        timeToPlace.setTextColor(getContext().getColor(R.color.text_on_background_colour));
                        
                        if (entry.skipped) {
                            timeToPlace.setText(String.format(getContext().getString(R.string.time_to_place), getContext().getString(R.string.all_day_service), entry.destination));
                            timeToPlace.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
                        }
                        else {
                            timeToPlace.setText(String.format(getContext().getString(R.string.time_to_place), entry.time, entry.destination));
                            timeToPlace.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
                        }

                        holder.lastDepartureLayout.addView(timeToPlace);
                    }

                    // The message appears only when both lists are empty; if one list has entries,
                    // the other column is just left blank.
                    if (item.weekdayEntries.size() == 0 && item.weekendEntries.size() == 0)
                        errorText = getContext().getString(R.string.no_information_available);

                    break;
                case 3:
                    errorText = getContext().getString(R.string.unavailable);
                    break;
            }

            // A value outside 1 to 3 reaches here with errorText empty, so both columns stay empty
            // and no message is shown.
            if (errorText.length() > 0) {
                TextView errorMessageFirst = new TextView(getContext());
                errorMessageFirst.setText(errorText);
                errorMessageFirst.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
                errorMessageFirst.setTextColor(getContext().getResources().getColor(R.color.text_on_background_colour));

                // The same message goes into both columns, so neither column is left blank.
                holder.firstDepartureLayout.addView(errorMessageFirst);

                TextView errorMessageLast = new TextView(getContext());
                errorMessageLast.setText(errorText);
                errorMessageLast.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
                errorMessageLast.setTextColor(getContext().getResources().getColor(R.color.text_on_background_colour));

                holder.lastDepartureLayout.addView(errorMessageLast);
            }

            // Hidden for null or empty notes so a recycled view does not keep the previous row's
            // note.
            if (noteText != null && noteText.length() > 0) {
                holder.note.setVisibility(View.VISIBLE);
                holder.note.setText(noteText);
            }
            else {
                holder.note.setVisibility(View.GONE);
            }

            // The detail container is forced visible on every bind, whatever state it had before.
            v.findViewById(R.id.first_last_detail_container).setVisibility(View.VISIBLE);
        }
        return v;
    }

    /**
     * Fields are filled once when the row is inflated and reused on every later bind.
     */
    public class FirstLastViewHolder {
        public TextView dayOfWeek;
        public LinearLayout firstDepartureLayout;
        public LinearLayout lastDepartureLayout;
        public TextView note;
    }
}
