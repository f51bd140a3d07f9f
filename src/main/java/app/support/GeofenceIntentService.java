/*
 * Receives geofence transitions on the IntentService worker thread and turns an enter event into a
 * notification about the station's lines. onHandleIntent stores the triggering geofence's request
 * id as stationId, registers this service as the status listener and asks for fresh line statuses.
 * onStatusLoaded then looks up the station's lines, picks the notification text and posts it. The
 * two methods share stationId, so the request id must be the station's numeric id, as
 * GeofenceManager.addAlert sets it.
 */
package app.support;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.GeofencingEvent;

import java.util.Locale;

import app.data.loader.MapCache;
import app.status.sync.LineStatusManager;
import uk.co.teldera.isubway.model.LineStatus;
import uk.co.teldera.isubway.model.datamanager.Line;
import uk.co.teldera.tokyometro.R;

public class GeofenceIntentService extends IntentService implements LineStatusManager.StatusListener
{
    /**
     * Empty until an enter transition arrives; onStatusLoaded parses it as an int.
     */
    public String stationId;
    private static final String TAG = "GeofenceIntentService";

    public GeofenceIntentService()
    {
        super(TAG);
        stationId = "";
    }

    @Override
    @SuppressWarnings("all")
    public void onStatusLoaded(boolean isSuccess)
    {

        String stationName = MapCache.getFirstMap().getStationDisplayName(Integer.parseInt(stationId));

        String title = String.format(getString(R.string.nearby_alerts_notification_title_1), stationName);
        String body = getString(R.string.nearby_alerts_notification_description_1);

        try {
            // Any line whose status does not contain "good" (case-insensitive) switches to the
            // issue text, and once switched it stays switched. Lines without a loaded status are
            // skipped. Example: statuses "Good Service" and "Delays" give the issue text. An
            // exception here is printed, and the notification still goes out with the text chosen
            // so far.
            for(Line line : MapCache.getFirstMap().getLinesAtStation(Integer.parseInt(stationId), false))
            {
                LineStatusManager manager = LineStatusManager.getInstance();
                int lineId = line.lineId;
                LineStatus lineStatus = null;
                for(LineStatus status: manager.lineStatuses)
                {
                    if(status.lineId == lineId)
                    {
                        lineStatus = status;
                        break;
                    }
                }
                if (lineStatus == null) continue;
                // Locale.UK keeps the lowercasing independent of the device locale.
                if (!lineStatus.status.toLowerCase(Locale.UK).contains("good"))
                {
                    // Line issue, notify the user
                    title = getString(R.string.nearby_alerts_notification_title_2);
                    body = String.format(getString(R.string.nearby_alerts_notification_description_2), stationName);
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(getString(R.string.primary_scheme) + "://linestatus"));
        // The intent opens the app's linestatus deep link under its own scheme; FLAG_ONE_SHOT lets
        // this pending intent fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        String channelId = getString(R.string.main_notification_channel);
        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notbuilder = new NotificationCompat.Builder(this, channelId);
        notbuilder.setContentTitle(title);
        notbuilder.setContentText(body);
        notbuilder.setAutoCancel(true);
        notbuilder.setSound(notificationSound);
        notbuilder.setContentIntent(pendingIntent);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(body);
        notbuilder.setStyle(bigTextStyle);
        notbuilder.setChannelId("main_notification_channel");
        notbuilder.setSmallIcon(R.drawable.pw_notification);
        notbuilder.setColor(getResources().getColor(R.color.accent_colour));
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            Logger.debug(TAG, "Displaying a geofence notification to user");
            // A fixed notification id means each new alert replaces the previous one rather than
            // stacking.
            notificationManager.notify(1903,notbuilder.build());
        }
    }

    @Override
    public void onHandleIntent(Intent intent) {
        Logger.debug(TAG, "geofence entered");
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        if (geofencingEvent == null) return;
        if (geofencingEvent.hasError()) {
            Logger.error(TAG, String.valueOf(geofencingEvent.getErrorCode()));
        } else {
            int geoTrans = geofencingEvent.getGeofenceTransition();
            Logger.debug(TAG, "geoTrans: " + geoTrans);

            // 1 is Geofence.GEOFENCE_TRANSITION_ENTER; other transitions are only logged.
            if (geoTrans == 1) {
                Logger.debug(TAG, "GEOFENCE_TRANSITION_ENTER");
                // Only the first triggering geofence is used when several fire together.
                stationId = geofencingEvent.getTriggeringGeofences().get(0).getRequestId();
                LineStatusManager.getInstance().listener = this;
                LineStatusManager.getInstance().loadStatuses();
            }
        }
    }
}
