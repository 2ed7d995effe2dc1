/*
 * Coordinates location tracking through static state. startTracking admits one request at a time
 * through requestAllowed, creates the GpsLocationListener that writes latitude and longitude, and
 * runs a LocationUpdateTask on the UI thread. stopTracking unregisters the listener and reopens
 * the gate. The getters read the last values the listener stored, which are 0 before any fix and
 * after resetCoordinates.
 */
package com.zennetro.moodthememanager.Utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;

public class GpsTracker
{
    static LocationListener listener;

    /**
     * Guaranty that the location request are sequential and unique
     */
    private static boolean requestAllowed = true;

    static boolean restartPending = false;
    static double latitude = 0;
    static double longitude = 0;



    /* Starts listening for location updates, unless a request is already running.
     */
    public static void startTracking(Context context, boolean singleFix)
    {
        if(requestAllowed && context!=null)
        {
            // The gate closes before the task is posted, so repeated calls do nothing until
            // stopTracking, or resumeTracking with restartPending set, reopens it. context must be
            // an Activity because of the cast below.
            requestAllowed = false;
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            listener = new GpsLocationListener(context, singleFix);
            ((Activity)context).runOnUiThread(new LocationUpdateTask(context,  locationManager, singleFix));
        }
    }

    static public void stopTracking(Context context)
    {
        if (listener != null)
        {
            Log.d("GPSLog", "Stop listening");
            try
            {
                // The gate reopens before the permission check. A missing permission therefore
                // returns with the listener still set while new requests are already allowed.
                requestAllowed = true;
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                if(locationManager!=null)
                {
                    if (    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        ||  ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    {
                            return;
                    }
                    locationManager.removeUpdates(listener);
                }
                listener =null;
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    public static void resetCoordinates()
    {
        latitude = 0;
        longitude = 0;
    }

    public static void resumeTracking()
    {
        // Only reopens the gate; tracking starts again at the next startTracking call.
        if (restartPending)
        {
            requestAllowed = true;
        }
    }


    public static double getLatitude()
    {
        return latitude;
    }

    public static double getLongitude()
    {
        return longitude;
    }


}
