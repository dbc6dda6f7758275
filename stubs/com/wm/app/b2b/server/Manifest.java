/*
 * Stand-in for the integration server's API: the settings of a package, read from
 * packages/<name>/manifest.properties.
 */
package com.wm.app.b2b.server;

import java.util.Properties;

public class Manifest extends Properties {

    public boolean isSystemPkg()
    {
        return "yes".equals(getProperty("system_package"));
    }
}
