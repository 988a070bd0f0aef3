package com.soltatra.cypher;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Creates its sockets through another factory and enables exactly the given protocols on each.
 */
public class ConfigurableProtocolsSocketFactory extends DelegatingSSLSocketFactory
{
    private final String[] protocols;

    public ConfigurableProtocolsSocketFactory(SSLSocketFactory delegate, String[] protocols)
    {
        super(delegate);
        this.protocols = protocols;
    }

    @Override
    protected void configure(SSLSocket socket)
    {
        socket.setEnabledProtocols(protocols);
    }
}
