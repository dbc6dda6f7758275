/*
 * Stand-in for the integration server's API: a flow step that changes the pipeline through the
 * copy, set and delete steps inside it.
 */
package com.wm.lang.flow;

import com.wm.util.Values;

public class FlowMap extends FlowElement {

    public FlowMap(Values values)
    {
        super(values);
    }
}
