/*
 * Stand-in for the integration server's API: a node of the namespace, with its name and the
 * package that holds it.
 */
package com.wm.lang.ns;

import com.wm.app.b2b.server.Package;

public class NSNode {

    private NSName nsName;
    private Package pkg;

    public NSName getNSName()
    {
        return nsName;
    }

    public void setNSName(NSName nsName)
    {
        this.nsName = nsName;
    }

    public Package getPackage()
    {
        return pkg;
    }

    public void setPackage(Package pkg)
    {
        this.pkg = pkg;
    }

    public NSType getNodeType()
    {
        return null;
    }
}
