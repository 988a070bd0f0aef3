/*
 * Wraps another SSL socket factory so that every socket it creates has its enabled protocols set
 * to one fixed list. Each createSocket overload passes its arguments unchanged to the delegate and
 * runs the result through configured. The cipher suite queries answer straight from the delegate.
 * The delegate and the protocol array are set once in the constructor and shared by all sockets.
 */
package com.soltatra.cypher;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Creates its sockets through another factory and enables exactly the given protocols on each.
 */
public class ConfigurableProtocolsSocketFactory extends SSLSocketFactory
{
    private final SSLSocketFactory delegate;
    /**
     * Kept by reference, not copied, so later changes to the caller's array reach sockets created
     * afterwards.
     */
    private final String[] protocols;

    public ConfigurableProtocolsSocketFactory(SSLSocketFactory delegate, String[] protocols)
    {
        this.delegate = delegate;
        this.protocols = protocols;
    }

    /**
     * Relies on the delegate returning SSLSocket instances. setEnabledProtocols replaces the
     * socket's enabled list rather than adding to it, and rejects an unsupported protocol name
     * with IllegalArgumentException.
     */
    private Socket configured(Socket socket)
    {
        ((SSLSocket) socket).setEnabledProtocols(protocols);
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites()
    {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites()
    {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException
    {
        return configured(delegate.createSocket());
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
    {
        return configured(delegate.createSocket(socket, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException
    {
        return configured(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException
    {
        return configured(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException
    {
        return configured(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException
    {
        return configured(delegate.createSocket(address, port, localAddress, localPort));
    }
}
