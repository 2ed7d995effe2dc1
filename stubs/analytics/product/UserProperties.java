// Stand-in for the product-analytics SDK's user-property set: collects the properties to be logged.
package analytics.product;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProperties
{
    private final JSONObject properties = new JSONObject();

    /** Sets one property. */
    public UserProperties set(String key, String value)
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
