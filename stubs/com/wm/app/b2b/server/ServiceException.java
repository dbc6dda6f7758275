/*
 * Stand-in for the integration server's API: the error a service reports to its caller. Services
 * throw it without declaring it, so here it is unchecked.
 */
package com.wm.app.b2b.server;

public class ServiceException extends RuntimeException {

    public ServiceException(String message)
    {
        super(message);
    }
}
