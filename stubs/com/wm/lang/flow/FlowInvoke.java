/*
 * Stand-in for the integration server's API: a flow step that invokes the service named by its
 * "service" setting, with maps applied before and after the call.
 */
package com.wm.lang.flow;

import com.wm.util.Values;

public class FlowInvoke extends FlowElement {

    public FlowInvoke(Values values)
    {
        super(values);
    }

    public String getService()
    {
        return (String)values.get("service");
    }

    public void setInputMap(FlowMap map)
    {
        values.put("inputMap", map);
    }

    public void setOutputMap(FlowMap map)
    {
        values.put("outputMap", map);
    }
}
