/*
 * Passes the late-evening checkbox state to the owning notification-settings fragment's static
 * toggleTime under the "Late+Evening" key. No other controls change.
 */
package app.ui.screens;

import android.widget.CompoundButton;

public class LateEveningCheckedListener implements CompoundButton.OnCheckedChangeListener {
    public final CustomNotificationSettingsFragment owner;

    public LateEveningCheckedListener(final CustomNotificationSettingsFragment fragment) {
        this.owner = fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        CustomNotificationSettingsFragment.toggleTime(this.owner, "Late+Evening", isChecked);
    }
}
