package com.soltatra.kernel.ext.security.channel.exception;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URL;

/**
 * A failed connection whose message names the URL and what was being tried.
 */
public class ConnectExceptionWithUrlInfo extends ConnectException
{
    public ConnectExceptionWithUrlInfo(URL url, String what, IOException cause)
    {
        super("Unable to connect to " + url + " for " + what + ": " + cause.getMessage());
        // ConnectException has no constructor taking a cause, so the cause is attached here.
        initCause(cause);
    }
}
