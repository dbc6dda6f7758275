/*
 * Stand-in for the integration server's API: a field of a signature or document type; type 1 is a
 * string, 2 a document and 3 an object.
 */
package com.wm.lang.ns;

import com.wm.app.b2b.server.ns.Namespace;

public class NSField extends NSNode {

    private final String name;
    private final int type;
    private final int dimensions;
    private int javaWrapperType;

    public NSField(Namespace ns, String name, int type, int dimensions)
    {
        this.name = name;
        this.type = type;
        this.dimensions = dimensions;
    }

    public String getName()
    {
        return name;
    }

    public void setJavaWrapperType(int javaWrapperType)
    {
        this.javaWrapperType = javaWrapperType;
    }
}
