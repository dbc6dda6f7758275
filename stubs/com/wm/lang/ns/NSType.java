/*
 * Stand-in for the integration server's API: the kind of a namespace node.
 */
package com.wm.lang.ns;

public class NSType {

    private final String name;

    public NSType(String name)
    {
        this.name = name;
    }

    @Override
    public String toString()
    {
        return name;
    }
}
