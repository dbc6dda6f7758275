/*
 * Stand-in for the integration server's API: the error of a call to another server, naming the
 * class of the error raised there as its error type.
 */
package com.wm.app.b2b.client;

import com.wm.util.ServerException;

public class ServiceException extends ServerException {

    private final String errorType;

    public ServiceException(String errorType, String message)
    {
        super(message);
        this.errorType = errorType;
    }

    public String getErrorType()
    {
        return errorType;
    }
}
