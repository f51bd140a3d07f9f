/*
 * A sub-header row, view type 1, that shows subHeaderText in the facilities_name view of the
 * sub-header layout.
 */
package app.favourites;

import android.view.View;
import android.widget.TextView;

import uk.co.teldera.tokyometro.R;

public class SubHeaderItem implements ListRow {

    public static class SubHeaderHolder extends ListRowHolder {
        public TextView nameView;
    }

    public String subHeaderText;

    @Override
    public void bindView(ListRowHolder holder) {
        // The cast needs a holder made by this class's createHolder. A holder from another row
        // type throws ClassCastException.
        SubHeaderHolder view = (SubHeaderHolder) holder;
        view.nameView.setText(subHeaderText);
    }

    @Override
    public ListRowHolder createHolder(View rowView) {
        SubHeaderHolder holder = new SubHeaderHolder();
        holder.nameView = (TextView) rowView.findViewById(R.id.facilities_name);
        rowView.setTag(holder);
        return holder;
    }

    @Override
    public int getViewType() {
        return 1;
    }

    @Override
    public int getLayoutId() {
        return R.layout.station_facilities_list_sub_header;
    }
}
