/*
 * Binds ListRow objects to a ListView by letting each row supply its own layout, holder and
 * binding. getView inflates a new view and asks the row for a holder only when no recycled view is
 * passed; otherwise it reads the holder back from the view's tag.
 */
package app.linestatus.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

import app.favourites.ListRow;
import app.favourites.ListRowHolder;

public class RowArrayAdapter extends ArrayAdapter<ListRow> {

    public RowArrayAdapter(Context context, ArrayList<ListRow> rows) {
        super(context, 0, rows);
    }

    @Override
    public int getViewTypeCount() {
        // ListView expects getItemViewType to return 0 to 4, so every ListRow.getViewType must
        // stay in that range.
        return 5;
    }

    @Override
    public int getItemViewType(int position) {
        ListRow row = getItem(position);
        return row.getViewType();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ListRow row = getItem(position);
        ListRowHolder viewHolder;

        if (row != null) {
            if (view == null) {
                // The adapter's context must be an Activity, or this cast fails.
                Activity activity = (Activity) getContext();
                LayoutInflater inflater = activity.getLayoutInflater();
                view = inflater.inflate(row.getLayoutId(), parent, false);
                viewHolder = row.createHolder(view);
            } else {
                // Works only if createHolder stored the holder as the view's tag.
                viewHolder = (ListRowHolder) view.getTag();
            }

            row.bindView(viewHolder);
        }

        return view;
    }
}
