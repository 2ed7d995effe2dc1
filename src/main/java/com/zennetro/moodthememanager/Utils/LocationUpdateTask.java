/*
 * Runs once to start location tracking for the shared GpsTracker state. When a permission is
 * missing it asks the Activity for it and stops. Otherwise it clears the pending-restart flag,
 * stores a cached position and registers for updates. Stored coordinates go both into GpsTracker's
 * static fields and, as raw double bits, into default shared preferences. Any exception is logged
 * and ends the run.
 */
package com.zennetro.moodthememanager.Utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

/**
 * Checks both location permissions, seeds GpsTracker with a cached fix (unless singleFix), then
 * subscribes GpsTracker.listener to each available provider.
 */
final class LocationUpdateTask implements Runnable {
    final Context context;
    final LocationManager locationManager;
    final boolean singleFix;

    LocationUpdateTask(Context context, LocationManager locationManager,
                       boolean singleFix) {
        this.context = context;
        this.locationManager = locationManager;
        this.singleFix = singleFix;
    }

    public void run() {
        Log.d("GPSLog", "Init");
        try {
            // Fine location is checked first; when it is missing only it is requested, with
            // request code 0, and the run ends, so coarse location is checked on a later run.
            int permission = ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION);
            if(permission != PackageManager.PERMISSION_GRANTED) {
                Log.d("GPSLog", "Error with GPS ACCESS_FINE_LOCATION Permissions");
                // Stays true until a run gets past both permission checks.
                GpsTracker.restartPending= true;
                // The context must be an Activity here; any other kind makes the cast throw, which
                // the catch below only logs.
                ActivityCompat.requestPermissions(((Activity)this.context), new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        0 );
                return;
            }

        permission = ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_COARSE_LOCATION);
            if(permission != PackageManager.PERMISSION_GRANTED) {
                Log.d("GPSLog", "Error with GPS ACCESS_COARSE_LOCATION Permissions");
                GpsTracker.restartPending= true;
                // Request code 1 tells the coarse request apart from the fine one in the
                // permission result.
                ActivityCompat.requestPermissions(((Activity)this.context), new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        1 );
                return;
            }

            // Both permissions are granted from here on.
            GpsTracker.restartPending= false;

            // The network fix is preferred. The GPS cached fix is read only when the network
            // provider is absent or has no fix. With singleFix set, the fix is only checked
            // and logged, not stored.
            if (this.locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER) &&
                    this.locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)!=null) {
                Log.d("GPSLog", "NETWORK_PROVIDER last position");
                if(!this.singleFix) {
                    GpsTracker.latitude = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER).getLatitude();
                    GpsTracker.longitude = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER).getLongitude();
                    // Stored as raw long bits, so readers must decode with
                    // Double.longBitsToDouble; each commit writes synchronously and separately.
                    PreferenceManager.getDefaultSharedPreferences(context).edit()
                            .putLong("gps_last_latitude", Double.doubleToRawLongBits(GpsTracker.latitude))
                            .commit();
                    PreferenceManager.getDefaultSharedPreferences(context).edit()
                            .putLong("gps_last_longitude", Double.doubleToRawLongBits(GpsTracker.longitude))
                            .commit();
                }
            } else if (this.locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER) &&
                    this.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)!=null) {
                Log.d("GPSLog", "GPS_PROVIDER last position");
                if(!this.singleFix) {
                    // Same storage as the network branch, taken from the GPS provider's cached
                    // fix.
                    GpsTracker.latitude = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER).getLatitude();
                    GpsTracker.longitude = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER).getLongitude();
                    PreferenceManager.getDefaultSharedPreferences(context).edit()
                            .putLong("gps_last_latitude", Double.doubleToRawLongBits(GpsTracker.latitude))
                            .commit();
                    PreferenceManager.getDefaultSharedPreferences(context).edit()
                            .putLong("gps_last_longitude", Double.doubleToRawLongBits(GpsTracker.longitude))
                            .commit();
                }
            }

            // With singleFix, updates are requested with no minimum time or distance.
            // Otherwise the minimum is 1,800,000 ms (30 minutes) and 5000 m. Both providers feed
            // the same listener.
            if(this.locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                // Updates are requested from every available provider, whichever cached fix was
                // used above.
                this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        this.singleFix ? 0 : 1800000 , this.singleFix ? 0 : 5000 , GpsTracker.listener);
            }
            if(this.locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                this.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                        this.singleFix ? 0 : 1800000 , this.singleFix ? 0 : 5000 , GpsTracker.listener);
            }

        } catch (Exception ex) {
            // Catches everything, including security and cast failures; the run then ends with no
            // retry.
            Log.d("GPSLog", "Error Exception: " + ex.getMessage());
        }

    }
}
