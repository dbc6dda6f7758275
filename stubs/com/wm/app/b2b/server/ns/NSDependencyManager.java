/*
 * Stand-in for the integration server's API: finds the services that a flow service references
 * from its invoke steps, each with the services that it references in turn.
 */
package com.wm.app.b2b.server.ns;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.BaseService;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.flow.FlowElement;
import com.wm.lang.flow.FlowInvoke;
import com.wm.lang.ns.DependencyManager;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSServiceType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NSDependencyManager implements DependencyManager {

    private static final NSDependencyManager instance = new NSDependencyManager();

    public static class NSFilter {

        public static NSFilter create()
        {
            return new NSFilter();
        }
    }

    public static DependencyManager current()
    {
        return instance;
    }

    /**
     * Returns reference, the list of referenced services, or null for an unknown service.
     */
    @Override
    public IData getReferenced(NSName name, NSFilter filter)
    {
        BaseService service = Namespace.getService(name);
        if(service == null) return null;
        Set<String> seen = new HashSet<String>();
        seen.add(name.getFullName());
        return IDataFactory.create(new Object[][] { { "reference", references(service, seen) } });
    }

    /**
     * Each reference is named "package/service", or the bare service name when the service is not
     * in the namespace; a service already listed is not followed again.
     */
    private static IData[] references(BaseService service, Set<String> seen)
    {
        List<IData> list = new ArrayList<IData>();
        if(service.getFlow() != null) collect(service.getFlow(), list, seen);
        return list.toArray(new IData[0]);
    }

    private static void collect(FlowElement step, List<IData> list, Set<String> seen)
    {
        for(FlowElement node : step.getNodes()) {
            if(node instanceof FlowInvoke) {
                String name = ((FlowInvoke)node).getService();
                BaseService target = Namespace.getService(NSName.create(name));
                IDataMap reference = new IDataMap();
                reference.put("name", target == null ? name : target.getPackage().getName() + "/" + name);
                reference.put("type", target == null ? new NSServiceType("unknown") : target.getServiceType());
                if(target != null && seen.add(name)) {
                    reference.put("reference", references(target, seen));
                }
                list.add(reference.getIData());
            }
            collect(node, list, seen);
        }
    }
}
