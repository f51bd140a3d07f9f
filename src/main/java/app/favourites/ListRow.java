/*
 * Contract for a list row: its layout, its view type, how it creates a holder and how it binds to
 * one.
 */
package app.favourites;

import android.view.View;

public interface ListRow {

    void bindView(ListRowHolder holder);

    ListRowHolder createHolder(View rowView);

    int getViewType();

    int getLayoutId();

}
