package com.soltatra.kernel.util;

/**
 * A part of the service that the launcher starts and, in reverse order, shuts down.
 */
public interface Launchable
{
    void startup() throws Exception;

    void shutdown() throws Exception;
}
