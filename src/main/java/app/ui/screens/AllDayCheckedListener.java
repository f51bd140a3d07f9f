/*
 * Reacts to the all-day checkbox. It records the change through the fragment's static toggleTime
 * under the "All+Day" key, then adjusts the rush AM, midday and rush PM boxes to match.
 */
package app.ui.screens;

import android.widget.CompoundButton;

public class AllDayCheckedListener implements CompoundButton.OnCheckedChangeListener {
    public final CustomNotificationSettingsFragment owner;

    public AllDayCheckedListener(final CustomNotificationSettingsFragment fragment) {
        this.owner = fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        CustomNotificationSettingsFragment.toggleTime(this.owner, "All+Day", isChecked);
        // A checked all-day box leaves the period boxes to disableTimeOptions. Unchecking
        // re-enables all three so a single period can be picked again.
        if (isChecked) {
            this.owner.disableTimeOptions();
            return;
        }
        this.owner.rushAmBox.setEnabled(true);
        this.owner.middayBox.setEnabled(true);
        this.owner.rushPmBox.setEnabled(true);
    }
}
