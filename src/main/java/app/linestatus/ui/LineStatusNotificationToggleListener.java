/*
 * Subscribes or unsubscribes the tapped line for notifications and pushes the change to the
 * server. A case-insensitive slug match against the saved lines decides whether this is a removal
 * and sets the alert icon. The list is then rebuilt as a comma-joined string, saved as an array,
 * synced, and the LineStatusFragment's adapter is refreshed. When no line is saved yet, the first
 * setup is also logged once, with both nudge counters, and flagged in shared preferences.
 */
package app.linestatus.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.Objects;

import app.status.sync.LineNotificationManager;

import app.ui.screens.LineStatusFragment;

import uk.co.teldera.isubway.model.LineStatus;
import uk.co.teldera.tokyometro.R;

import n.a.a.analytics.Analytics;

public final class LineStatusNotificationToggleListener implements View.OnClickListener {
    public final LineStatusAdapter owner;
    public final LineStatus lineStatus;
    public final LineStatusAdapter.LineStatusViewHolder holder;

    public LineStatusNotificationToggleListener(LineStatusAdapter adapter, LineStatus status, LineStatusAdapter.LineStatusViewHolder holder) {
        this.owner = adapter;
        this.lineStatus = status;
        this.holder = holder;
    }

    @Override
    public final void onClick(View view) {
        owner.hideToolTips();
        ArrayList<String> normalizedLineSlugs = LineNotificationManager.getInstance().normalizeTramLines();
        // true when the line is already subscribed and has to be removed
        boolean remove = true;
        // With an empty list the line cannot already be subscribed, so the else branch always adds
        // it.
        if (normalizedLineSlugs.size() > 0) {
            boolean found = false;
            for (String line : normalizedLineSlugs) {
                if (line.equalsIgnoreCase(lineStatus.getSlug())) {
                    found = true;
                    break;
                }
            }
            // A match means unsubscribe and shows the off icon. No match leaves the icon as it is
            // here and switches to adding.
            if (found)
                holder.alertImage.setImageDrawable(owner.context.getDrawable(R.drawable.line_status_off));
            else
                remove = false;
        } else {
            SharedPreferences sp = owner.context.getSharedPreferences("IxteVoPreferences", Context.MODE_PRIVATE);
            holder.alertImage.setImageDrawable(owner.context.getDrawable(R.drawable.line_status_on));
            boolean hasSetNotification = sp.getBoolean("HasUserSetLineStatusNotificationFirstTime", false);
            // The flag is written right after the event, so later taps that find an empty list
            // skip this block.
            if (!hasSetNotification) {
                final int userResponseLocationNudge = owner.context.getSharedPreferences("IxteVoPreferences", Context.MODE_PRIVATE).getInt("LocationBasedLineStatusNudgeDisplayed", 0);
                final int userResponseGeneralNudge = owner.context.getSharedPreferences("IxteVoPreferences", Context.MODE_PRIVATE).getInt("GeneralLineStatusNudgeDisplayed", 0);
                final Bundle eventProperties = new Bundle();
                eventProperties.putInt("user_nudge_location", userResponseLocationNudge);
                eventProperties.putInt("user_nudge_general", userResponseGeneralNudge);
                Analytics.logFirebaseEventWithBundle("LineStatus_Notifications_FirstSetUp", eventProperties);
                SharedPreferences.Editor e = owner.context.getSharedPreferences("IxteVoPreferences", Context.MODE_PRIVATE).edit();
                e.putBoolean("HasUserSetLineStatusNotificationFirstTime", true);
                e.apply();
            }
            remove = false;
        }
        LineStatusFragment ls = (LineStatusFragment) owner.listener;
        Objects.requireNonNull(ls);
        ArrayList<String> currentSlugs = LineNotificationManager.getInstance().normalizeTramLines();
        // Example of a removal with saved slugs [a, b] and this line b: the loop builds "a,", and
        // split drops the trailing empty piece, giving [a]. Adding c to [a] builds "a,c".
        StringBuilder slugs = new StringBuilder();
        if (remove) {
            for (String line : currentSlugs) {
                if (!line.equalsIgnoreCase(lineStatus.getSlug())) {
                    slugs.append(line).append(",");
                }
            }
        } else {
            for (String line : currentSlugs) {
                slugs.append(line).append(",");
            }
            slugs.append(lineStatus.getSlug());
        }
        // The builder is empty only when the sole saved line is removed; splitting it would still
        // give one empty element, so an explicit empty array is saved instead.
        if (slugs.toString().equals("")) {
            String[] s = new String[0];
            LineNotificationManager.getInstance().saveLines(s);
        } else
            LineNotificationManager.getInstance().saveLines(slugs.toString().split(","));
        LineNotificationManager.getInstance().syncWithServer();
        ls.adapter.refreshItems();
    }
}
