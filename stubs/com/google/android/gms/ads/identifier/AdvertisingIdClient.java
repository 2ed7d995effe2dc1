// Stand-in for the device's advertising-id service (part of the phone's store services, not here):
// the id is a random UUID made once and kept in this app's preferences, as a device keeps one.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient
{
    /**
     * The Play services call throws IllegalStateException on the main thread and can fail when the
     * services are missing; this stub never throws and runs on any thread.
     */
    public static Info getAdvertisingIdInfo(Context context) throws IOException
    {
        SharedPreferences prefs = context.getSharedPreferences("advertising_id", Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        if (id == null)
        {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("id", id).apply();
        }
        return new Info(id);
    }

    public static final class Info
    {
        private final String id;

        Info(String id)
        {
            this.id = id;
        }

        public String getId()
        {
            return id;
        }
    }
}
