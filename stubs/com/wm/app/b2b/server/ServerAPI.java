/*
 * Stand-in for the integration server's API: registers a flow service in a package.
 */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.flow.FlowRoot;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSSignature;

public class ServerAPI {

    public static void registerFlowService(String packageName, NSName name, FlowRoot flow, NSSignature signature)
        throws ServiceSetupException
    {
        Package pkg = PackageManager.getPackage(packageName);
        if(pkg == null) {
            throw new ServiceSetupException("Package not found: " + packageName);
        }
        if(Namespace.current().nodeExists(name)) {
            throw new ServiceSetupException("Node already exists: " + name);
        }
        Namespace.current().putNode(new BaseService(name, signature, null, flow), pkg);
    }
}
