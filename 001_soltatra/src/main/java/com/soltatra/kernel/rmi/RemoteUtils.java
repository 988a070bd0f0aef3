package com.soltatra.kernel.rmi;

/**
 * The host and ports of the RMI services, from the settings of this install.
 */
public class RemoteUtils
{
    public static final int DEFAULT_SERVICES_PORT = 9898;

    public static String getServerHostname()
    {
        return System.getProperty("tw.server.host", "localhost");
    }

    public static int getServerServicePort()
    {
        // The server and local ports are separate properties, both defaulting to 9898. A
        // non-numeric value also gives the default.
        return Integer.getInteger("tw.server.port", DEFAULT_SERVICES_PORT);
    }

    public static int getLocalServicePort()
    {
        return Integer.getInteger("tw.local.port", DEFAULT_SERVICES_PORT);
    }
}
