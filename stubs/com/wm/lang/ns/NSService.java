/*
 * Stand-in for the integration server's API: a service node of the namespace.
 */
package com.wm.lang.ns;

public class NSService extends NSNode {

    public static final NSType TYPE = new NSType("service");

    @Override
    public NSType getNodeType()
    {
        return TYPE;
    }
}
