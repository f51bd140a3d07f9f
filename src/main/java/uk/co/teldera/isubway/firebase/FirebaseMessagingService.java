/*
 * Receives Firebase Cloud Messaging data messages and routes them by their payload keys. A
 * CONFIG_STATE key only records a stale-config flag in shared preferences; otherwise the mxd_type
 * value chooses between logging an analytics event, only logging, or showing a system notification
 * through showNotification. showNotification logs an analytics event, picks the tap target by type
 * (home screen, a line status link, a URL screen or a deep link) and posts the notification under
 * the numeric mxd_msg_id. A refreshed token triggers a push registration check and a topic
 * subscription.
 */
package uk.co.teldera.isubway.firebase;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import androidx.core.app.NotificationCompat;

import n.a.a.analytics.Analytics;
import app.support.Logger;
import app.support.RatingPromptManager;
import app.push.PushRegistrar;

import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.isubway.ui.HomeActivity;
import uk.co.teldera.tokyometro.R;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {
    public static final String TAG = FirebaseMessagingService.class.getName();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Logger.debug(TAG, "Received a remote message");

        /////////////////////////////////////////////////////////////////////////////////////////
        // Handles that a silent notification with the required parameter was received
        if (remoteMessage.getData().containsKey("CONFIG_STATE")) {

            // mark the config as stale
            SubwayApplication.getContext().getSharedPreferences("RemoteConfigDefault", Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("CONFIG_STALE", true)
                    .apply();
            // apply() writes in the background, and the handler returns at once.
            return;
        }

        /////////////////////////////////////////////////////////////////////////////////////////
        // Checks if the message received is a valid messages
        if (remoteMessage.getData() != null && remoteMessage.getData().size() > 0 && remoteMessage.getData().get("mxd_type") != null) {

            // Logs every key and value at verbose level, which helps trace payloads.
            for (String key : remoteMessage.getData().keySet()) {
                String value = remoteMessage.getData().get(key);
                Logger.verbose(TAG, "key = [" + key + "] value = " + value);
            }

            ////////////////////////////////////////////////////////////////////////////////////////
            // Analytic Notification
            if (remoteMessage.getData().get("mxd_type").equalsIgnoreCase("ANALYTIC")) {
                Analytics.initFirebase(getApplicationContext());
                Bundle eventProperties = new Bundle();
                // The mxd_event value is recorded under the same key that serves as the event
                // name.
                eventProperties.putString("Notification_Triggered_Analytic", remoteMessage.getData().get("mxd_event"));
                Analytics.logFirebaseEventIfEnabled("Notification_Triggered_Analytic", eventProperties);

                Logger.debug(TAG, "ANALYTIC_NOTIFICATION: " + remoteMessage.getData().get("mxd_event"));
            }

            ////////////////////////////////////////////////////////////////////////////////////////
            // Ping notification
            else if (remoteMessage.getData().get("mxd_type").equalsIgnoreCase("PING")) {
                // PING and DEBUG only log, and no notification is shown.
                Logger.debug(TAG, "PING_NOTIFICATION");
            }

            else if(remoteMessage.getData().get("mxd_type").equalsIgnoreCase("DEBUG")) {
                Logger.debug(TAG, "DEBUG_NOTIFICATION");
            }

            ///////////////////////////////////////////////////////////////////////////////////
            // Shows a normal Message
            else if (remoteMessage.getData().get("mxd_type").equalsIgnoreCase("SIMPLE")) {

                // SIMPLE, URL, DEEPLINK and MONITOR all go through showNotification, which builds
                // the tap action from the same mxd_type.
                showNotification(remoteMessage);

                Logger.debug(TAG, "SIMPLE_NOTIFICATION");

            }  else if (remoteMessage.getData().get("mxd_type").equalsIgnoreCase("URL")) {

                Logger.debug(TAG, "URL_NOTIFICATION");

                showNotification(remoteMessage);
            }

            ////////////////////////////////////////////////////////////////////////////////////
            // Deep Link Notification
            else if (remoteMessage.getData().get("mxd_type").equalsIgnoreCase("DEEPLINK")) {

                Logger.debug(TAG, "DEEP_LINK_NOTIFICATION");

                showNotification(remoteMessage);
            }

            else if (remoteMessage.getData().get("mxd_type").equalsIgnoreCase("MONITOR")) {
                showNotification(remoteMessage);

                Logger.debug(TAG, "LINE_STATUS_NOTIFICATION");
            }
        } else {
            Logger.error(TAG, "Notification received but invalid");
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    // shows the message that was send in a native notification so the message is displayed
    // to the user
    ///////////////////////////////////////////////////////////////////////////////////////
    public final void showNotification(final RemoteMessage message) {

        int notificationID = 0;
        // mxd_msg_id must be a decimal integer; a missing or non-numeric value makes parseInt
        // throw NumberFormatException before anything is shown. The same number is the notify id,
        // so a later message with the same id replaces the earlier notification.
        notificationID = Integer.parseInt(message.getData().get("mxd_msg_id"));

        // Set for every notification shown, before the notification is built.
        RatingPromptManager.ratingShown = true;

        Analytics.initFirebase(getApplicationContext());
        Bundle eventProperties2 = new Bundle();
        eventProperties2.putString("Notification_Triggered_Analytic", String.valueOf(notificationID));
        Analytics.logFirebaseEventIfEnabled("Notification_Triggered_Analytic", eventProperties2);

        // build the activity we want to launch if a user clicks on the message they should go into that app

        // simple message
        Intent intent = new Intent(this, HomeActivity.class);
        intent.setAction("intentRemoteMessage");
        intent.putExtra("intentRemoteMessage", message);

        // Default tap target, used by SIMPLE, opens HomeActivity with the whole RemoteMessage. The
        // per-message request code keeps pending intents of different messages apart, and
        // FLAG_ONE_SHOT lets the intent fire once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationID, intent, PendingIntent.FLAG_ONE_SHOT);

        if (message.getData().get("mxd_type").equalsIgnoreCase("MONITOR")) {
            Intent _intent = new Intent(Intent.ACTION_VIEW);
            // The link is the app scheme plus mxd_action; for example, action "line/4" gives
            // "<scheme>://line/4". Every MONITOR message uses request code 0, so two of them with
            // the same link share one pending intent under FLAG_UPDATE_CURRENT.
            _intent.setData(Uri.parse(getString(R.string.primary_scheme) + "://" + message.getData().get("mxd_action")));
            pendingIntent = PendingIntent.getActivity(this, 0, _intent, PendingIntent.FLAG_UPDATE_CURRENT);;
        }

        // URL
        else if (message.getData().get("mxd_type").equalsIgnoreCase("URL")) {
            Intent _intent = new Intent(Intent.ACTION_VIEW);
            String url = message.getData().get("mxd_doc_url");
            // The URI only names the URL screen, and the title and document URL travel as extras.
            _intent.setData(Uri.parse(getString(R.string.primary_scheme) + "://URL"));
            _intent.putExtra("mxd_title", message.getData().get("mxd_title"));
            _intent.putExtra("mxd_doc_url", url);
            pendingIntent = PendingIntent.getActivity(this, notificationID, _intent, PendingIntent.FLAG_UPDATE_CURRENT);;
        }

        // DeepLink
        else if (message.getData().get("mxd_type").equalsIgnoreCase("DEEPLINK")) {
            Intent _intent = new Intent(Intent.ACTION_VIEW);
            // mxd_deeplink is used unchanged as the full URI, whereas the other types prepend the
            // app scheme.
            _intent.setData(Uri.parse(message.getData().get("mxd_deeplink")));
            _intent.putExtra("mxd_title", message.getData().get("mxd_title"));
            _intent.putExtra("mxd_body", message.getData().get("mxd_body"));
            pendingIntent = PendingIntent.getActivity(this, notificationID, _intent, PendingIntent.FLAG_UPDATE_CURRENT);;
        }

        // build the sound uri
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, this.getString(R.string.main_notification_channel));
        notificationBuilder.setContentTitle(message.getData().get("mxd_title"));
        notificationBuilder.setContentText(message.getData().get("mxd_body"));
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setSound(soundUri);
        notificationBuilder.setContentIntent(pendingIntent);

        // The expanded view shows the full body, which the single-line content text may cut short.
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(message.getData().get("mxd_body"));
        notificationBuilder.setStyle(bigTextStyle);

        // This replaces the channel given to the builder constructor, so the literal id is the
        // channel actually used.
        notificationBuilder.setChannelId("main_notification_channel");

        if (message.getData().get("mxd_type").equalsIgnoreCase("MONITOR")) {
            // Puts MONITOR notifications in one group so several line status alerts stack
            // together.
            notificationBuilder.setGroup("linestatus");
        }

        notificationBuilder.setSmallIcon(R.drawable.pw_notification);

        notificationBuilder.setColor(getResources().getColor(R.color.accent_colour));


        // show the notification
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // If getSystemService returns null, nothing is posted.
        if (notificationManager != null) {
            Logger.debug(TAG, "Displaying a notification to user");
            notificationManager.notify(notificationID, notificationBuilder.build());
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    // Handles if the token of the Firebase project was updated
    ///////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onNewToken(String token) {
        // Calls the superclass first, then re-checks push registration for the new token and
        // subscribes this device to the PUSH_RC topic.
        super.onNewToken(token);
        PushRegistrar.getInstance().checkRegistration();

        FirebaseMessaging.getInstance().subscribeToTopic("PUSH_RC");
    }
}
