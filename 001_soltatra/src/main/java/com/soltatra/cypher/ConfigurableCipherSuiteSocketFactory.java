package com.soltatra.cypher;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Creates its sockets through another factory and enables exactly the given cipher suites on each.
 */
public class ConfigurableCipherSuiteSocketFactory extends DelegatingSSLSocketFactory
{
    private final String[] suites;

    public ConfigurableCipherSuiteSocketFactory(SSLSocketFactory delegate, String[] suites)
    {
        super(delegate);
        this.suites = suites;
    }

    @Override
    protected void configure(SSLSocket socket)
    {
        socket.setEnabledCipherSuites(suites);
    }

    @Override
    public String[] getDefaultCipherSuites()
    {
        return suites.clone();
    }
}
