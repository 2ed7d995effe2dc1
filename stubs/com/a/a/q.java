// Stand-in for the product-analytics SDK's user-property set: collects the properties to be logged.
package com.a.a;

import org.json.JSONException;
import org.json.JSONObject;

public class q
{
    private final JSONObject properties = new JSONObject();

    /** Sets one property. */
    public q a(String key, String value)
    {
        try
        {
            properties.put(key, value);
        }
        catch (JSONException e)
        {
        }
        return this;
    }

    @Override
    public String toString()
    {
        return properties.toString();
    }
}
