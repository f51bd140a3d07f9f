/*
 * Click handler for the status panel's show-more toggle, built with the fragment and the panel's
 * LayoutParams. Each click flips the toggle's tag between 0 and 1 and switches the panel between
 * an expanded 220dp and a collapsed 110dp height. The description is also switched between
 * unlimited lines and two lines.
 */
package app.ui.screens;

import android.view.View;
import android.view.ViewGroup;

import app.support.AppUtils;
import uk.co.teldera.tokyometro.R;

public final class ExpandToggleListener implements View.OnClickListener {
    public final ArrivalBoardFragment state;
    public final ViewGroup.LayoutParams layoutParams;

    public ExpandToggleListener(final ArrivalBoardFragment fragment, final ViewGroup.LayoutParams layoutParams) {
        this.state = fragment;
        this.layoutParams = layoutParams;
    }

    // Toggles the issue panel between its collapsed and expanded size
    @Override
    public final void onClick(final View v) {
        // Any tag other than Integer 0 is treated as expanded, so such a click collapses the
        // panel.
        if (this.state.showMoreToggle.getTag().equals(0)) {
            this.state.showMoreToggle.setTag(1);
            this.state.showMoreToggle.setText(this.state.getString(R.string.show_less));
            // Unlimited lines let the text grow, while the 220dp panel height bounds what is
            // visible and the description scrolls.
            this.state.issueDescription.setLines(Integer.MAX_VALUE);
            this.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            this.layoutParams.height = (int)AppUtils.dpToPx(220.0f);
            // Setting the changed params again is what makes the view lay out at the new size.
            this.state.issueLayout.setLayoutParams(this.layoutParams);
        }
        else {
            this.state.showMoreToggle.setTag(0);
            this.state.showMoreToggle.setText(this.state.getString(R.string.show_more));
            this.state.issueDescription.setLines(2);
            this.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            this.layoutParams.height = (int)AppUtils.dpToPx(110.0f);
            this.state.issueLayout.setLayoutParams(this.layoutParams);
        }
    }
}
