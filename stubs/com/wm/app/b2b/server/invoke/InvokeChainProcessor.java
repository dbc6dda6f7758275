/*
 * Stand-in for the integration server's API: a step of the chain every service invocation passes
 * through. A processor hands the invocation on with chain.next(), or ends it by not doing so.
 */
package com.wm.app.b2b.server.invoke;

import com.wm.app.b2b.server.BaseService;
import com.wm.data.IData;
import com.wm.util.ServerException;

import java.util.Iterator;

public interface InvokeChainProcessor {

    void process(Iterator chain, BaseService service, IData pipeline, ServiceStatus status) throws ServerException;
}
