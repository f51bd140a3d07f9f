/*
 * Success listener for geofence registration that takes no action on success.
 */
package app.support;

import com.google.android.gms.tasks.OnSuccessListener;

public final class GeofenceAddSuccessListener implements OnSuccessListener<Void>
{
    @Override
    public final void onSuccess(Void result) {}
}
