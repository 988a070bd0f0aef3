/*
 * Routes connections to the server host through a SOCKS proxy when the tw.proxy.host system
 * property is set. initialize installs the SOCKS authenticator, then replaces the JVM-wide default
 * ProxySelector with one that wraps the previous default. select sends non-local server-host URIs
 * to the SOCKS proxy and leaves the rest to the wrapped selector, or to no proxy when none was
 * installed.
 */
package com.soltatra.space.bootstrap.proxy;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

public class AgentProxySelector extends AbstractProxySelector
{
    /**
     * Holds the single SOCKS proxy entry, returned directly from select.
     */
    protected ArrayList<Proxy> m_proxies = new ArrayList<Proxy>(1);


    public AgentProxySelector(ProxySelector defaultSelector, InetSocketAddress addr)
    {
        super(defaultSelector);
        m_proxies.add(new Proxy(Proxy.Type.SOCKS, addr));
    }

    public static void initialize() throws IOException, GeneralSecurityException
    {
        String proxyHost = System.getProperty(TW_PROXY_HOST_PROP);
        if (proxyHost != null)
        {
            // The authenticator is installed before the selector, so credentials are in place
            // before any connection goes through the proxy.
            SpaceAuthenticator.install();

        	// Falls back to 1080 when the property is missing or not a valid integer.
        	Integer proxyPort = Integer.getInteger(TW_PROXY_PORT_PROP, DEFAULT_PROXY_PORT);

        	// The InetSocketAddress constructor tries to resolve the proxy host right away.
        	InetSocketAddress addr = new InetSocketAddress(proxyHost, proxyPort);
        	ProxySelector.setDefault(new AgentProxySelector(ProxySelector.getDefault(), addr));

            System.out.println("Communicating with server via SOCKS proxy " + proxyHost + ":" + proxyPort);
        }
        else
        {
            trace("No SOCKS proxy configured");
        }
    }

    protected boolean uriShouldBeProxied(URI uri)
    {
        // A loopback or local-address URI is never proxied, even when it names the server host.
        return !isLocalHost(uri) && isServerHost(uri);
    }

    @Override
    public List<Proxy> select(URI uri)
    {
        if (uriShouldBeProxied(uri))
        {
            trace("Selected proxy for: " + uri);
            return m_proxies;
        }
        else if (getDefaultSelector() != null)
        {
            // URIs that are not for the server host keep whatever proxy choice was in effect
            // before initialize ran.
            trace("Delegating to default selector for: " + uri);
            return getDefaultSelector().select(uri);
        }
        else
        {
            trace("Selected NO proxy for: " + uri);
            return getNoProxies();
        }
    }

}
