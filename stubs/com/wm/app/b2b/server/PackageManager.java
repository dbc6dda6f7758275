/*
 * Stand-in for the integration server's API: the loaded packages by name.
 */
package com.wm.app.b2b.server;

import java.util.LinkedHashMap;
import java.util.Map;

public class PackageManager {

    private static final Map<String, Package> packages = new LinkedHashMap<String, Package>();

    public static synchronized void addPackage(Package pkg)
    {
        packages.put(pkg.getName(), pkg);
    }

    public static synchronized Package getPackage(String name)
    {
        return packages.get(name);
    }

    public static synchronized Package[] getAllPackages()
    {
        return packages.values().toArray(new Package[0]);
    }

    public static boolean isEnabled(String name)
    {
        Package pkg = getPackage(name);
        return pkg != null && pkg.isEnabled();
    }
}
