/*
 * Stand-in for the integration server's API: a service of the namespace, either a Java service,
 * a public static method taking the pipeline, or a flow service, a tree of steps that is kept and
 * not executed.
 */
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.lang.flow.FlowRoot;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSServiceType;
import com.wm.lang.ns.NSSignature;
import com.wm.util.ServerException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class BaseService extends NSService {

    private final NSSignature signature;
    private final Method method;
    private final FlowRoot flow;

    public BaseService(NSName name, NSSignature signature, Method method, FlowRoot flow)
    {
        setNSName(name);
        this.signature = signature;
        this.method = method;
        this.flow = flow;
    }

    public NSSignature getSignature()
    {
        return signature;
    }

    public FlowRoot getFlow()
    {
        return flow;
    }

    public NSServiceType getServiceType()
    {
        return new NSServiceType(flow == null ? "java" : "flow");
    }

    /**
     * Runs a Java service on the pipeline and hands on what it throws; a checked exception that is
     * not a ServerException is wrapped in one.
     */
    public IData invoke(IData pipeline) throws ServerException
    {
        if(method == null) {
            throw new ServiceException("Flow service " + getNSName() + " is not executed by this server");
        }
        try {
            method.invoke(null, pipeline);
            return pipeline;
        } catch (IllegalAccessException e) {
            throw new ServerException(e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if(cause instanceof RuntimeException) throw (RuntimeException)cause;
            if(cause instanceof Error) throw (Error)cause;
            if(cause instanceof ServerException) throw (ServerException)cause;
            throw new ServerException(cause);
        }
    }
}
