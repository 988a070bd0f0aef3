/*
 * Remote interface whose single method returns an array of codebase URLs.
 */
package com.soltatra.kernel.bootstrap;

import java.net.URL;
import java.rmi.Remote;
import java.rmi.RemoteException;

public interface RmiCodebaseProvider extends Remote
{
    URL[] getRmiCodebaseUrls() throws RemoteException;
}
