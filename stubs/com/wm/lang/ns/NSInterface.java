/*
 * Stand-in for the integration server's API: a folder of the namespace.
 */
package com.wm.lang.ns;

import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataFactory;

import java.util.ArrayList;

public class NSInterface extends NSNode {

    /**
     * Lists the nodes directly in this folder that the given package holds, each as node_nsName;
     * null when there are none.
     */
    public IData[] getNodeList(Package pkg)
    {
        ArrayList<IData> list = new ArrayList<IData>();
        for(NSNode node : Namespace.current().getNodes()) {
            String name = node.getNSName().getFullName();
            if(name.startsWith(getNSName().getFullName() + ":") && node.getPackage().getName().equals(pkg.getName())) {
                list.add(IDataFactory.create(new Object[][] { { "node_nsName", name } }));
            }
        }
        return list.isEmpty() ? null : list.toArray(new IData[0]);
    }
}
