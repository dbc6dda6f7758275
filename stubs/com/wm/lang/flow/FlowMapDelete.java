/*
 * Stand-in for the integration server's API: a map step that drops a pipeline field.
 */
package com.wm.lang.flow;

import com.wm.util.Values;

public class FlowMapDelete extends FlowElement {

    public FlowMapDelete(Values values)
    {
        super(values);
    }
}
