package com.soltatra.space.kernel;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class SpaceKernelConfig
{
    private static final SpaceKernelConfig INSTANCE = new SpaceKernelConfig();

    public static SpaceKernelConfig getInstance()
    {
        return INSTANCE;
    }

    /**
     * This host's canonical name, or "localhost" when the local host cannot be resolved.
     */
    public String getLocalFqdn()
    {
        try
        {
            // When the reverse lookup fails, getCanonicalHostName returns the address as text
            // instead of throwing, so only an unresolvable local host reaches the fallback.
            return InetAddress.getLocalHost().getCanonicalHostName();
        }
        catch (UnknownHostException e)
        {
            return "localhost";
        }
    }
}
