/*
 * Base for proxy selectors that wrap a previously installed default selector and offer host
 * checks: whether a URI targets this machine or the configured server host. Subclasses decide in
 * select; this class supplies a one-element NO_PROXY list, failure logging, and tracing enabled by
 * the tw.proxy.trace system property.
 */
package com.soltatra.space.bootstrap.proxy;

import com.soltatra.kernel.rmi.RemoteUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class AbstractProxySelector extends ProxySelector
{
    /**
     * System property names that subclasses read for the proxy host and port.
     */
    public static final String TW_PROXY_HOST_PROP = "tw.proxy.host";
    public static final String TW_PROXY_PORT_PROP = "tw.proxy.port";

    /**
     * Port used when tw.proxy.port is unset.
     */
    public static final int DEFAULT_PROXY_PORT = 1080;

    private ProxySelector m_defaultSelector;

    /**
     * Filled once in the constructor with NO_PROXY and handed out only as an unmodifiable view.
     */
    private List<Proxy> m_noProxies = new ArrayList<Proxy>(1);

    /**
     * Boolean.getBoolean is true only when the property equals "true", ignoring case; it is read
     * once when the class loads.
     */
    private static boolean TRACE = Boolean.getBoolean("tw.proxy.trace");


    /**
     * @param defaultSelector The default proxy selector.
     */
    public AbstractProxySelector(ProxySelector defaultSelector)
    {
        setDefaultSelector(defaultSelector);
        m_noProxies.add(Proxy.NO_PROXY);
    }

    public ProxySelector getDefaultSelector()
    {
        return m_defaultSelector;
    }

    protected void setDefaultSelector(ProxySelector defaultSelector)
    {
        m_defaultSelector = defaultSelector;
    }

    public List<Proxy> getNoProxies()
    {
        return Collections.unmodifiableList(m_noProxies);
    }

    /**
     * 'localhost' means the 127.0.0.1 loopback address or the localhost ip address, aka inet adapter address.
     *
     * @param uri The URI to check.
     *
     * @return True if the URI host is the localhost, False otherwise.
     */
    protected boolean isLocalHost(URI uri)
    {
        try
        {
            // Resolution may perform a DNS lookup. A URI with no host passes null, which
            // InetAddress resolves to the loopback address, so it counts as local.
            final InetAddress host = InetAddress.getByName(uri.getHost());
            return host.isLoopbackAddress() || InetAddress.getLocalHost().equals(host);
        }
        catch (UnknownHostException e)
        {
            // A failure from either lookup, including getLocalHost, lands here and the URI is
            // treated as not local.
            trace("Could not resolve host for " + uri + ": " + e.toString());
            return false;
        }
    }

    /**
     * @param uri The URI to check.
     *
     * @return True if the URI hostname is the server hostname.
     */
    protected boolean isServerHost(URI uri)
    {
        return areSameHost(uri.getHost(), RemoteUtils.getServerHostname());
    }

    protected boolean areSameHost(String h1, String h2)
    {
        // An exact string match returns without any lookup. Otherwise both names are resolved and
        // compared by address, so a name and its IP literal match when the name resolves to that
        // IP; an unresolvable name yields false.
        if (h1.equals(h2)) return true;

        try
        {
            InetAddress host1Addr = InetAddress.getByName(h1);
            InetAddress host2Addr = InetAddress.getByName(h2);

           return host1Addr.equals(host2Addr);
        }
        catch (UnknownHostException e)
        {
            return false;
        }
    }

    @Override
    public void connectFailed(URI uri, SocketAddress sa, IOException e)
    {
        trace("Connection failed to " + uri + " via " + sa);
        // The stack trace is printed whether or not tracing is enabled.
        e.printStackTrace(System.err);
    }

    protected static void trace(String msg)
    {
        // Trace messages go to stdout only when tw.proxy.trace is enabled.
        if (isTrace()) System.out.println("ProxySelector: " + msg);
    }

    public static boolean isTrace()
    {
        return TRACE;
    }
}
