/*
 * Manages station nearby alerts. The home and work station ids are kept as strings in the
 * "NearbyAlerts" preferences, and each alert also becomes a 100 m enter geofence that is kept in
 * an in-memory list and registered with the Play services geofencing client. addAlert and
 * removeAlert both first toggle a preference slot through updateAlertPrefs and then add or remove
 * the geofence. The PendingIntent request code is the station id, which is how removal finds the
 * registration made by addAlert. Failures of either task go to the shared failure loggers.
 */
package app.support;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;

import app.data.loader.MapCache;
import uk.co.teldera.isubway.model.SearchableLocation;

public class GeofenceManager {

    public static void removeAlert(Context context, int searchableLocationID, String source) {
        updateAlertPrefs(context, searchableLocationID, source);
        // Walks backwards so that removing an entry does not shift the indexes still to be
        // checked; every geofence with this id is dropped.
        for (int i = geofences.size() - 1; i >= 0; i--) {
            if (geofences.get(i).getRequestId().equals(String.valueOf(searchableLocationID))) {
                geofences.remove(i);
            }
        }
        GeofencingClient geofenceClient = LocationServices.getGeofencingClient(context);
        // Uses the same component, request code and flags as addAlert, so this resolves to the
        // PendingIntent that registration used, and every geofence tied to it is removed.
        PendingIntent pendingIntent = PendingIntent.getService(context, searchableLocationID, new Intent(context, GeofenceIntentService.class), PendingIntent.FLAG_UPDATE_CURRENT);
        Task<Void> task = geofenceClient.removeGeofences(pendingIntent);
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void avoid) {
            }
        });
        task.addOnFailureListener(GeofenceRemoveFailureLogger.instance);
    }

    /**
     * True when the id matches either stored slot; the empty-string default means no station and
     * never matches.
     */
    public static boolean isAlertSet(Context context, int searchableLocationID) {
        String searchableLocationIDStr = String.valueOf(searchableLocationID);
        SharedPreferences prefs = context.getSharedPreferences("NearbyAlerts", Context.MODE_PRIVATE);
        String home = prefs.getString("NearbyAlertStationHome", "");
        String work = prefs.getString("NearbyAlertStationWork", "");
        return (home != null && !home.equals("") && home.equals(searchableLocationIDStr)) || (work != null && !work.equals("") && work.equals(searchableLocationIDStr));
    }

    /**
     * From Android 10 (Q) the background location permission is checked, and before that fine
     * location; addAlert itself checks only fine location.
     */
    public static boolean hasLocationPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Starts empty in each process; only addAlert and removeAlert change it.
     */
    public static final ArrayList<Geofence> geofences = new ArrayList<>();
    @SuppressWarnings("all")
    public static void addAlert(Context context, SearchableLocation location, String source) {
        // updateAlertPrefs toggles the slot named by source, so this sets the slot to the id
        // unless it already held that id.
        updateAlertPrefs(context, location.getIdentity(), source);
        int id = location.getIdentity();
        String latitude = MapCache.getFirstMap().getStation(id).latitude;
        String longitude = MapCache.getFirstMap().getStation(id).longitude;
        // The station's coordinates are stored as strings; an unparsable value throws
        // NumberFormatException here, after the preferences have already been updated.
        double doubleLat = Double.parseDouble(latitude);
        double doubleLong = Double.parseDouble(longitude);
        Geofence geofence = new Geofence.Builder()
                .setRequestId(String.valueOf(location.getIdentity()))
                .setCircularRegion(doubleLat, doubleLong, 100)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build();
        // The geofence is added to the list even when permission is missing, but it is only
        // registered with the client when fine location is granted.
        geofences.add(geofence);
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            GeofencingClient geofenceClient = LocationServices.getGeofencingClient(context);
            // Initial triggers ENTER and DWELL make the service fire straight away if the device
            // is already inside the 100 m circle when the geofence is registered.
            GeofencingRequest request = new GeofencingRequest.Builder().setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER | GeofencingRequest.INITIAL_TRIGGER_DWELL).addGeofence(geofence).build();
            Task<Void> task = geofenceClient.addGeofences(request, PendingIntent.getService(context, id, new Intent(context, GeofenceIntentService.class), PendingIntent.FLAG_UPDATE_CURRENT));
            task.addOnSuccessListener(new GeofenceAddSuccessListener());
            task.addOnFailureListener(GeofenceAddFailureLogger.instance);
        }
    }

    /**
     * Toggles one preference slot. Example with home "12" and work "5": source "home" with id 12
     * clears home, source "home" with id 7 sets home to "7", and source "work" with id 5 clears
     * work. Any other source writes nothing new.
     */
    public static void updateAlertPrefs(Context context, int searchableLocationID, String source) {
        String searchableLocationIDStr = String.valueOf(searchableLocationID);
        SharedPreferences prefs = context.getSharedPreferences("NearbyAlerts", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        String home = prefs.getString("NearbyAlertStationHome", "");
        String work = prefs.getString("NearbyAlertStationWork", "");
        // If the station is both the home and the work station, clear both.
        if (home != null && work != null) {
            // Example: with home and work both "12", id 12 leaves both empty for either source,
            // and the toggle below is skipped. The null checks only matter if a null was stored,
            // since the default is the empty string.
            if (home.equals(searchableLocationIDStr) && work.equals(searchableLocationIDStr)) {
                editor.putString("NearbyAlertStationHome", "");
                editor.putString("NearbyAlertStationWork", "");
                editor.apply();
                return;
            }
        }
        if (source.equals("home")) {
            if (home != null) {
                if (home.equals(searchableLocationIDStr)) {
                    editor.putString("NearbyAlertStationHome", "");
                } else {
                    editor.putString("NearbyAlertStationHome", searchableLocationIDStr);
                }
            }
        } else if (source.equals("work")) {
            if (work != null) {
                if (work.equals(searchableLocationIDStr)) {
                    editor.putString("NearbyAlertStationWork", "");
                } else {
                    editor.putString("NearbyAlertStationWork", searchableLocationIDStr);
                }
            }
        }
        editor.apply();
    }
}
