/*
 * Writes all system properties to the given stream, one key=value per line in key order.
 */
package com.soltatra.kernel.util;

import java.io.PrintStream;
import java.util.Properties;
import java.util.TreeSet;

public class PropertyDumper
{
    /**
     * Prints every system property as key=value, sorted by key.
     */
    public static void dumpProperties(PrintStream out)
    {
        Properties props = System.getProperties();
        // stringPropertyNames leaves out entries whose key or value is not a String; the TreeSet
        // gives the order.
        for (String key : new TreeSet<String>(props.stringPropertyNames()))
        {
            out.println(key + "=" + props.getProperty(key));
        }
    }
}
