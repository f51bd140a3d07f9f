/*
 * A section header row, view type 0, that shows headerText in the facilities_name view of the
 * header layout and keeps its holder as the row view's tag.
 */
package app.favourites;

import android.view.View;
import android.widget.TextView;

import uk.co.teldera.tokyometro.R;

public class HeaderItem implements ListRow {

    public static class HeaderHolder extends ListRowHolder {
        public TextView nameView;
    }

    public String headerText;

    @Override
    public void bindView(ListRowHolder holder) {
        HeaderHolder view = (HeaderHolder) holder;
        view.nameView.setText(headerText);
    }

    @Override
    public ListRowHolder createHolder(View rowView) {
        HeaderHolder holder = new HeaderHolder();
        holder.nameView = (TextView) rowView.findViewById(R.id.facilities_name);
        // Storing the holder as the tag lets it be read back from the same row view without
        // repeating findViewById.
        rowView.setTag(holder);
        return holder;
    }

    @Override
    public int getViewType() {
        return 0;
    }

    @Override
    public int getLayoutId() {
        return R.layout.station_facilities_list_header;
    }
}
