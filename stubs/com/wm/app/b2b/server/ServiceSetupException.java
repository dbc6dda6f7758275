/*
 * Stand-in for the integration server's API: a service could not be registered.
 */
package com.wm.app.b2b.server;

public class ServiceSetupException extends Exception {

    public ServiceSetupException(String message)
    {
        super(message);
    }
}
