/*
 * Works like the plain row toggle, with two differences: the arrow sits on the issues header, and
 * the row's name text is tracked in the adapter's static unusedLabels collection. Names in that
 * collection are the rows left closed. Because it is static, every adapter instance shares it.
 */
package app.linestatus.ui;

import android.os.Bundle;
import android.view.View;

import java.util.Objects;

import uk.co.teldera.tokyometro.R;

import n.a.a.analytics.Analytics;

/**
 * Expands or collapses the issues description of a line status row
 * and remembers which rows are collapsed.
 */

public final class LineStatusFavouriteListener
        implements View.OnClickListener {
    public final LineStatusAdapter owner;
    public final LineStatusAdapter.LineStatusViewHolder rowHolder;

    public LineStatusFavouriteListener(LineStatusAdapter adapter, LineStatusAdapter.LineStatusViewHolder holder) {
        this.owner = adapter;
        this.rowHolder = holder;
    }

    @Override
    public final void onClick(View view) {
        Objects.requireNonNull(owner);
        final Bundle eventProperties = new Bundle();
        eventProperties.putString("tab", owner.selectedTab);
        if (rowHolder.issuesDescription.getVisibility() == View.GONE) {
            // issues are hidden, show them
            Analytics.logFirebaseEventWithBundle("LineStatus_Row_Opened", eventProperties);
            rowHolder.issuesHeader.setCompoundDrawablesWithIntrinsicBounds(null, null, owner.context.getDrawable(R.drawable.arrow_up_small), null);
            rowHolder.issuesDescription.setVisibility(View.VISIBLE);
            // Opening a row removes its name; removing a name that is not present leaves the
            // collection unchanged.
            LineStatusAdapter.unusedLabels.remove(rowHolder.nameText.getText().toString());
        } else {
            Analytics.logFirebaseEventWithBundle("LineStatus_Row_Closed", eventProperties);
            rowHolder.issuesHeader.setCompoundDrawablesWithIntrinsicBounds(null, null, owner.context.getDrawable(R.drawable.arrow_down_small), null);
            rowHolder.issuesDescription.setVisibility(View.GONE);
            // The contains check keeps each name in the collection at most once, so repeated
            // collapses add no duplicates.
            if (!LineStatusAdapter.unusedLabels.contains(rowHolder.nameText.getText().toString())) {
                LineStatusAdapter.unusedLabels.add(rowHolder.nameText.getText().toString());
            }
        }
    }
}
