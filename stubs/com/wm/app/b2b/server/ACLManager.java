/*
 * Stand-in for the integration server's API: keeps the read and write ACL group of each
 * namespace node.
 */
package com.wm.app.b2b.server;

import java.util.Hashtable;

public class ACLManager {

    static final Hashtable<String, String> readGroups = new Hashtable<String, String>();
    static final Hashtable<String, String> writeGroups = new Hashtable<String, String>();

    public static void setReadAclGroup(String node, String group)
    {
        readGroups.put(node, group);
    }

    public static void setWriteAclGroup(String node, String group)
    {
        writeGroups.put(node, group);
    }
}
