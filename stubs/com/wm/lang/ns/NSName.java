/*
 * Stand-in for the integration server's API: the name of a namespace node, "folder.sub:node" for
 * a service or document type and "folder.sub" for a folder.
 */
package com.wm.lang.ns;

public class NSName {

    private final String fullName;

    private NSName(String fullName)
    {
        this.fullName = fullName;
    }

    /**
     * Returns null for a null or empty name.
     */
    public static NSName create(String fullName)
    {
        return fullName == null || fullName.isEmpty() ? null : new NSName(fullName);
    }

    public static NSName create(String folder, String node)
    {
        return create(folder + ":" + node);
    }

    public String getFullName()
    {
        return fullName;
    }

    @Override
    public String toString()
    {
        return fullName;
    }
}
