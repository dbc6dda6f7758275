/*
 * Stand-in for the integration server's API: a map step that sets a pipeline field to a value.
 */
package com.wm.lang.flow;

import com.wm.util.Values;

public class FlowMapSet extends FlowElement {

    public FlowMapSet(Values values)
    {
        super(values);
    }

    public void setInput(Object input)
    {
        values.put("input", input);
    }

    public void setOverwrite(boolean overwrite)
    {
        values.put("overwrite", overwrite);
    }
}
