/*
 * Stores the application context in a static field when the process starts, so code without a
 * Context can reach it through getContext().
 */
package com.zennetro.moodthememanager;

import android.app.Application;
import android.content.Context;

import analytics.events.EventClient;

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
        // The field is set only here, so getContext() returns null for anything that runs before
        // the application's onCreate.
        context = getApplicationContext();
    }

    public static Context getContext()
    {
        return context;
    }

    /**
     * Starts the analytics client that AnalyticsEvent.send() reports to.
     */
    public synchronized EventClient getTracker()
    {
        // Every call goes through EventClient.start; nothing is cached in this class.
        return EventClient.start(this);
    }
}
