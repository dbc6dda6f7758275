/*
 * Stand-in for the integration server's API: the checked exception that invoke chain processors
 * may throw.
 */
package com.wm.util;

public class ServerException extends Exception {

    public ServerException(String message)
    {
        super(message);
    }

    public ServerException(Throwable cause)
    {
        super(cause);
    }
}
