/*
 * Commits the custom notification settings on click. It logs how many days and times are selected.
 * When both are non-empty, it compares them with the days and times stored in
 * LineNotificationManager, and only if they differ does it save them and sync with the server. It
 * then always opens the fragment registered as LineStatusFragment, even if nothing was selected.
 */
package app.ui.screens;

import android.view.View;

import app.status.sync.LineNotificationManager;
import app.support.Logger;

public final class NotificationSettingsCommitListener
    implements android.view.View.OnClickListener
{

    public final CustomNotificationSettingsFragment fragment;

    public NotificationSettingsCommitListener(CustomNotificationSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        StringBuilder stringbuilder = new StringBuilder("commit days[");
        stringbuilder.append(fragment.selectedDays.size());
        stringbuilder.append("] times[");
        stringbuilder.append(fragment.selectedTimes.size());
        stringbuilder.append("]");
        Logger.info("NotificationCustomSettingsFragment", stringbuilder.toString());
        Logger.debug("NotificationCustomSettingsFragment", fragment.selectedTimes.toString());
        // If either selection is empty, nothing is saved and the stored values stay as they are.
        if (fragment.selectedDays.size() > 0 && fragment.selectedTimes.size() > 0)
        {
            int i = fragment.selectedDays.size();
            String days[] = new String[i];
            fragment.selectedDays.toArray(days);
            int j = fragment.selectedTimes.size();
            String as[] = new String[j];
            fragment.selectedTimes.toArray(as);
            String as1[] = LineNotificationManager.getInstance().getDays();
            String as2[] = LineNotificationManager.getInstance().getTimes();
            // Sync only when the chosen days or times differ from the stored ones
            boolean flag;
            // The comparison goes by position, so the same values in another order count as a
            // change. For example, selected times [a, b] against stored [b, a] differ at index 0,
            // which sets flag.
            if (j != as2.length)
            {
                flag = true;
            } else
            {
                int k = 0;
                do
                {
                    flag = false;
                    if (k >= j)
                    {
                        break;
                    }
                    if (!as[k].equals(as2[k]))
                    {
                        flag = true;
                        break;
                    }
                    k++;
                } while (true);
            }
            // A different number of days always forces a sync. The day-by-day check runs only when
            // the times already matched, because flag is false only in that case.
            if (i != as1.length)
            {
                flag = true;
            } else
            if (!flag)
            {
                int l = 0;
                do
                {
                    if (l >= i)
                    {
                        break;
                    }
                    if (!days[l].equals(as1[l]))
                    {
                        flag = true;
                        break;
                    }
                    l++;
                } while (true);
            }
            if (flag)
            {
                Logger.debug("NotificationCustomSettingsFragment", "changes noticed so syncing");
                // Both arrays are saved together, even when only one of them changed.
                LineNotificationManager.getInstance().saveDaysAndTimes(days, as);
                LineNotificationManager.getInstance().syncWithServer();
            } else
            {
                Logger.debug("NotificationCustomSettingsFragment", "no changes noticed so not syncing");
            }
        }
        fragment.getHomeActivity().showFragment("LineStatusFragment", null, null);
    }
}
