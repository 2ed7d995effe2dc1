// Stand-in for the second analytics SDK's event client (a service that can't be had here): records
// each custom event to logcat, nothing more. getInstance() is null until start(Context) has started it.
package analytics.events;

import android.content.Context;
import android.util.Log;

public class EventClient
{
    private static EventClient instance;

    /** Starts the client once. */
    public static synchronized EventClient start(Context context)
    {
        if (instance == null)
            instance = new EventClient();
        return instance;
    }

    public static EventClient getInstance()
    {
        return instance;
    }

    /** Logs one custom event. */
    public void logCustom(CustomEvent event)
    {
        Log.i("AnswersEvent", event.toString());
    }
}
