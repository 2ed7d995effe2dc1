// Stand-in for the product-analytics SDK's client (a service that can't be had here): records each
// event and user property to logcat, nothing more.
package com.a.a;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class a_2
{
    private static final a_2 instance = new a_2();

    public static a_2 a()
    {
        return instance;
    }

    /** Initialises the client with its API key. */
    public a_2 a(Context context, String apiKey)
    {
        Log.i("Analytics", "initialize " + apiKey);
        return this;
    }

    /** Starts tracking the application's sessions. */
    public a_2 a(Application application)
    {
        Log.i("Analytics", "track sessions of " + application.getPackageName());
        return this;
    }

    /** Logs one event with its properties. */
    public void a(String event, JSONObject properties)
    {
        Log.i("Analytics", "event " + event + " " + properties);
    }

    /** Sets user properties. */
    public void a(q properties)
    {
        Log.i("Analytics", "identify " + properties);
    }
}
