/*
 * Wraps an integer flag value and turns it into a localized time zone label from the app's string
 * resources.
 */
package app.data.loader;

import android.content.Context;

import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.tokyometro.R;

public class TimeZoneFlags {
    public final int flags;

    public TimeZoneFlags(int flags) {
        this.flags = flags;
    }

    public String getTimeZoneLabel() {
        Context context = SubwayApplication.getContext();
        int timeZoneId = R.string.time_zone_1;
        // Only the exact values 2, 4, 8, 16 and 32 pick their own label. Any other value, such as
        // 0, 1 or a combination like 6, keeps time_zone_1.
        switch (flags) {
            case 32:
                timeZoneId = R.string.time_zone_6;
                break;
            case 16:
                timeZoneId = R.string.time_zone_5;
                break;
            case 8:
                timeZoneId = R.string.time_zone_4;
                break;
            case 4:
                timeZoneId = R.string.time_zone_3;
                break;
            case 2:
                timeZoneId = R.string.time_zone_2;
                break;
        }
        return context.getString(timeZoneId);
    }

}
