package com.zennetro.moodthememanager.Utils.analytics;

import com.a.a.q;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Analytics
{

    public static void logEventWithValue(String event, String key, String value)
    {

        JSONObject properties = new JSONObject();
        try
        {
            // A failed put is ignored, and the event is still sent, possibly without properties.
            properties.put(key, value);
        } catch (JSONException e)
        {
        }
        com.a.a.a_2.a().a(event, properties);
    }

    public static void setUserProperty(String name, String value)
    {
        q properties = new q().a(name, value);
        com.a.a.a_2.a().a(properties);
    }

}
