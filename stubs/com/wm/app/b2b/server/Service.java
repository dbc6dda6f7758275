/*
 * Stand-in for the integration server's API: invokes a service by name through the invoke chain,
 * on this thread or on a new one.
 */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.invoke.InvokeChainProcessor;
import com.wm.app.b2b.server.invoke.InvokeManager;
import com.wm.app.b2b.server.invoke.ServiceStatus;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.util.JournalLogger;

import java.util.Iterator;

public class Service {

    /**
     * Puts the service on the thread's call stack and hands it with the input to the first
     * processor of the chain; the last one runs the service. Returns the pipeline that the chain
     * set, or else the input.
     */
    public static IData doInvoke(NSName name, IData input) throws Exception
    {
        BaseService service = lookup(name);
        InvokeState state = InvokeState.getCurrentState();
        state.getCallStack().push(service);
        try {
            ServiceStatus status = new ServiceStatus();
            Iterator chain = InvokeManager.getDefault().getChain();
            ((InvokeChainProcessor)chain.next()).process(chain, service, input, status);
            return status.getReturnValue() == null ? input : status.getReturnValue();
        } finally {
            state.getCallStack().pop();
        }
    }

    /**
     * Starts the invocation on a new thread in the given session; an unknown service fails at once,
     * any later error goes to the journal.
     */
    public static Thread doThreadInvoke(NSName name, Session session, IData input) throws ServiceException
    {
        lookup(name);
        Thread thread = new Thread(() -> {
            InvokeState.getCurrentState().setSession(session);
            try {
                doInvoke(name, input);
            } catch (Exception e) {
                JournalLogger.log(3, 90, 1, "Thread invoke of " + name + " failed: " + e);
            }
        });
        thread.start();
        return thread;
    }

    private static BaseService lookup(NSName name) throws ServiceException
    {
        BaseService service = Namespace.getService(name);
        if(service == null) {
            throw new ServiceException("Service not found: " + name);
        }
        return service;
    }
}
