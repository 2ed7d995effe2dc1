package com.zennetro.moodthememanager;

import android.app.Application;
import android.content.Context;

import com.d.a.a.a_2;

/**
 * Keeps the application context for the static getContext() used across the app.
 */
public class MoodThemeApplication extends Application
{
    private static Context context;

    @Override
    public void onCreate()
    {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext()
    {
        return context;
    }

    /**
     * Starts the analytics client that AnalyticsEvent.send() reports to.
     */
    public synchronized a_2 getTracker()
    {
        return a_2.a(this);
    }
}
