/*
 * Click handler that holds its AboutFragment and starts InternalNotificationActivity with a fixed
 * test title and body, plus a deep link to linestatus.
 */
package app.ui.screens;

import android.content.Intent;
import android.view.View;

import app.support.Logger;
import uk.co.teldera.isubway.ui.InternalNotificationActivity;
import uk.co.teldera.tokyometro.R;

/** About debug panel: shows the internal notification page with a test message. */
public final class NotificationListener implements View.OnClickListener {
    public final AboutFragment fragment;

    public NotificationListener(AboutFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        Logger.debug("AboutFragment", "User clicked to show notification page");
        Intent intent = new Intent(fragment.getContext(), InternalNotificationActivity.class);
        intent.putExtra("mxd_title", "Test notification title");
        intent.putExtra("mxd_body", "Test notification message");
        // The link is the app's primary_scheme string followed by "://linestatus", so it changes
        // with that resource rather than being fixed here.
        intent.putExtra("mx_deeplink", fragment.getString(R.string.primary_scheme) + "://linestatus");
        fragment.startActivity(intent);
    }
}
