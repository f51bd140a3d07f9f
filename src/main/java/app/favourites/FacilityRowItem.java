/*
 * A list row that shows a facility's name and description, built from the station facilities item
 * layout as view type 2. createHolder looks up the three views once, resets the name to normal
 * weight and paints the row background from the transparent flag. bindView then fills in the text
 * and makes the name bold.
 */
package app.favourites;

import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import uk.co.teldera.tokyometro.R;

public class FacilityRowItem implements ListRow {

    public static class FacilityRowHolder extends ListRowHolder {
        public TextView nameView;
        public TextView bodyView;
        public LinearLayout rowLayout;
    }

    public String facilityName;
    public String facilityBody;
    public boolean transparent;

    @Override
    public void bindView(ListRowHolder holder) {
        FacilityRowHolder view = (FacilityRowHolder) holder;
        view.nameView.setText(facilityName);
        // Bold is applied again on every bind, on top of whatever typeface family the view already
        // has.
        view.nameView.setTypeface(view.nameView.getTypeface(), Typeface.BOLD);
        view.bodyView.setText(facilityBody);
    }

    @Override
    public ListRowHolder createHolder(View rowView) {
        FacilityRowHolder holder = new FacilityRowHolder();
        holder.nameView = (TextView) rowView.findViewById(R.id.facilities_name);
        holder.bodyView = (TextView) rowView.findViewById(R.id.facilities_body);
        holder.rowLayout = (LinearLayout) rowView.findViewById(R.id.facilities_list_row);
        holder.nameView.setTypeface(null, Typeface.NORMAL);
        // The background is set only here, when the holder is made. bindView leaves it alone.
        if (transparent) {
            int transparentColor = ContextCompat.getColor(holder.rowLayout.getContext(), R.color.transparent);
            holder.rowLayout.setBackgroundColor(transparentColor);
        } else {
            int whiteColor = ContextCompat.getColor(holder.rowLayout.getContext(), R.color.white);
            holder.rowLayout.setBackgroundColor(whiteColor);
        }
        rowView.setTag(holder);
        return holder;
    }

    @Override
    public int getViewType() {
        return 2;
    }

    @Override
    public int getLayoutId() {
        return R.layout.station_facilities_list_item;
    }
}
