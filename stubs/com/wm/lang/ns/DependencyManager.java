/*
 * Stand-in for the integration server's API: tells which nodes a node references.
 */
package com.wm.lang.ns;

import com.wm.app.b2b.server.ns.NSDependencyManager;
import com.wm.data.IData;

public interface DependencyManager {

    IData getReferenced(NSName name, NSDependencyManager.NSFilter filter);
}
