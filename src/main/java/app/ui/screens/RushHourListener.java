/*
 * Relays each change of the rush-hour switch to the owning fragment's static toggleTime under the
 * key "Rush+Hour+AM", passing the new checked state.
 */
package app.ui.screens;

import android.widget.CompoundButton;

public class RushHourListener implements CompoundButton.OnCheckedChangeListener {
    public final CustomNotificationSettingsFragment owner;

    public RushHourListener(final CustomNotificationSettingsFragment fragment) {
        this.owner = fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        CustomNotificationSettingsFragment.toggleTime(this.owner, "Rush+Hour+AM", isChecked);
    }
}
