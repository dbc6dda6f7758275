/*
 * Stand-in for the integration server itself: the runner that loads the IwTestAgent package and
 * plays the server's part, and no more. The server home is the working directory. It registers
 * the package's services (each public static method of iw.test.agent taking the pipeline, as
 * "iw.test.agent.<class>:<method>"), the folders and document types listed in
 * packages/IwTestAgent/ns.properties and a few host services, then runs the package's startup
 * services. Each line of standard input, "[user/session] service key=value ...", is invoked
 * through the invoke chain and its output pipeline, or its error, printed; "a/b=v" sets a field
 * of a nested document and "a[0]=v" an entry of a string list. At the end of input it runs the
 * package's shutdown services. The remote aliases, all pointing at this server, come from the
 * system property remote.aliases, and the package IwTest with its service iw.test.admin:info
 * stands in for the central test server's package.
 */
package com.wm.app.b2b.server;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.ns.Interface;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSSignature;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Properties;
import java.util.stream.Stream;

public class Main {

    /**
     * Host services: name, method of this class, input fields and output fields.
     */
    private static final String[][] hostServices = {
        { "pub.math:addInts", "addInts", "num1:1,num2:1", "value:1" },
        { "pub.string:concat", "concat", "inString1:1,inString2:1", "value:1" },
        { "pub.flow:tracePipeline", "tracePipeline", "", "" },
        { "pub.remote:invoke", "remoteInvoke", "$alias:1,$service:1,$scope:1", "" },
        { "wm.server.remote:getServerAliases", "getServerAliases", "", "servers:1" },
        { "wm.server.ns:deleteNode", "deleteNode", "node_nsName:1", "" } };

    public static void main(String[] args) throws Exception
    {
        start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for(String line; (line = in.readLine()) != null; ) {
            if(!line.isBlank() && !line.startsWith("#")) {
                System.out.println(run(line));
            }
        }
        runServices("shutdown_services");
    }

    public static void start() throws Exception
    {
        new File("config").mkdirs();
        System.setProperty("watt.net.primaryListener", System.getProperty("watt.net.primaryListener", "HTTPListener@5555"));
        Package host = new Package("Host");
        host.getManifest().setProperty("system_package", "yes");
        PackageManager.addPackage(host);
        for(String[] service : hostServices) {
            register(service[0], Main.class.getMethod(service[1], IData.class), host, service[2], service[3]);
        }

        Package agent = new Package("IwTestAgent");
        PackageManager.addPackage(agent);
        Path classes = Paths.get(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        try (Stream<Path> files = Files.walk(classes.resolve("iw/test/agent"))) {
            for(Path file : (Iterable<Path>)files::iterator) {
                String name = classes.relativize(file).toString().replace(File.separatorChar, '.');
                if(!name.endsWith(".class") || name.contains("$")) continue;
                Class<?> c = Class.forName(name.substring(0, name.length() - 6), false, Main.class.getClassLoader());
                for(Method method : c.getMethods()) {
                    if(Modifier.isStatic(method.getModifiers()) && Arrays.equals(method.getParameterTypes(), new Class<?>[] { IData.class })) {
                        register(c.getName().replaceAll("_$", "") + ":" + method.getName(), method, agent, "", "");
                    }
                }
            }
        }

        Properties nodes = new Properties();
        try (InputStream in = Files.newInputStream(Paths.get("packages/IwTestAgent/ns.properties"))) {
            nodes.load(in);
        }
        for(String name : nodes.stringPropertyNames()) {
            String fields = nodes.getProperty(name);
            NSNode node = fields.isEmpty() ? new Interface(NSName.create(name)) : record(name, fields);
            node.setNSName(NSName.create(name));
            Namespace.current().putNode(node, agent);
        }
        runServices("startup_services");

        // Added after the startup services: logging:setup leaves the logging to a local IwTest
        // package, while this one only plays the central server's.
        Package central = new Package("IwTest");
        PackageManager.addPackage(central);
        register("iw.test.admin:info", Main.class.getMethod("info", IData.class), central, "", "");
    }

    private static void register(String name, Method method, Package pkg, String in, String out)
    {
        NSSignature signature = new NSSignature(record("in", in), record("out", out));
        Namespace.current().putNode(new BaseService(NSName.create(name), signature, method, null), pkg);
    }

    /**
     * Builds a record from "name:type,name:type", type 1 a string and 2 a document.
     */
    private static NSRecord record(String name, String fields)
    {
        NSRecord record = new NSRecord(Namespace.current(), name, 0);
        for(String field : fields.split(",")) {
            if(field.isEmpty()) continue;
            String[] parts = field.split(":");
            record.addField(new NSField(Namespace.current(), parts[0], Integer.parseInt(parts[1]), 0));
        }
        return record;
    }

    private static void runServices(String key) throws Exception
    {
        for(String name : PackageManager.getPackage("IwTestAgent").getProperty(key).split(",")) {
            Service.doInvoke(NSName.create(name.trim()), IDataFactory.create());
        }
    }

    /**
     * Invokes one input line in its user's session and returns the output, a line a field.
     */
    public static String run(String line)
    {
        String[] tokens = line.trim().split("\\s+");
        int i = 0;
        String user = "Administrator";
        String session = "default";
        if(tokens[0].contains("/") && !tokens[0].contains("=")) {
            user = tokens[0].substring(0, tokens[0].indexOf('/'));
            session = tokens[0].substring(tokens[0].indexOf('/') + 1);
            i++;
        }
        InvokeState.getCurrentState().setSession(SessionManager.create().createSession(session, new User(user)));
        NSName service = NSName.create(tokens[i]);
        IData pipeline = IDataFactory.create();
        for(i++; i < tokens.length; i++) {
            int eq = tokens[i].indexOf('=');
            set(pipeline, tokens[i].substring(0, eq), tokens[i].substring(eq + 1));
        }
        StringBuilder out = new StringBuilder();
        try {
            print(out, "", Service.doInvoke(service, pipeline));
        } catch (Exception e) {
            out.append("error=").append(e.getClass().getName()).append(": ").append(e.getMessage()).append('\n');
        }
        return out.toString();
    }

    private static void set(IData doc, String path, String value)
    {
        IDataCursor cursor = doc.getCursor();
        int slash = path.indexOf('/');
        int bracket = path.indexOf('[');
        if(slash > 0) {
            String name = path.substring(0, slash);
            IData child = IDataUtil.getIData(cursor, name);
            if(child == null) {
                IDataUtil.put(cursor, name, child = IDataFactory.create());
            }
            set(child, path.substring(slash + 1), value);
        } else if(bracket > 0) {
            String name = path.substring(0, bracket);
            int index = Integer.parseInt(path.substring(bracket + 1, path.length() - 1));
            String[] list = (String[])IDataUtil.get(cursor, name);
            list = Arrays.copyOf(list == null ? new String[0] : list, Math.max(index + 1, list == null ? 0 : list.length));
            list[index] = value;
            IDataUtil.put(cursor, name, list);
        } else {
            IDataUtil.put(cursor, path, value);
        }
    }

    private static void print(StringBuilder out, String path, Object value)
    {
        if(value instanceof IData) {
            IDataCursor cursor = ((IData)value).getCursor();
            while(cursor.next()) {
                print(out, path.isEmpty() ? cursor.getKey() : path + "/" + cursor.getKey(), cursor.getValue());
            }
        } else if(value instanceof Object[]) {
            Object[] list = (Object[])value;
            for(int i = 0; i < list.length; i++) {
                print(out, path + "[" + i + "]", list[i]);
            }
        } else {
            out.append(path).append('=').append(value).append('\n');
        }
    }

    private static String[] aliases()
    {
        return System.getProperty("remote.aliases", "local,central").split(",");
    }

    public static void addInts(IData pipeline)
    {
        IDataMap map = new IDataMap(pipeline);
        map.put("value", String.valueOf(Long.parseLong(map.getAsString("num1")) + Long.parseLong(map.getAsString("num2"))));
    }

    public static void concat(IData pipeline)
    {
        IDataMap map = new IDataMap(pipeline);
        map.put("value", map.getAsNonEmptyString("inString1", "") + map.getAsNonEmptyString("inString2", ""));
    }

    public static void tracePipeline(IData pipeline)
    {
        StringBuilder out = new StringBuilder("--- pipeline ---\n");
        print(out, "", pipeline);
        System.out.print(out);
    }

    /**
     * The central test server's info service: config.checkAlias only needs the call to succeed.
     */
    public static void info(IData pipeline) {}

    public static void getServerAliases(IData pipeline)
    {
        new IDataMap(pipeline).put("servers", aliases());
    }

    public static void deleteNode(IData pipeline) throws ServiceException
    {
        String name = new IDataMap(pipeline).getAsNonEmptyString("node_nsName");
        if(Namespace.current().deleteNode(NSName.create(name)) == null) {
            throw new ServiceException("Node not found: " + name);
        }
    }

    /**
     * Runs $service on this server for a known $alias. An unknown service fails with the error type
     * of the server's unknown service error, any other error with the class of that error.
     */
    public static void remoteInvoke(IData pipeline) throws com.wm.app.b2b.client.ServiceException
    {
        IDataMap map = new IDataMap(pipeline);
        String alias = map.getAsString("$alias");
        NSName service = NSName.create(map.getAsString("$service"));
        if(!Arrays.asList(aliases()).contains(alias)) {
            throw new com.wm.app.b2b.client.ServiceException(ServiceException.class.getName(), "Unknown alias: " + alias);
        }
        if(Namespace.getService(service) == null) {
            throw new com.wm.app.b2b.client.ServiceException("com.wm.app.b2b.server.UnknownServiceException", "Unknown service: " + service);
        }
        try {
            Service.doInvoke(service, pipeline);
        } catch (Exception e) {
            throw new com.wm.app.b2b.client.ServiceException(e.getClass().getName(), e.getMessage());
        }
    }
}
