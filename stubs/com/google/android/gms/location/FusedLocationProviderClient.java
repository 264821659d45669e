// Stand-in for Play services' com.google.android.gms.location.FusedLocationProviderClient (Play services are not
// available here): the last location is the newest last known fix of android.location.LocationManager's enabled providers.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class FusedLocationProviderClient {
    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    /** Throws SecurityException without a location permission, as LocationManager does. */
    public Task<Location> getLastLocation() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        TaskCompletionSource<Location> source = new TaskCompletionSource<>();
        source.setResult(newest);
        return source.getTask();
    }
}
