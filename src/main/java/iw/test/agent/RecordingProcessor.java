/*
 * Hands every service invocation that passes through the invoke chain to record_.record, which
 * decides whether it is recorded. Each invocation gets its own id; record_ sees the start stage
 * before the rest of the chain runs, then the success stage, or the error stage with the
 * exception, which is then rethrown.
 */
package iw.test.agent;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.invoke.InvokeChainProcessor;
import com.wm.app.b2b.server.invoke.ServiceStatus;
import com.wm.data.IData;
import com.wm.util.ServerException;
import com.wm.util.UUID;

import java.util.Iterator;

public final class RecordingProcessor implements InvokeChainProcessor {

    private int hashSeed;

    public RecordingProcessor(int seed)
    {
        this.hashSeed = seed;
    }

    @Override
    public final boolean equals(Object other)
    {
        return other instanceof RecordingProcessor && ((RecordingProcessor)other).hashSeed == this.hashSeed;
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
        String invocationId = UUID.generate();
        record_.record(service, "start", invocationId, pipeline);

        try {
            if(chain.hasNext()) {
                ((InvokeChainProcessor)chain.next())
                    .process(chain, service, pipeline, serviceStatus);
            }
        } catch (ServerException | RuntimeException e) {
            record_.record(service, "error", invocationId, pipeline, e);
            throw e;
        }

        record_.record(service, "success", invocationId, pipeline);
    }
}
