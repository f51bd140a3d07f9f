/*
 * Shared failure listener for geofence removal tasks. It only prints the exception's stack trace
 * and leaves GeofenceManager's list as it is.
 */
package app.support;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.tasks.OnFailureListener;

import java.util.ArrayList;

public final class GeofenceRemoveFailureLogger implements OnFailureListener
{
    public final static GeofenceRemoveFailureLogger instance =
            new GeofenceRemoveFailureLogger();

    @Override
    public final void onFailure(Exception e)
    {
        ArrayList<Geofence> geofences = GeofenceManager.geofences;
        e.printStackTrace();
    }
}
