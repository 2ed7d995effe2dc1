// Stand-in for the second analytics SDK's custom event: a name with its attributes.
package analytics.events;

import java.util.LinkedHashMap;
import java.util.Map;

public class CustomEvent
{
    private final String name;
    private final Map<String, String> attributes = new LinkedHashMap<>();

    public CustomEvent(String name)
    {
        this.name = name;
    }

    /** Adds one attribute. */
    public CustomEvent putAttribute(String key, String value)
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
