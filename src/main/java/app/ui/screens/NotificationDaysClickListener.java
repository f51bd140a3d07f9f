/*
 * Done-button handler for the notification-days screen. It maps the checked radio button's label
 * to a day set, saves it with the "All+Day" time token, and records the choice in the fragment's
 * lastSetting. It then syncs notification settings with the server, logs the option, and returns
 * to the line status screen.
 */
package app.ui.screens;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import n.a.a.analytics.Analytics;
import app.status.sync.LineNotificationManager;
import uk.co.teldera.tokyometro.R;

public final class NotificationDaysClickListener implements View.OnClickListener {
    public final RadioNotificationSettingsFragment fragment;
    public final RadioGroup radioGroup;

    public NotificationDaysClickListener(RadioNotificationSettingsFragment fragment, RadioGroup radioGroup) {
        this.fragment = fragment;
        this.radioGroup = radioGroup;
    }

    @Override
    public final void onClick(View view) {

        // Every preset is saved with this one time value, so the presets differ only in their day
        // lists.
        String[] allDay = {"All+Day"};

        int checkedRadioButtonId = radioGroup.getCheckedRadioButtonId();
        // -1 means no button is checked; nothing is saved, but the sync, analytics and navigation
        // below still run.
        if (checkedRadioButtonId != -1) {
            String lowerCase = ((RadioButton) radioGroup.findViewById(checkedRadioButtonId)).getText().toString();

            // The label is compared case-insensitively with localized strings, so it only matches
            // when the button text equals one of these resources.
            if (lowerCase.equalsIgnoreCase(fragment.getString(R.string.all_day))) {
                fragment.lastSetting = "247";
                String[] values = {"monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday"};
                LineNotificationManager.getInstance().saveDaysAndTimes(values, allDay);

            } else if (lowerCase.equalsIgnoreCase(fragment.getString(R.string.weekdays))) {
                fragment.lastSetting = "Weekdays";
                String[] values = {"monday", "tuesday", "wednesday", "thursday", "friday"};
                LineNotificationManager.getInstance().saveDaysAndTimes(values, allDay);

            } else if (lowerCase.equalsIgnoreCase(fragment.getString(R.string.weekends))) {
                fragment.lastSetting = "Weekend";
                String[] values = {"saturday", "sunday"};
                LineNotificationManager.getInstance().saveDaysAndTimes(values, allDay);

            } else if (lowerCase.equalsIgnoreCase(fragment.getString(R.string.custom))) {
                // Custom records the option but saves no days here.
                fragment.lastSetting = "Custom";
            }
        }

        LineNotificationManager.getInstance().syncWithServer();

        // lastSetting is a fragment field, so it may hold a value from an earlier choice even when
        // no button was checked now.
        if(fragment.lastSetting != null) {
            Bundle params = new Bundle();
            params.putString("option", fragment.lastSetting);
            Analytics.logFirebaseEventWithBundle("LineStatus_Notifications_Options_Done", params);
        }

        fragment.getHomeActivity().showFragment("LineStatusFragment", null, null);
    }
}
