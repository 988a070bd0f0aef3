/*
 * Reads numeric system properties with a caller's fallback, and boolean ones through
 * Boolean.getBoolean.
 */
package com.soltatra.kernel.util;

/**
 * Typed reads of system properties; a missing or malformed value gives the default.
 */
public class ConstUtil
{
    public static long getLong(String name, long defaultValue)
    {
        try
        {
            // An unset property reads as the empty string, which fails to parse and so also yields
            // the default; whitespace around a value is trimmed first.
            return Long.parseLong(System.getProperty(name, "").trim());
        }
        catch (NumberFormatException e)
        {
            return defaultValue;
        }
    }

    public static int getInt(String name, int defaultValue)
    {
        // The cast narrows without a range check, so 2147483648 wraps to -2147483648.
        return (int) getLong(name, defaultValue);
    }

    public static double getDouble(String name, double defaultValue)
    {
        try
        {
            return Double.parseDouble(System.getProperty(name, "").trim());
        }
        catch (NumberFormatException e)
        {
            return defaultValue;
        }
    }

    public static boolean getBoolean(String name)
    {
        // True only for a value equal to true ignoring case; unset is false.
        return Boolean.getBoolean(name);
    }
}
