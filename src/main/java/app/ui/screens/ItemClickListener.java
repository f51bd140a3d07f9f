/*
 * Forwards list item clicks to the onward-travel fragment as the clicked adapter plus position; an
 * exception thrown there is printed and swallowed rather than escaping the click callback.
 */
package app.ui.screens;

import android.view.View;
import android.widget.AdapterView;

public final class ItemClickListener implements AdapterView.OnItemClickListener {
    public final OnwardTravelFragment fragment;

    public ItemClickListener( OnwardTravelFragment onwardTravelFragment) {
        this.fragment = onwardTravelFragment;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int i, long id) {
        try {
            this.fragment.onOptionSelected(adapterView.getAdapter(), i);
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }
}
