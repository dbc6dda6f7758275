/*
 * Stand-in for the integration server's API: a folder node to be put into the namespace.
 */
package com.wm.app.b2b.server.ns;

import com.wm.lang.ns.NSInterface;
import com.wm.lang.ns.NSName;

public class Interface extends NSInterface {

    public Interface(NSName name)
    {
        setNSName(name);
    }
}
