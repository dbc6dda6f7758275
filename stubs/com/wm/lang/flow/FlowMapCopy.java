/*
 * Stand-in for the integration server's API: a map step that copies one pipeline field to another.
 */
package com.wm.lang.flow;

import com.wm.util.Values;

public class FlowMapCopy extends FlowElement {

    public FlowMapCopy(Values values)
    {
        super(values);
    }

    public void setMapFrom(String name, int type, int dimensions)
    {
        putPath("from", new String[] { name }, new int[] { type }, new int[] { dimensions });
    }

    public void setMapFrom(String path)
    {
        values.put("from", path);
    }

    public void setMapTo(String[] names, int[] types, int[] dimensions)
    {
        putPath("to", names, types, dimensions);
    }

    public void setMapTo(String path)
    {
        values.put("to", path);
    }
}
