// Stand-in for the second analytics SDK's custom event: a name with its attributes.
package com.d.a.a;

import java.util.LinkedHashMap;
import java.util.Map;

public class r
{
    private final String name;
    private final Map<String, String> attributes = new LinkedHashMap<>();

    public r(String name)
    {
        this.name = name;
    }

    /** Adds one attribute. */
    public r a(String key, String value)
    {
        attributes.put(key, value);
        return this;
    }

    @Override
    public String toString()
    {
        return name + " " + attributes;
    }
}
