package com.soltatra.kernel.ext.rmi;

import com.soltatra.kernel.rmi.RemoteUtils;

import java.net.MalformedURLException;
import java.net.URL;

public class RmiUtils
{
    /**
     * The server's host and web port as they stand in its codebase URLs.
     */
    public static final String TW_SERVER_HOST = getTwServerHostSuitableForUrl();
    /**
     * Read once at class load. 8080 is used when the property is unset or not an integer.
     */
    public static final int RMI_CODEBASE_PORT = Integer.getInteger("webserver.http.port", 8080);

    /**
     * The server host, an IPv6 literal in brackets.
     */
    public static String getTwServerHostSuitableForUrl()
    {
        String host = RemoteUtils.getServerHostname();
        // For example, "fe80::1" becomes "[fe80::1]". An already bracketed host or a name without
        // ':' is unchanged.
        return host.indexOf(':') >= 0 && !host.startsWith("[") ? "[" + host + "]" : host;
    }

    /**
     * Each URL with the server host and web port that this install knows for the server.
     */
    public static URL[] overrideAddressAndPortInCodebaseUrls(URL[] urls)
    {
        // An empty input gives an empty array.
        URL[] result = new URL[urls.length];
        for (int i = 0; i < urls.length; i++)
        {
            try
            {
                // The host is looked up anew for each URL. Protocol and file (path plus query) are
                // kept, while user info and fragment are dropped.
                result[i] = new URL(urls[i].getProtocol(), getTwServerHostSuitableForUrl(), RMI_CODEBASE_PORT, urls[i].getFile());
            }
            catch (MalformedURLException e)
            {
                throw new IllegalArgumentException("Bad codebase URL " + urls[i], e);
            }
        }
        return result;
    }
}
