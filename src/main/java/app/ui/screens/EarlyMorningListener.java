/*
 * Relays each change of the early-morning switch to the owning fragment's static toggleTime under
 * the key "Early+Morning", passing the new checked state.
 */
package app.ui.screens;

import android.widget.CompoundButton;

public class EarlyMorningListener implements CompoundButton.OnCheckedChangeListener {
    public final CustomNotificationSettingsFragment owner;

    public EarlyMorningListener(final CustomNotificationSettingsFragment fragment) {
        this.owner = fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        CustomNotificationSettingsFragment.toggleTime(this.owner, "Early+Morning", isChecked);
    }
}
