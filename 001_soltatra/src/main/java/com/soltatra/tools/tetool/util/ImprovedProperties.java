package com.soltatra.tools.tetool.util;

import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/**
 * Properties that store their keys in sorted order. Properties.store walks entrySet(), so a
 * sorted copy is handed out there.
 */
public class ImprovedProperties extends Properties
{
    @Override
    public Set<Map.Entry<Object, Object>> entrySet()
    {
        // A new sorted copy is made on each call. Keys must be mutually comparable, and changes to
        // the returned set do not reach these properties.
        TreeMap<Object, Object> sorted = new TreeMap<Object, Object>();
        for (Map.Entry<Object, Object> entry : super.entrySet())
        {
            sorted.put(entry.getKey(), entry.getValue());
        }
        return sorted.entrySet();
    }
}
