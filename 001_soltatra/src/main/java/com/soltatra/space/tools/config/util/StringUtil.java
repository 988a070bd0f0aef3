package com.soltatra.space.tools.config.util;

public class StringUtil
{
    /**
     * Joins the parts with the separator between them.
     */
    public static String asSingleString(String[] parts, String separator)
    {
        // A null element becomes "null"; a null array throws NullPointerException.
        return String.join(separator, parts);
    }
}
