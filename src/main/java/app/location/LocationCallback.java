/*
 * Callback that gets the non-null location found by LastLocationListener.
 */
package app.location;

import android.location.Location;

public interface LocationCallback {
    void onLocationReceived(Location location);
}
