/*
 * Gets one location fix from Google Play services' fused provider, choosing the request priority
 * from the accuracy setting. The constructor starts updates at once, and the callback runs on the
 * main looper and keeps the first non-null location it is given. Setup writes status: ERR_CODE
 * when Play services are missing, ERR_SYSTEM when permission is missing or setup throws, otherwise
 * WORKING. getStatus reports OK once a fix has arrived, whatever status holds. stop removes the
 * callback.
 */
package galvivex.aleph.weather.geo.lookup;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import galvivex.aleph.weather.WeatherApplication;
import galvivex.aleph.weather.settings.UpdateOptions;

public class FusedLocationProvider {

    private Location location = null;
    /**
     * Kept apart from location so that getStatus can report OK as soon as the callback has stored
     * a fix.
     */
    private boolean hasLocation = false;
    private LocationRequest locationRequest = null;
    private com.google.android.gms.location.FusedLocationProviderClient fusedClient = null;
    private final UpdateOptions settings;
    private LocationFinder.LocationStatus status = LocationFinder.LocationStatus.WORKING;

    private Context context;

    /**
     * Takes the first non-null entry in the delivered batch; the break keeps later entries of that
     * same batch from replacing it.
     */
    private com.google.android.gms.location.LocationCallback locationCallback = new com.google.android.gms.location.LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            for (Location loc : locationResult.getLocations()) {
                if (loc != null) {
                    location = loc;
                    hasLocation = true;
                    break;
                }
            }
        }
    };

    FusedLocationProvider(Context context, UpdateOptions settings) {
        this.context = context;
        // A null settings is replaced by options built from the context, so configureRequest can
        // read locationAccuracy directly.
        this.settings = settings != null ? settings : new UpdateOptions(context);
        // Updates begin during construction; anything that escapes startUpdates leaves the status
        // at ERR_SYSTEM.
        try {
            startUpdates();
        } catch (Exception e) {
            status = LocationFinder.LocationStatus.ERR_SYSTEM;
            e.printStackTrace();
        }
    }

    private void startUpdates() {
        try {
            // Returns before the client is created, so fusedClient stays null and stopUpdates
            // skips the removal.
            if (!LocationFinder.isPlayServicesAvailable(context)) {
                status= LocationFinder.LocationStatus.ERR_CODE;
                return;
            }

            fusedClient = LocationServices.getFusedLocationProviderClient(context);
            // Must run before requestLocationUpdates, because locationRequest is null until it is
            // built here.
            configureRequest();

            //Now check if we are allowed to obtain location updates
            boolean allowedToGetLocation = true;

            // On API 23 and later, updates are refused only when both fine and coarse permission
            // are missing, so either one is enough; below 23 the check is skipped.
            if (Build.VERSION.SDK_INT >= 23 && (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                allowedToGetLocation = false;
            }

            if (allowedToGetLocation) {
                status = LocationFinder.LocationStatus.WORKING;

                // The callback is delivered on the main looper, so location and hasLocation are
                // written on the main thread.
                fusedClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
            } else {
                status = LocationFinder.LocationStatus.ERR_SYSTEM;
            }
        } catch (Throwable err) {
            WeatherApplication.logError("LocationProvider", "lp", err);
            status = LocationFinder.LocationStatus.ERR_SYSTEM;
        }
    }

    private void stopUpdates() {
        if (!LocationFinder.isPlayServicesAvailable(context))
            return;

        if (fusedClient != null) {
            fusedClient.removeLocationUpdates(locationCallback);
        }
    }

    private void configureRequest() {
        locationRequest = LocationRequest.create();

        boolean hasPermissionFineLocation = true;
        // Fine permission only affects the HIGH case below.
        if (Build.VERSION.SDK_INT >= 23 && (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            hasPermissionFineLocation = false;
        }

        //Location Accuracy
        switch (settings.locationAccuracy) {
            case "PASSIVE": //do not request location flux
                //Only receives updates from other applications
                locationRequest.setPriority(LocationRequest.PRIORITY_NO_POWER);
                break;
            case "LOW": //low power; medium/coarse accuracy - city level
                locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
                break;
            case "BALANCED":
                locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                break;

            case "HIGH":
                // HIGH without fine permission falls through to the default, so it gets balanced
                // priority; values not listed here get balanced priority as well.
                if (hasPermissionFineLocation) { //GPS
                    locationRequest.setPriority(com.google.android.gms.location.LocationRequest.PRIORITY_HIGH_ACCURACY);
                    break;
                } //else balanced
            default:
                locationRequest.setPriority(com.google.android.gms.location.LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        }

        // Asks for a single update; 30000L is the interval in milliseconds, that is 30 seconds.
        locationRequest.setNumUpdates(1);
        locationRequest.setInterval(30000L);
    }

    public void stop() {
        stopUpdates();
    }

    public Location getLocation() {
        return location;
    }
    public LocationFinder.LocationStatus getStatus() {
        // A stored fix overrides any status left by setup, including an error.
        return hasLocation ? LocationFinder.LocationStatus.OK : status;
    }
}
