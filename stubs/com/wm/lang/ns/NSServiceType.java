/*
 * Stand-in for the integration server's API: the kind of a service, such as "java" or "flow".
 */
package com.wm.lang.ns;

public class NSServiceType extends NSType {

    public NSServiceType(String name)
    {
        super(name);
    }

    public boolean isSpecService()
    {
        return "spec".equals(toString());
    }
}
