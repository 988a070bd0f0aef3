package com.soltatra.kernel.ext.security;

/**
 * Holds only the flag; BootstrapAdmin.SERVER copies it.
 */
public class TripwireSecurityManager
{
    /**
     * True in a server's JVM (started with -Dtw.server=true); read once at class load.
     */
    public static final boolean SERVER = Boolean.getBoolean("tw.server");
}
