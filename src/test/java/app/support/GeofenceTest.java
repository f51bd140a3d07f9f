/*
 * Drives the geofence intent service with a hand-built enter event and checks the notification
 * that results. The test makes a Geofence whose request id is the first station id of the first
 * cached map. It marshals the geofence into parcel bytes and puts them, with the enter transition,
 * into the extras that the location library reads, then calls onHandleIntent directly. It waits on
 * the line status request's thread and runs the main looper, then reads the notification posted
 * under id 1903 and checks its title and tap intent.
 */
package app.support;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.Geofence;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

import app.data.loader.MapCache;
import app.status.sync.LineStatusManager;
import uk.co.teldera.tokyometro.R;

@RunWith(RobolectricTestRunner.class)
public class GeofenceTest {

    @Test
    public void enteringANearbyAlertStationPostsTheLineStatusNotification() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The station is taken from whatever the map cache holds rather than fixed, and the same
        // id is turned back into a display name for the title check.
        int station = MapCache.getFirstMap().getStationIds().iterator().next();
        Geofence geofence = new Geofence.Builder().setRequestId(String.valueOf(station))
                .setCircularRegion(35.68, 139.76, 100).setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build();
        // The geofence list extra carries each geofence as the raw bytes of a Parcel, so the built
        // object is written into a Parcel and marshalled. The parcel is recycled only after
        // marshall has returned its bytes.
        Parcel parcel = Parcel.obtain();
        ((Parcelable) geofence).writeToParcel(parcel, 0);
        ArrayList<byte[]> geofences = new ArrayList<>();
        geofences.add(parcel.marshall());
        parcel.recycle();
        Intent event = new Intent(context, GeofenceIntentService.class)
                .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra("com.google.android.location.intent.extra.geofence_list", geofences);

        // Robolectric creates the service so that its context is set up, but the event is handled
        // by calling onHandleIntent by hand on the test thread, not through a service start.
        GeofenceIntentService service = Robolectric.buildService(GeofenceIntentService.class, event).create().get();
        service.onHandleIntent(event);
        // join waits at most 10000 ms; if the request has not finished by then the test goes on
        // and the assertions below decide.
        LineStatusManager.getInstance().lineStatusRequest.thread.join(10000);
        ShadowLooper.idleMainLooper();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(1903);
        String stationName = MapCache.getFirstMap().getStationDisplayName(station);
        assertEquals(context.getString(R.string.nearby_alerts_notification_title_1, stationName),
                shadowOf(notification).getContentTitle().toString());
        // The tap intent is read back from the PendingIntent's shadow, and its data must be the
        // app's scheme followed by ://linestatus.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(context.getString(R.string.primary_scheme) + "://linestatus", open.getDataString());
    }
}
