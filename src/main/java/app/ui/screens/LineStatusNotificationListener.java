/*
 * Posts a test line-status notification when clicked. It builds a VIEW intent whose URI joins the
 * app's primary scheme to the line-status action string, then wraps it in a PendingIntent as the
 * tap target. It shows a big-text notification with the default notification sound through the
 * system NotificationManager.
 */
package app.ui.screens;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;

import androidx.core.app.NotificationCompat;

import app.support.Logger;
import uk.co.teldera.isubway.ui.HomeActivity;
import uk.co.teldera.tokyometro.R;

public final class LineStatusNotificationListener implements View.OnClickListener {
    public final AboutFragment fragment;

    @Override
    public final void onClick(View view) {
        Intent intent = new Intent(this.fragment.getContext(), HomeActivity.class);
        intent.setAction("uk.co.teldera.isubway.intent.action.LINE_STATUS");
        intent.putExtra("uk.co.teldera.isubway.intent.action.LINE_STATUS", "test test test");
        Intent viewIntent = new Intent("android.intent.action.VIEW");
        // The data URI has the form
        // <primary_scheme>://uk.co.teldera.isubway.intent.action.LINE_STATUS, so a tap opens
        // whichever activity handles that scheme.
        viewIntent.setData(Uri.parse(this.fragment.getString(R.string.primary_scheme) + "://" + "uk.co.teldera.isubway.intent.action.LINE_STATUS"));
        // Request code 0 with FLAG_UPDATE_CURRENT makes repeated clicks reuse one PendingIntent
        // slot and update it in place rather than add new ones.
        PendingIntent activity = PendingIntent.getActivity(this.fragment.getContext(), 0, viewIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        String string = this.fragment.getString(R.string.main_notification_channel);
        // Type 2 is RingtoneManager.TYPE_NOTIFICATION, the user's default notification sound.
        Uri defaultUri = RingtoneManager.getDefaultUri(2);
        // The builder first takes the channel named by the main_notification_channel string
        // resource, but setChannelId below replaces it with the literal
        // "main_notification_channel".
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this.fragment.getHomeActivity(), string);
        notificationBuilder.setContentTitle("TEST Line Status");
        notificationBuilder.setContentText("TEST Line Status Message");
        // Auto-cancel removes the notification from the shade once it is tapped.
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setSound(defaultUri);
        notificationBuilder.setContentIntent(activity);
        NotificationCompat.BigTextStyle notificationStyle = new NotificationCompat.BigTextStyle();
        notificationStyle.bigText("TEST Line Status Message");
        notificationBuilder.setStyle(notificationStyle);
        notificationBuilder.setChannelId("main_notification_channel");
        notificationBuilder.setCategory("linestatus");
        notificationBuilder.setSmallIcon(R.drawable.pw_notification);
        NotificationManager notificationManager = (NotificationManager) this.fragment.getHomeActivity().getSystemService("notification");
        // getSystemService can return null, and then nothing is posted.
        if (notificationManager != null) {
            Logger.debug("AboutFragment", "Displaying a notification to user");
            // Fixed id 0 means each click replaces the earlier test notification instead of
            // stacking a new one.
            notificationManager.notify(0, notificationBuilder.build());
        }
    }

    public LineStatusNotificationListener(AboutFragment aboutFragment) {
        this.fragment = aboutFragment;
    }
}
