/*
 * Passes the midday checkbox state to the owning notification-settings fragment's static
 * toggleTime under the "Midday" key. It has no effect on the other time boxes.
 */
package app.ui.screens;

import android.widget.CompoundButton;

public class MiddayCheckedListener implements CompoundButton.OnCheckedChangeListener {
    public final CustomNotificationSettingsFragment owner;

    public MiddayCheckedListener(final CustomNotificationSettingsFragment fragment) {
        this.owner = fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        CustomNotificationSettingsFragment.toggleTime(this.owner, "Midday", isChecked);
    }
}
