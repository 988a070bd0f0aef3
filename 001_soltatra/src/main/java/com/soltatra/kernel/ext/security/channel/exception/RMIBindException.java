package com.soltatra.kernel.ext.security.channel.exception;

import java.rmi.RemoteException;

/**
 * A service that the server's RMI registry does not hold.
 */
public class RMIBindException extends RemoteException
{
    public RMIBindException(String message, Throwable cause)
    {
        // RemoteException also keeps the cause in its detail field and appends it to the message.
        super(message, cause);
    }
}
