/*
 * Fluent wrapper that builds a custom event with attributes and then logs it.
 */
package com.zennetro.moodthememanager.Utils.analytics;

import analytics.events.CustomEvent;
import analytics.events.EventClient;

public class AnalyticsEvent
{
    CustomEvent event;

    public AnalyticsEvent(String event)
    {
        this.event = new CustomEvent(event);
    }

    public AnalyticsEvent putParam(String key, String value)
    {
        event.putAttribute(key, value);
        // Returns this so calls can be chained before send().
        return this;
    }

    public void send(){
        // If no client instance exists, the event is silently dropped.
        if(EventClient.getInstance() != null)
                EventClient.getInstance().logCustom(event);
    }

}
