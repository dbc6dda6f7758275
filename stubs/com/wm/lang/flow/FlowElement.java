/*
 * Stand-in for the integration server's API: a step of a flow service, with its settings and the
 * steps inside it. Flow services are kept as these trees and not executed.
 */
package com.wm.lang.flow;

import com.wm.util.Values;

import java.util.ArrayList;
import java.util.List;

public class FlowElement {

    protected final Values values;
    private final List<FlowElement> nodes = new ArrayList<FlowElement>();

    public FlowElement(Values values)
    {
        this.values = values == null ? new Values() : values;
    }

    public void addNode(FlowElement node)
    {
        nodes.add(node);
    }

    public List<FlowElement> getNodes()
    {
        return nodes;
    }

    public void setName(String name)
    {
        values.put("name", name);
    }

    /**
     * Names the pipeline field of a set or delete step.
     */
    public void setField(String name, int type, int dimensions)
    {
        putPath("field", new String[] { name }, new int[] { type }, new int[] { dimensions });
    }

    public void setField(String path)
    {
        values.put("field", path);
    }

    public void setField(String[] names, int[] types, int[] dimensions)
    {
        putPath("field", names, types, dimensions);
    }

    /**
     * Keeps a pipeline path in the form "name;type;dimensions/name;type;dimensions".
     */
    protected void putPath(String key, String[] names, int[] types, int[] dimensions)
    {
        StringBuilder path = new StringBuilder();
        for(int i = 0; i < names.length; i++) {
            path.append(i > 0 ? "/" : "").append(names[i]).append(';').append(types[i]).append(';').append(dimensions[i]);
        }
        values.put(key, path.toString());
    }
}
