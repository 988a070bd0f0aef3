package com.soltatra.kernel.bootstrap;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The results are serialized copies that run in the caller's JVM.
 */
public interface BootstrapableProvider extends Remote
{
    /**
     * One bootstrapable for each of the comma separated keys.
     */
    Bootstrapable[] getBootstrapables(String keys) throws RemoteException;
}
