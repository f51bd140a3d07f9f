/*
 * Feeds data messages to FirebaseMessagingService under Robolectric and checks what
 * NotificationManager holds afterwards. receive builds a message with fixed fields, including the
 * message id 7, and reads back the notification posted under id 7, so the tests rely on a
 * notification's id being its mxd_msg_id. tapped takes the intent saved in the notification's
 * PendingIntent. The first test also starts HomeActivity with such intents to see where a tap
 * leads, and the second checks that a CONFIG_STATE message only sets a preference flag.
 */
package uk.co.teldera.isubway.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.ui.screens.NotificationUrlFragment;
import uk.co.teldera.isubway.ui.HomeActivity;
import uk.co.teldera.isubway.ui.InternalNotificationActivity;

/** Push messages: each mxd_type gives its notification, whose tap opens what it names. */
@RunWith(RobolectricTestRunner.class)
public class FirebaseMessagingServiceTest {

    /** Receives a message of the type with the given extra data, and returns the notification it posted, or null. */
    static Notification receive(String type, String... keyValues) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("mxd_type", type).addData("mxd_msg_id", "7").addData("mxd_title", "Title").addData("mxd_body", "Body");
        // Extras are read as key, value pairs and added after the fixed fields, so a pair can
        // replace one of them, as the second URL message does with mxd_msg_id; an odd count throws
        // on the missing value.
        for (int i = 0; i < keyValues.length; i += 2) {
            message.addData(keyValues[i], keyValues[i + 1]);
        }
        Robolectric.setupService(FirebaseMessagingService.class).onMessageReceived(message.build());
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(7);
    }

    static Intent tapped(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void eachTypeGivesItsNotification() {
        Notification simple = receive("SIMPLE");
        assertEquals("Title", shadowOf(simple).getContentTitle().toString());
        assertEquals("Body", shadowOf(simple).getContentText().toString());
        assertEquals(HomeActivity.class.getName(), tapped(simple).getComponent().getClassName());
        assertEquals("intentRemoteMessage", tapped(simple).getAction());
        // tapping it shows the message in the app
        Robolectric.buildActivity(HomeActivity.class, tapped(simple)).setup();
        // Started activities are queued, and the loop drains them until
        // InternalNotificationActivity. If the queue runs dry it yields null and the test fails
        // with NullPointerException.
        Intent shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (!InternalNotificationActivity.class.getName().equals(shown.getComponent().getClassName())) {
            shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); // the onboarding of a fresh install comes first
        }
        assertEquals("Title", shown.getStringExtra("mxd_title"));
        assertEquals("Body", shown.getStringExtra("mxd_body"));

        assertEquals("isubway://linestatus", tapped(receive("MONITOR", "mxd_action", "linestatus")).getDataString());
        assertEquals("linestatus", receive("MONITOR", "mxd_action", "linestatus").getGroup());
        assertEquals("isubway://route", tapped(receive("DEEPLINK", "mxd_deeplink", "isubway://route")).getDataString());

        Intent url = tapped(receive("URL", "mxd_doc_url", "http://127.0.0.1:8089/files/planned-changes.html"));
        assertEquals("isubway://URL", url.getDataString());
        // tapping it opens the page in the app
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().newIntent(url).get();
        shadowOf(Looper.getMainLooper()).idle();
        NotificationUrlFragment page = (NotificationUrlFragment) home.getSupportFragmentManager().findFragmentByTag("NotificationUrlFragment");
        assertEquals("http://127.0.0.1:8089/files/planned-changes.html", shadowOf(page.webView).getLastLoadedUrl());
        assertEquals("Title", home.getTitle().toString());
        // a second page pushed before the first is tapped: each opens its own
        Notification first = receive("URL", "mxd_doc_url", "http://127.0.0.1:8089/files/planned-changes.html");
        // Posted under id 8, this does not replace notification 7. The check below confirms that
        // the first one's tap intent still carries its own URL and not the later one.
        receive("URL", "mxd_msg_id", "8", "mxd_doc_url", "http://127.0.0.1:8089/files/tweets.html");
        assertEquals("http://127.0.0.1:8089/files/planned-changes.html", tapped(first).getStringExtra("mxd_doc_url"));
    }

    @Test
    public void configStateMarksTheConfigStaleWithoutANotification() {
        RemoteMessage message = new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("CONFIG_STATE", "1").build();
        Robolectric.setupService(FirebaseMessagingService.class).onMessageReceived(message);

        Context context = RuntimeEnvironment.getApplication();
        // Mode 0 is MODE_PRIVATE, and the default false means an unset flag fails the check.
        assertTrue(context.getSharedPreferences("RemoteConfigDefault", 0).getBoolean("CONFIG_STALE", false));
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).size());
    }
}
