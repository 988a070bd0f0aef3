/*
 * Prints a Properties object to standard output, one key=value line per entry, sorted by key
 * through a TreeMap and framed by begin and end marker lines.
 */
package com.soltatra.tools.tetool.crypto.legacybc;

import java.util.Properties;
import java.util.TreeMap;

class ConfigUtils
{
    public static void dumpProperties(Properties props)
    {
        TreeMap<Object, Object> sortedProps = new TreeMap<Object, Object>();
        sortedProps.putAll(props);

        System.out.println("----- properties : begin -----");
        for (Object key : sortedProps.keySet()) {
            System.out.println(key + "=" + sortedProps.get(key));
        }
        System.out.println("----- properties : end -----");
    }
}
