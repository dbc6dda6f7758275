/*
 * Fires watch events for the service invocations that pass through the invoke chain while
 * watch.enabled is true. It runs the rest of the chain first; when that returns, the service's
 * success callbacks fire, and when it throws, its error callbacks fire with the exception, which
 * is then rethrown. watch.fireEvent adds the end callbacks in both cases.
 */
package iw.test.agent;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.invoke.InvokeChainProcessor;
import com.wm.app.b2b.server.invoke.ServiceStatus;
import com.wm.data.IData;
import com.wm.util.ServerException;

import java.util.Iterator;

public final class EventChainProcessor implements InvokeChainProcessor {

    private int hashSeed;

    public EventChainProcessor(int seed)
    {
        this.hashSeed = seed;
    }

    @Override
    public final boolean equals(Object other)
    {
        return other instanceof EventChainProcessor && ((EventChainProcessor)other).hashSeed == this.hashSeed;
    }

    @Override
    public final int hashCode()
    {
        return this.hashSeed;
    }

    @Override
    public final void process(
        Iterator chain, 
        BaseService service, 
        IData pipeline, 
        ServiceStatus serviceStatus) throws ServerException
    {
        String serviceName = service.getNSName().getFullName();

        try {
            if(chain.hasNext()) {
                ((InvokeChainProcessor)chain.next())
                    .process(chain, service, pipeline, serviceStatus);
            }
        } catch (ServerException | RuntimeException e) {
            if(watch.enabled == true) {
                watch.fireEvent(serviceName, "error", pipeline, e);
            }
            throw e;
        }

        if(watch.enabled == true) {
            watch.fireEvent(serviceName, "success", pipeline);
        }
    }
}
