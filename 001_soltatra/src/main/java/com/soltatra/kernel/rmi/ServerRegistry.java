/*
 * Resolves a remote service by asking the RMI registry on the configured server host and port for
 * the binding named after the interface's fully qualified class name. Host and port are read from
 * RemoteUtils on every call, so changed system properties take effect on the next lookup. Failures
 * keep the target in the exception. An unbound name becomes an RMIBindException. A refused
 * connection is wrapped with an rmi: URL that serves only to name the target.
 */
package com.soltatra.kernel.rmi;

import com.soltatra.kernel.ext.security.channel.exception.ConnectExceptionWithUrlInfo;
import com.soltatra.kernel.ext.security.channel.exception.RMIBindException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.rmi.ConnectException;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;

/**
 * Looks the server's services up in its RMI registry, by the name of their interface.
 */
public class ServerRegistry
{
    private static final ServerRegistry INSTANCE = new ServerRegistry();

    public static ServerRegistry getInstance()
    {
        return INSTANCE;
    }

    public Remote getService(Class<? extends Remote> serviceInterface) throws RemoteException
    {
        String host = RemoteUtils.getServerHostname();
        int port = RemoteUtils.getServerServicePort();
        String name = serviceInterface.getName();
        try
        {
            // getRegistry only builds a local stub and does not connect; the network is first used
            // by lookup, which is where a ConnectException comes from.
            return LocateRegistry.getRegistry(host, port).lookup(name);
        }
        catch (NotBoundException e)
        {
            throw new RMIBindException("The server at " + host + ":" + port + " offers no " + name, e);
        }
        catch (ConnectException e)
        {
            throw new RemoteException(e.getMessage(), new ConnectExceptionWithUrlInfo(registryUrl(host, port, name), "the service " + name, e));
        }
    }

    /**
     * The rmi: URL of the service; it names the service and is never opened.
     */
    private static URL registryUrl(String host, int port, String name) throws RemoteException
    {
        try
        {
            return new URL("rmi", host, port, "/" + name, new URLStreamHandler()
            {
                protected URLConnection openConnection(URL url) throws IOException
                {
                    throw new IOException("RMI URLs are not opened");
                }
            });
        }
        catch (MalformedURLException e)
        {
            throw new RemoteException("Bad server address " + host + ":" + port, e);
        }
    }
}
