// Stand-in for the second analytics SDK's event client (a service that can't be had here): records
// each custom event to logcat, nothing more. c() is null until a(Context) has started it.
package com.d.a.a;

import android.content.Context;
import android.util.Log;

public class a_2
{
    private static a_2 instance;

    /** Starts the client once. */
    public static synchronized a_2 a(Context context)
    {
        if (instance == null)
            instance = new a_2();
        return instance;
    }

    public static a_2 c()
    {
        return instance;
    }

    /** Logs one custom event. */
    public void a(r event)
    {
        Log.i("AnswersEvent", event.toString());
    }
}
