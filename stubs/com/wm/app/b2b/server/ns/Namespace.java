/*
 * Stand-in for the integration server's API: the namespace, every node of the server by its full
 * name with the package that holds it.
 */
package com.wm.app.b2b.server.ns;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.Package;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSInterface;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * In this stub the namespace is one in-memory map of nodes by full name, kept in insertion order;
 * putNode also sets the node's package, and a null NSName finds nothing.
 */
public class Namespace {

    private static final Namespace instance = new Namespace();
    private final Map<String, NSNode> nodes = new LinkedHashMap<String, NSNode>();

    public static Namespace current()
    {
        return instance;
    }

    public static BaseService getService(NSName name)
    {
        NSNode node = instance.getNode(name);
        return node instanceof BaseService ? (BaseService)node : null;
    }

    public static NSInterface getInterface(NSName name)
    {
        NSNode node = instance.getNode(name);
        return node instanceof NSInterface ? (NSInterface)node : null;
    }

    public synchronized NSNode getNode(String name)
    {
        return nodes.get(name);
    }

    public NSNode getNode(NSName name)
    {
        return name == null ? null : getNode(name.getFullName());
    }

    public boolean nodeExists(NSName name)
    {
        return getNode(name) != null;
    }

    public synchronized void putNode(NSNode node, Package pkg)
    {
        node.setPackage(pkg);
        nodes.put(node.getNSName().getFullName(), node);
    }

    public synchronized NSNode deleteNode(NSName name)
    {
        return nodes.remove(name.getFullName());
    }

    public synchronized Collection<NSNode> getNodes()
    {
        return new ArrayList<NSNode>(nodes.values());
    }

    /**
     * Lists the nodes of the given type, each as nsname and package.
     */
    public IData[] getNodeList(NSType type)
    {
        ArrayList<IData> list = new ArrayList<IData>();
        for(NSNode node : getNodes()) {
            if(node.getNodeType() == type) {
                list.add(IDataFactory.create(new Object[][] {
                    { "nsname", node.getNSName().getFullName() },
                    { "package", node.getPackage().getName() } }));
            }
        }
        return list.toArray(new IData[0]);
    }
}
