/*
 * Toggles test push notifications from the about screen. The button text and the toast follow
 * notification_test_enabled in the prefs passed in. The value actually flipped between "t" and "f"
 * is the one in the firebasecounters preferences, and the push registration is then sent again.
 */
package app.ui.screens;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;


import app.push.PushRegistrar;
import uk.co.teldera.isubway.SubwayApplication;

public final class TestNotificationToggleListener
    implements android.view.View.OnClickListener
{

    public final AboutFragment fragment;
    public final SharedPreferences prefs;
    public final Button button;

    public TestNotificationToggleListener(AboutFragment fragment, SharedPreferences prefs, Button button) {
        this.fragment = fragment;
        this.prefs = prefs;
        this.button = button;
    }

    @Override
    public final void onClick(View view) {
        // A missing value counts as "f", so the first click shows the enabled state.
        if (prefs.getString("notification_test_enabled", "f").equalsIgnoreCase("f"))
        {
            button.setText("Disable Test Notifications");
            Toast.makeText(fragment.getContext(), "Test Notifications ENABLED", Toast.LENGTH_LONG).show();
        } else
        {
            button.setText("Enable Test Notifications");
            Toast.makeText(fragment.getContext(), "Test Notifications DISABLED", Toast.LENGTH_LONG).show();
        }
        PushRegistrar registrar = PushRegistrar.getInstance();
        SharedPreferences counters = SubwayApplication.getContext().getSharedPreferences("firebasecounters", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = counters.edit();
        if (counters.getString("notification_test_enabled", "f").equalsIgnoreCase("f"))
        {
            editor.putString("notification_test_enabled", "t");
        } else
        {
            editor.putString("notification_test_enabled", "f");
        }
        // apply updates the in-memory preferences at once and writes to disk later, so the new
        // value is already in place when sendRegistration runs.
        editor.apply();
        registrar.sendRegistration();
    }
}
