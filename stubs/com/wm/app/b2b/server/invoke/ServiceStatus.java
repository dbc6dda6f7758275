/*
 * Stand-in for the integration server's API: the outcome of one invocation in the chain.
 */
package com.wm.app.b2b.server.invoke;

import com.wm.data.IData;

public class ServiceStatus {

    private IData returnValue;

    public IData getReturnValue()
    {
        return returnValue;
    }

    public void setReturnValue(IData returnValue)
    {
        this.returnValue = returnValue;
    }
}
