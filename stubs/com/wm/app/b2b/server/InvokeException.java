/*
 * Stand-in for the integration server's API: wraps an exception raised while invoking a service.
 */
package com.wm.app.b2b.server;

import com.wm.util.ServerException;

public class InvokeException extends ServerException {

    public InvokeException(Throwable cause)
    {
        super(cause);
    }
}
