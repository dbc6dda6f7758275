/*
 * Stand-in for the integration server's API: the error a service reports to its caller. It is a
 * ServerException, so the invoke chain hands it on.
 */
package com.wm.app.b2b.server;

public class ServiceException extends com.wm.util.ServerException {

    public ServiceException(String message)
    {
        super(message);
    }
}
