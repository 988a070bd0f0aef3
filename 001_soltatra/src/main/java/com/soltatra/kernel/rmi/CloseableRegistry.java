package com.soltatra.kernel.rmi;

import com.soltatra.kernel.util.Launchable;

import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

/**
 * The RMI registry of this process, on the local services port, as a launchable that can be shut
 * down again.
 */
public class CloseableRegistry implements Launchable
{
    private static final CloseableRegistry INSTANCE = new CloseableRegistry();

    private Registry m_registry;

    public static CloseableRegistry getInstance()
    {
        return INSTANCE;
    }

    public synchronized void startup() throws Exception
    {
        // Each call creates a new registry on the local port; calling it twice without shutdown
        // asks for a second registry there.
        m_registry = LocateRegistry.createRegistry(RemoteUtils.getLocalServicePort());
    }

    public synchronized void shutdown() throws Exception
    {
        if (m_registry != null)
        {
            // With force true, unexporting happens even during calls in progress. Clearing the
            // field makes a repeated shutdown do nothing.
            UnicastRemoteObject.unexportObject(m_registry, true);
            m_registry = null;
        }
    }
}
