/*
 * Stand-in for the integration server's API: what a package holds in the namespace.
 */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;

public class PackageStore {

    private final String packageName;

    PackageStore(String packageName)
    {
        this.packageName = packageName;
    }

    public boolean descriptionPathExists(NSName name)
    {
        NSNode node = Namespace.current().getNode(name);
        return node != null && node.getPackage().getName().equals(packageName);
    }
}
