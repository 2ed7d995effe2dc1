// Stand-in for the product-analytics SDK's client (a service that can't be had here): records each
// event and user property to logcat, nothing more.
package analytics.product;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class ProductAnalytics
{
    private static final ProductAnalytics instance = new ProductAnalytics();

    public static ProductAnalytics getInstance()
    {
        return instance;
    }

    /** Initialises the client with its API key. */
    public ProductAnalytics initialize(Context context, String apiKey)
    {
        Log.i("Analytics", "initialize " + apiKey);
        return this;
    }

    /** Starts tracking the application's sessions. */
    public ProductAnalytics trackSessions(Application application)
    {
        Log.i("Analytics", "track sessions of " + application.getPackageName());
        return this;
    }

    /** Logs one event with its properties. */
    public void logEvent(String event, JSONObject properties)
    {
        Log.i("Analytics", "event " + event + " " + properties);
    }

    /** Sets user properties. */
    public void identify(UserProperties properties)
    {
        Log.i("Analytics", "identify " + properties);
    }
}
