/*
 * Receives the result of a last-known-location request. A non-null location is logged, stored in
 * LocationHolder.lastLocation and passed to the callback if one was given. A null result, which
 * the fused provider gives when no location is known, changes nothing.
 */
package app.location;

import android.location.Location;

import com.google.android.gms.tasks.OnSuccessListener;

import app.support.Logger;

import common.location.state.LocationHolder;

public final class LastLocationListener
        implements OnSuccessListener {

    public final LocationCallback listener;

    public LastLocationListener(LocationCallback listener) {
        this.listener = listener;
    }

    @Override
    public final void onSuccess(Object result) {
        Location location = (Location) result;
        if (location != null) {
            Logger.debug("LocationHelper", "Last known location found [" + location.getLatitude() + "," + location.getLongitude() + "]");
            LocationHolder.lastLocation = location;
            if (listener != null) {
                listener.onLocationReceived(location);
            }
        }
    }
}
