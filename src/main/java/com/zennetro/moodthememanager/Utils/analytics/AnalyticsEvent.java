package com.zennetro.moodthememanager.Utils.analytics;

import com.d.a.a.r;

public class AnalyticsEvent
{
    r event;

    public AnalyticsEvent(String event)
    {
        this.event = new r(event);
    }

    public AnalyticsEvent putParam(String key, String param)
    {
        event.a(key, param);
        return this;
    }

    public void send(){
        // The event is dropped without error when no instance is returned.
        if(com.d.a.a.a_2.c() != null)
                com.d.a.a.a_2.c().a(event);
    }

}
