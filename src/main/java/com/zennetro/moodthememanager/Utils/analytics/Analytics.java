/*
 * Static helpers that send product analytics: events with a single property, and user properties
 * through identify.
 */
package com.zennetro.moodthememanager.Utils.analytics;

import analytics.product.ProductAnalytics;
import analytics.product.UserProperties;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Analytics
{

    public static void logEventWithValue(String event, String key, String value)
    {

        JSONObject properties = new JSONObject();
        // If put throws, the exception is swallowed and the event is still logged with an empty
        // properties object.
        try
        {
            properties.put(key, value);
        } catch (JSONException e)
        {
        }
        ProductAnalytics.getInstance().logEvent(event, properties);
    }

    public static void setUserProperty(String name, String value)
    {
        UserProperties properties = new UserProperties().set(name, value);
        ProductAnalytics.getInstance().identify(properties);
    }

}
