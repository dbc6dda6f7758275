/*
 * Stand-in for the integration server's API: a package of the server, its folder
 * packages/<name> below the server home and its manifest.
 */
package com.wm.app.b2b.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Package {

    private final String name;
    private final Manifest manifest = new Manifest();

    public Package(String name)
    {
        this.name = name;
        File file = new File("packages/" + name + "/manifest.properties");
        if(file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                manifest.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read " + file, e);
            }
        }
    }

    public String getName()
    {
        return name;
    }

    public String getProperty(String key)
    {
        return manifest.getProperty(key);
    }

    public boolean isEnabled()
    {
        return !"no".equals(manifest.getProperty("enabled"));
    }

    public Manifest getManifest()
    {
        return manifest;
    }

    public PackageStore getStore()
    {
        return new PackageStore(name);
    }
}
