/*
 * Gives a 20 ms vibration, and does nothing when there is no vibrator service or no vibrator.
 */
package app.support;

import android.content.Context;
import android.os.Vibrator;

/** Short vibration as tap feedback. */
public class AppHaptics {
    public static void vibrate(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(20L);
        }
    }
}
