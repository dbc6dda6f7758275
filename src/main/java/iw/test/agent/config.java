/*
 * Keeps the agent's settings in one static Properties table. The table is loaded from
 * config/iw-test-agent.cnf when the class is first used, topped up with defaults for missing keys,
 * and written back to that file after changes. get copies every setting into the caller's pipeline
 * and adds build and environment details from buildInfo. set takes a subset of known keys, checks
 * some of them, applies the logger level at once and then saves the whole table. checkAlias
 * reports whether the configured remote alias, or the local IwTest package when no alias is set,
 * can be used; both set and buildInfo rely on its message.
 */
package iw.test.agent;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;

import org.apache.log4j.Level;

public final class config {
    /**
     * The single process-wide table that get, set, buildInfo and saveSettings all read or write;
     * getSettings reloads it from file only while it is empty.
     */
    private static Properties settings = new Properties();
    private static ResourceBundle messages;

    static  {
        // The bundle must be loaded before loadSettings runs, because loadSettings formats its log
        // lines from messages and would otherwise hit a null bundle.
        messages = ResourceBundle.getBundle("iw.test.agent.messages");

        try {
            // Failures are logged instead of propagated, so the class still initializes;
            // getSettings later fills in defaults for anything that was not loaded.
            loadSettings();
        } catch (Exception e) {
            logging.writeLog("iw.test.agent.config",
                Level.ERROR,
                "Could not load configuration: " 
                    + e.getClass().getName() 
                    + ": "
                    + e.getMessage()
            );
        }
    }

    /**
     * Writes each setting into params as a string and then merges buildInfo's entries over them.
     * With no file present, for example, the pipeline receives record.sample.interval.ms "2000",
     * logger.level "info" and central.alias "", plus agent.version, central.alias.valid, host and
     * either system.aliases or error.
     */
    public static final void get(IData params)
    {
        IDataMap pc = new IDataMap(params);
        // getSettings also applies defaults, so the enumeration always includes the six default
        // keys.
        Properties settings = config.getSettings();
        Enumeration<?> e = settings.keys();

        while(e.hasMoreElements()) {
            String key = (String)e.nextElement();
            pc.put(key, config.settings.getProperty(key));
        }

        // add plugin version number
        IData buildInfo = buildInfo();
        IDataUtil.merge(buildInfo, params);
    }

    /**
     * Reads only six keys. getAsNonEmptyString yields null for absent or empty values, so those
     * settings keep their current value; central.alias is the exception, where an empty but
     * present value clears it. The alias is stored in memory before it is checked, so a failing
     * alias stays in effect for the running server, while the thrown exception skips saveSettings.
     */
    public static final void set(IData input) throws ServiceException
    {
        IDataMap pc = new IDataMap(input);
        String storageLocation = pc.getAsNonEmptyString("record.storage.location");
        String saveServices = pc.getAsNonEmptyString("record.services.use.service.signature");
        String saveStubs = pc.getAsNonEmptyString("record.stubs.use.service.signature");
        String interval = pc.getAsNonEmptyString("record.sample.interval.ms");
        String level = pc.getAsNonEmptyString("logger.level");
        String alias = pc.getAsNonEmptyString("central.alias");

        if(storageLocation != null) settings.put("record.storage.location", storageLocation);
        if(saveServices != null) settings.put("record.services.use.service.signature", saveServices);
        if(saveStubs != null) settings.put("record.stubs.use.service.signature", saveStubs);
        // The interval is stored only if it parses as an int: "1500" is kept, while "1.5s" is
        // dropped without an error.
        if(interval != null) {

            try {
                Integer.parseInt(interval);
                settings.put("record.sample.interval.ms", interval);
            } catch (NumberFormatException e) {}
        }
        if(level != null) {
            settings.put("logger.level", level);

            // applyLevel returns true only when the level actually changes, so the message is
            // logged once per real change. log4j maps an unknown name to DEBUG, even though the
            // text itself is stored.
            if(logging.applyLevel(level)) {
                logging.writeLog("iw.test.agent.config",
                    Level.INFO,
                    String.format(config.messages.getString("m12"), level)
                );
            }
        }

        if(alias != null) {
            logging.writeLog("iw.test.agent.config", 
                Level.DEBUG, 
                "Saving alias: "+alias
            );

            String error = checkAlias(alias);
            settings.put("central.alias", alias);
            if(error != null) {
                throw new ServiceException(error);
            }
        } else if(pc.containsKey("central.alias")) {
        	settings.put("central.alias", "");
        }

        // Saves the whole table, including defaults that were never set explicitly.
        saveSettings();
    }
    
    /**
     * Collects the agent package's version, whether the alias is usable, the names of the server's
     * remote aliases and this host's name, port and protocol. Because checkAlias runs here, each
     * call to get may make a remote invoke.
     */
    private static IData buildInfo()
    {
        IDataMap info = new IDataMap();
        String version = PackageManager.getPackage("IwTestAgent").getProperty("version");
        info.put("agent.version", version);

        String alias = settings.getProperty("central.alias");
        String aliasErr = checkAlias(alias);
        if(aliasErr == null) {
            info.put("central.alias.valid", "true");
        } else {
            info.put("central.alias.valid", "false");
            info.put("central.alias.message", aliasErr);
        }

        try {
            IData response = Service.doInvoke(
                NSName.create("wm.server.remote:getServerAliases"),
                IDataFactory.create()
            );

            IDataMap pc = new IDataMap(response);
            String[] aliases = pc.getAsStringArray("servers");
            ArrayList<String> externalAliases = new ArrayList<String>();

            for(String external : aliases) {
                // This is a substring test, so "local", "localhost" and any name containing
                // "local" anywhere are left out.
                if(external.indexOf("local") < 0) {
                    externalAliases.add(external);
                }
            }

            info.put("system.aliases", externalAliases.toArray(new String[externalAliases.size()]));
        } catch (Exception e) {
            // When the alias lookup fails, only its message is returned and system.aliases is
            // absent; the host section below is still built.
            info.put("error", e.getMessage());
        }
        

        IDataMap host = new IDataMap();
        // The listener text is split on '@' and the part after the first '@' is taken as the port.
        // For "HTTPSListener@5543", protocol is "https" and port is "5543"; any text not starting
        // with "HTTPS" gives "http".
        String property = System.getProperty("watt.net.primaryListener");
        String protocol = property.startsWith("HTTPS") ? "https" : "http";
        String[] listing = property.split("@");

        host.put("server", getHostname());
        host.put("port", listing[1]);
        host.put("protocol", protocol);

        info.put("host", host.getIData());

        return info.getIData();
    }

    /**
     * Runs the operating system's hostname command and returns its first output line. It returns
     * "unknown" if starting or reading the process throws, and null if the command prints nothing.
     */
    private static String getHostname()
    {
        String hostname = "unknown";
        
        try {
            Runtime runtime = Runtime.getRuntime();
            Process process = runtime.exec("hostname");
            // Blocks until the command exits, so its output is read only after it has finished.
            process.waitFor();
            BufferedReader isr = new BufferedReader(new InputStreamReader(process.getInputStream()));
            hostname = isr.readLine();
            isr.close();
        } catch (Exception e) {
            logging.writeLog("iw.test.agent.config", 
                Level.ERROR, 
                "Could not establish hostname: "
                + e.getClass().getName() 
                + ": " 
                + e.getMessage()
            );  
        }

        return hostname;
    }

    /**
     * Returns null when the alias is usable, otherwise a message from the bundle. With an empty
     * alias it checks that the IwTest package exists and is enabled. With a named alias it calls
     * iw.test.admin:info on that remote server and turns any exception into a message.
     */
    public static String checkAlias(String alias)
    {
        String error = null;

        if(alias == null || "".equals(alias)) {
            com.wm.app.b2b.server.Package p = PackageManager.getPackage("IwTest");

            if(p == null) {
                error = config.messages.getString("ca6");
            } else if(p.isEnabled() == false) {
                error = config.messages.getString("ca7");
            }
        } else {
            IDataMap pipeline = new IDataMap();
            pipeline.put("$alias", alias);
            pipeline.put("$service", "iw.test.admin:info");
            pipeline.put("$scope", "GLOBAL");

            try {
                Service.doInvoke(
                    NSName.create("pub.remote:invoke"),
                    pipeline.getIData()
                );
            } catch (Exception e) {
                if(e instanceof com.wm.app.b2b.client.ServiceException) {
                    com.wm.app.b2b.client.ServiceException x = (com.wm.app.b2b.client.ServiceException)e;
                    logging.writeLog("iw.test.agent.config", 
                        Level.ERROR,
                        "Error when calling pub.remote:invoke: " + x.getClass().getName() + ": " + x.getErrorType() + ": " + e.getMessage()
                    );
                    
                    // This error type means the remote side answered but reported the service
                    // unknown (ca9); any other client error type gets ca10, and non-client
                    // exceptions get ca8 with the message and class name.
                    if("com.wm.app.b2b.server.UnknownServiceException".equals(x.getErrorType())) {
                        error = String.format(
                            config.messages.getString("ca9"),
                            alias
                        );
                    } else {
                        error = String.format(
                            config.messages.getString("ca10"),
                            alias
                        );
                    }
                } else {
                    error = String.format(
                        config.messages.getString("ca8"),
                        e.getMessage() + "; " + e.getClass().getName()
                    );
                }

                logging.writeLog("iw.test.agent.config", Level.ERROR, error);
            }
        }

        return error;
    }

    /**
     * Overwrites the file with the full table and logs each entry at DEBUG.
     */
    private static void saveSettings() throws ServiceException
    {
        OutputStream fos = null;

        try {
            String fileName = "config/iw-test-agent.cnf";
            fos = new FileOutputStream(fileName);
            // The second argument of store is only a comment line written at the top of the file.
            // Properties.store on an OutputStream always writes ISO 8859-1 with unicode escapes.
            settings.store(fos, "utf-8");
            fos.close();

            for(String key : settings.stringPropertyNames()) {
                logging.writeLog("iw.test.agent.config",
                    Level.DEBUG,
                    String.format(messages.getString("ca2"), key, settings.getProperty(key))
                );
            }

            logging.writeLog("iw.test.agent.config",
                Level.DEBUG,
                String.format(messages.getString("ca3"))
            );
        } catch(IOException e) {
            // Write failures are reported, so set fails when the file could not be written.
            throw new ServiceException(String.format(messages.getString("ca11"), e.getMessage()));
        } finally {
            try {
                if(fos != null) fos.close();
            } catch(IOException ioe) {}
        }
    }

    /**
     * Returns the live shared table, not a copy, so changes made by callers affect every other
     * user. Defaults are re-applied on each call, which fills back any key that was removed.
     */
    public static Properties getSettings()
    {
        if(settings.size() == 0) {
            loadSettings();
        }

        applyDefaults();

        return settings;
    }

    /**
     * Merges file entries into the existing table without clearing keys that are already present.
     * A missing file or a read failure falls back to defaults; after a successful load, defaults
     * are left to getSettings.
     */
    private static void loadSettings()
    {
        String fileName = "config/iw-test-agent.cnf";
        File f = new File(fileName);

        if(f.exists()) {
            // Loading into a separate table means a read that fails partway adds nothing to the
            // shared settings.
            Properties loaded = new Properties();

            try {
                InputStream fis = new FileInputStream(f);
                loaded.load(fis);
                fis.close();

                for(String key : loaded.stringPropertyNames()) {
                    settings.put(key, loaded.getProperty(key));
                }

                logging.writeLog("iw.test.agent.config",
                    Level.DEBUG,
                    String.format(messages.getString("ca4"))
                );
            } catch(Exception e) {
                logging.writeLog("iw.test.agent.config",
                    Level.ERROR,
                    String.format(messages.getString("ca5"), e.getMessage())
                );

                applyDefaults();
                return;
            }
        } else {
            applyDefaults();

            logging.writeLog("iw.test.agent.config",
                Level.INFO,
                String.format(messages.getString("ca1"))
            );
        }
    }

    /**
     * Adds only missing keys and never overwrites a stored value, so values from the file or from
     * set always take precedence.
     */
    private static void applyDefaults()
    {

        if(!settings.containsKey("record.sample.interval.ms")) {
            settings.put("record.sample.interval.ms", "2000");
        }

        if(!settings.containsKey("record.storage.location")) {
            settings.put("record.storage.location", "pipeline");
        }

        if(!settings.containsKey("record.services.use.service.signature")) {
            settings.put("record.services.use.service.signature", "true");
        }

        if(!settings.containsKey("record.stubs.use.service.signature")) {
            settings.put("record.stubs.use.service.signature", "true");
        }

        if(!settings.containsKey("logger.level")) {
            settings.put("logger.level", "info");
        }

        if(!settings.containsKey("central.alias")) {
            settings.put("central.alias", "");
        }

    }
}
