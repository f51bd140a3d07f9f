/*
 * Fills a title and a body from string extras and hands all three extras, missing ones as null, to
 * the button's NotificationButtonListener.
 */
package uk.co.teldera.isubway.ui;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Map;

import app.ui.screens.NotificationButtonListener;
import uk.co.teldera.tokyometro.R;

/** Shows a notification message in the app: extras "mxd_title", "mxd_body", "mx_deeplink" (opened by the button). */
public class InternalNotificationActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_internal_notification);
        Map<String, String> extras = new HashMap<>();
        // The map always holds all three keys; an absent extra becomes a null value rather than a
        // missing key.
        for (String key : new String[]{"mxd_title", "mxd_body", "mx_deeplink"}) {
            extras.put(key, getIntent().getStringExtra(key));
        }
        ((TextView) findViewById(R.id.internal_notification_title)).setText(extras.get("mxd_title"));
        ((TextView) findViewById(R.id.internal_notification_body)).setText(extras.get("mxd_body"));
        Button button = findViewById(R.id.internal_notification_button);
        // The listener gets this activity and the map, and decides what the button does.
        button.setOnClickListener(new NotificationButtonListener(this, extras));
    }
}
