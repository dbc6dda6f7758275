/*
 * Wraps log4j for the agent. writeLog fills in a default logger and level and drops null messages,
 * while log and setLevel expose logging through pipeline inputs. applyLevel changes a logger's
 * level only when it differs and reports whether it did. setup configures log4j from the package's
 * log4j.xml and applies the stored logger.level setting, but only while IwTest is not enabled.
 * Loading the class also sets the read and write ACL groups of the agent's service folders.
 */
package iw.test.agent;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.PackageManager;
import com.wm.data.IData;
import com.wm.util.JournalLogger;

import java.util.Properties;
import java.util.ResourceBundle;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

public final class logging {

    private static ResourceBundle messages;

    static {
        messages = ResourceBundle.getBundle("iw.test.agent.messages");

        // restrict the agent's services to WmPrivate,
        // generated notifier services stay open to Default
        ACLManager.setReadAclGroup(
            "iw.test.agent", 
            "WmPrivate"
        );

        ACLManager.setWriteAclGroup(
            "iw.test.agent", 
            "WmPrivate"
        );
        
        ACLManager.setReadAclGroup(
            "iw.test.agent.notifier.generated", 
            "Default"
        );

        ACLManager.setWriteAclGroup(
            "iw.test.agent.notifier.generated", 
            "Default"
        );
    }

    public static final void log(IData params)
    {
        IDataMap pc = new IDataMap(params);
        String loggerName = pc.getAsNonEmptyString("logger");
        String levelName = pc.getAsNonEmptyString("level");
        String message = pc.getAsNonEmptyString("message");
        // log4j maps a missing or unknown level name to DEBUG.
        Level level = Level.toLevel(levelName);        

        writeLog(loggerName, level, message);
    }



    public static final void setLevel(IData params)
    {
        IDataMap pc = new IDataMap(params);
        String level = pc.getAsNonEmptyString("level");
        // The logger defaults to "iw.test.agent" when the input is absent or empty.
        String loggerName = pc.getAsNonEmptyString("logger", "iw.test.agent"); 

        if(logging.applyLevel(loggerName, level)) {
            logging.writeLog(
                loggerName,
                Level.INFO,
                String.format(logging.messages.getString("m12"), level)
            );
        }
    }



    public static final void setup(IData input)
    {
        // Runs only when the IwTest package is not enabled.
        if(PackageManager.isEnabled("IwTest") == false) {
            try {
                DOMConfigurator.configure("packages/IwTestAgent/config/log4j.xml");
                // Called after configure, so any log lines from config's class initializer and
                // file load use the configuration just applied.
                Properties settings = config.getSettings();

                logging.writeLog("iw.test.agent",
                    Level.INFO,
                    messages.getString("m11")
                );

                String levelSetting = settings.getProperty("logger.level");

                if(logging.applyLevel(levelSetting)) {
                    logging.writeLog("iw.test.agent",
                        Level.INFO,
                        String.format(messages.getString("m12"), levelSetting)
                    );
                }
            } catch (Exception e) {
                // Errors go to the server journal rather than log4j, so they are still recorded
                // when the log4j configuration did not load.
                JournalLogger.log(
                    3,
                    90,
                    1,
                    "[iw.test.agent.logger] Could not set up logging: "
                        + e.getClass().getName()
                        + ": "
                        + e.getMessage()
                );
            }
        }
    }

    /**
     * Always targets the "iw.test.agent" logger.
     */
    public static boolean applyLevel(String levelName)
    {
        return logging.applyLevel(null, levelName);
    }

    private static boolean applyLevel(String loggerName, String levelName)
    {
        if(levelName == null) return false;
        if(loggerName == null) loggerName = "iw.test.agent";
        boolean changed = false;
        Level level = Level.toLevel(levelName);

        // Compares with the logger's own level, which is null when the level is inherited, so a
        // logger with no level of its own always counts as changed. Applying "info" twice returns
        // true and then false.
        if(!level.equals(Logger.getLogger(loggerName).getLevel())) {
            Logger.getLogger(loggerName).setLevel(level);
            changed = true;
        } 

        return changed;
    }
    
    public static void writeLog(String loggerName, Level level, String message)
    {
        if(loggerName == null) loggerName = "iw.test.agent";
        if(level == null) level = Level.INFO;
        // Null messages are dropped, while a null logger or level falls back to "iw.test.agent" or
        // INFO.
        if(message == null) return;

        Logger.getLogger(loggerName).log(level, message);
    }
    
}
