/*
 * Sets click handlers on two buttons: rate writes the rating preferences, opens the store page and
 * finishes, while the other only finishes. Leaving by any path clears RatingFlags.enabled.
 */
package uk.co.teldera.isubway.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.support.AppUtils;
import app.support.RatingFlags;
import uk.co.teldera.tokyometro.R;

/**
 * The rating prompt (extra "eventLocation": where it was shown from). "Rate" opens the store page and
 * records the rating as actioned for a year (AppRatingPreferences), "Not now" closes it.
 */
public class RateAppActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rate_app);
        findViewById(R.id.rate_app_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = getSharedPreferences("AppRatingPreferences", MODE_PRIVATE).edit();
                editor.putBoolean("hasActionedRating", true);
                // 365L keeps the arithmetic in long: 365 × 24 × 3600 × 1000 = 31,536,000,000 ms,
                // beyond the int range.
                editor.putLong("dateActionedPlusOneYear", System.currentTimeMillis() + 365L * 24 * 3600 * 1000);
                // apply queues the write in the background, so the preferences are recorded before
                // the store page opens.
                editor.apply();
                AppUtils.openStorePage(RateAppActivity.this);
                finish();
            }
        });
        findViewById(R.id.rate_app_later_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onDestroy() {
        // Runs however the screen closes, including back and "Not now", neither of which writes
        // any preferences.
        RatingFlags.enabled = false;
        super.onDestroy();
    }
}
