/*
 * Stand-in for the integration server's API: a document type, or the input or output of a
 * signature, made of fields.
 */
package com.wm.lang.ns;

import com.wm.app.b2b.server.ns.Namespace;

import java.util.ArrayList;

public class NSRecord extends NSField {

    private final ArrayList<NSField> fields = new ArrayList<NSField>();

    public NSRecord(Namespace ns, String name, int dimensions)
    {
        super(ns, name, 2, dimensions);
    }

    public void addField(NSField field)
    {
        fields.add(field);
    }

    public NSField[] getFields()
    {
        return fields.toArray(new NSField[0]);
    }
}
