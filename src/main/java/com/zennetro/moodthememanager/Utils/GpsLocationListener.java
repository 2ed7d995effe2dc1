/*
 * Receives location fixes and copies each into GpsTracker's shared static latitude and longitude.
 * It also saves both to the default shared preferences so the last position survives a restart.
 * With singleFix set, the first fix also stops tracking; the status and provider callbacks only
 * log.
 */
package com.zennetro.moodthememanager.Utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * Listener for GPS Location event
 */
final class GpsLocationListener implements LocationListener
{
    final Context context;
    final boolean singleFix;

    GpsLocationListener(Context context, boolean singleFix) {
        this.context = context;
        this.singleFix = singleFix;
    }
    @Override
    public void onLocationChanged(Location location)
    {
        Log.d("GPSLog", "UPDATE: Latitude: " + location.getLatitude() + " - Longitude: " + location.getLongitude());
        GpsTracker.latitude = location.getLatitude();
        GpsTracker.longitude = location.getLongitude();


        // SharedPreferences has no double type, so the coordinates are stored as raw long bits and
        // must be read back with Double.longBitsToDouble. commit writes synchronously.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("gps_last_latitude", Double.doubleToRawLongBits(GpsTracker.latitude)).commit();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("gps_last_longitude", Double.doubleToRawLongBits(GpsTracker.longitude)).commit();
        if(singleFix)
        {
            // stopTracking reopens GpsTracker's request gate, so a later startTracking call can
            // run.
            GpsTracker.stopTracking(context);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
        Log.d("GPSLog", "Status Changed " + provider + " -- " + status + " " + extras);

    }

    @Override
    public void onProviderEnabled(String provider)
    {
        Log.d("GPSLog", "Provider Enabled " + provider);
    }

    @Override
    public void onProviderDisabled(String provider)
    {
        Log.d("GPSLog", "Provider Disabled " + provider);
    }
}
