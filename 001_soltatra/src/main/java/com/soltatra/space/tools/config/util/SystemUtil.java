/*
 * Reports whether the JVM runs on Windows or HP-UX by testing the lowercased os.name system
 * property for a prefix. Each answer is cached in a static Boolean on first call, so later calls
 * skip the lookup.
 */
package com.soltatra.space.tools.config.util;

class SystemUtil
{
    private static Boolean mIsWindows;
    private static Boolean mIsHpux;

    /**
     * Returns true if Windows, false otherwise
     */
    public static boolean isWindows()
    {
        if (mIsWindows == null)
        {
            // Example: "Windows Server" lowercases to "windows server" and matches.
            String os = System.getProperty("os.name").toLowerCase();
            if (os.startsWith("windows"))
            {
                mIsWindows = true;
            }
            else
            {
                mIsWindows = false;
            }
        }

        return mIsWindows;
    }

    /**
     * Returns true if HP-UX, false otherwise
     */
    public static boolean isHpux()
    {
        if (mIsHpux == null)
        {
            String os = System.getProperty("os.name").toLowerCase();
            mIsHpux = os.startsWith("hp-ux");
        }

        return mIsHpux;
    }
}
