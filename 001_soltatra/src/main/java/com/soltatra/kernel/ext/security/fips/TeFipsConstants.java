package com.soltatra.kernel.ext.security.fips;

public class TeFipsConstants
{
    /**
     * FIPS JSSE is wanted whenever FIPS mode is on.
     */
    public static boolean isFipsJsseEnabled()
    {
        // Re-reads the security property on every call; there is no separate JSSE switch.
        return CypherModuleAdapter.isFipsModeEnabled();
    }
}
