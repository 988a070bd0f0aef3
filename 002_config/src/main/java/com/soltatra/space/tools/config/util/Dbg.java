/*
 * Writes debug messages and exception stack traces to the console.
 */
package com.soltatra.space.tools.config.util;

class Dbg
{
    public static void trace(String msg)
    {
        System.out.println(msg);
    }

    public static void trace(Throwable e)
    {
        e.printStackTrace();
    }

    /**
     * Adds no newline, so consecutive chunks join on one line.
     */
    public static void out(String chunk)
    {
        System.out.print(chunk);
    }
}
