/*
 * Fetches the advertising id on a background thread and, back on the main thread, stores it as the
 * analytics user property advertising_id.
 */
package com.zennetro.moodthememanager;

import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.zennetro.moodthememanager.Utils.analytics.Analytics;

import java.io.IOException;

/**
 * Reads the device's advertising id off the main thread and hands it to analytics as a user property.
 */
class AdvertisingIdTask extends AsyncTask<Void, Void, String>
{
    private final MainActivity activity;

    AdvertisingIdTask(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    protected String doInBackground(Void... params)
    {
        try
        {
            // getAdvertisingIdInfo blocks while it asks Play services for the id and is not
            // allowed on the main thread, which is why the call sits in doInBackground.
            return AdvertisingIdClient.getAdvertisingIdInfo(activity.getApplicationContext()).getId();
        }
        catch (IOException e)
        {
            return null;
        }
    }

    @Override
    protected void onPostExecute(String advertisingId)
    {
        // An IOException in the lookup arrives here as null, and then no property is set at all.
        if (advertisingId != null)
            Analytics.setUserProperty("advertising_id", advertisingId);
    }
}
