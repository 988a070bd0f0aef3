package com.soltatra.kernel.ext.security.channel.exception;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * A sideband servlet request that failed; the message gives the URL and the HTTP status.
 */
public class SidebandServletException extends IOException
{
    public SidebandServletException(HttpURLConnection connection, Exception cause)
    {
        super("The sideband servlet at " + connection.getURL() + " answered " + getStatus(connection), cause);
    }

    private static String getStatus(HttpURLConnection connection)
    {
        try
        {
            // getResponseCode can fail, for example when no response arrived; the message then
            // carries that error instead of a status.
            return "HTTP " + connection.getResponseCode();
        }
        catch (IOException e)
        {
            return "no HTTP status (" + e.getMessage() + ")";
        }
    }
}
