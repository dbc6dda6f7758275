/*
 * Stand-in for the integration server's API: a record whose fields are those of a referenced
 * document type.
 */
package com.wm.lang.ns;

import com.wm.app.b2b.server.ns.Namespace;

public class NSRecordRef extends NSRecord {

    private final NSRecord target;

    public NSRecordRef(Namespace ns, String name, NSRecord target, int dimensions)
    {
        super(ns, name, dimensions);
        this.target = target;
    }

    @Override
    public NSField[] getFields()
    {
        return target.getFields();
    }
}
