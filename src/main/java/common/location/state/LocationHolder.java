package common.location.state;

import android.location.Location;

/** The last location the app received (last known, or the map's located position). */
public class LocationHolder {
    public static Location lastLocation;
}
