/*
 * Stand-in for the integration server's API: the ordered list of registered invoke chain
 * processors, followed in each chain by the step that runs the service.
 */
package com.wm.app.b2b.server.invoke;


import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class InvokeManager {

    private static final InvokeManager instance = new InvokeManager();
    private final List<InvokeChainProcessor> processors = new CopyOnWriteArrayList<InvokeChainProcessor>();

    public static InvokeManager getDefault()
    {
        return instance;
    }

    public void registerProcessor(InvokeChainProcessor processor)
    {
        processors.add(processor);
    }

    public void unregisterProcessor(InvokeChainProcessor processor)
    {
        processors.remove(processor);
    }

    public Iterator getChain()
    {
        List<InvokeChainProcessor> chain = new ArrayList<InvokeChainProcessor>(processors);
        chain.add((rest, service, pipeline, status) -> status.setReturnValue(service.invoke(pipeline)));
        return chain.iterator();
    }
}
