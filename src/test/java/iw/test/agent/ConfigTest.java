/*
 * Tests the agent's config services. get reports the agent version, whether the central alias is
 * usable, the known aliases, this server's host port and protocol, and the settings. set writes
 * only known keys to config/iw-test-agent.cnf and applies the logger level. set also refuses a
 * central alias that cannot be called or whose server lacks iw.test.admin:info.
 */
package iw.test.agent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.softwareag.util.IDataMap;
import com.wm.data.IData;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Test;

public class ConfigTest extends AgentTest {

    @Test
    public void getGivesSettingsVersionAliasesAndHost() throws Exception
    {
        IData output = invoke("iw.test.agent.config:get");
        assertEquals("1.0.0", get(output, "agent.version"));
        assertEquals("true", get(output, "central.alias.valid"));
        // The local check fails once the IwTest package is taken out of this server's package
        // table, even though the first get reported the alias as valid.
        withoutIwTest(() -> assertEquals("The IwTest package is not installed on this server",
            get(invoke("iw.test.agent.config:get"), "central.alias.message")));
        assertArrayEquals(new String[] { "central" }, new IDataMap(output).getAsStringArray("system.aliases"));
        IData host = new IDataMap(output).getAsIData("host");
        assertEquals("5555", get(host, "port"));
        assertEquals("http", get(host, "protocol"));
        assertTrue(new IDataMap(output).containsKey("record.storage.location"));

        String listener = System.getProperty("watt.net.primaryListener");
        // Setting the listener to "HTTPSListener@5543" yields port 5543 and protocol https, so get
        // takes the host from this property on each call. The old value is restored afterwards.
        System.setProperty("watt.net.primaryListener", "HTTPSListener@5543");
        try {
            host = new IDataMap(invoke("iw.test.agent.config:get")).getAsIData("host");
            assertEquals("5543", get(host, "port"));
            assertEquals("https", get(host, "protocol"));
        } finally {
            System.setProperty("watt.net.primaryListener", listener);
        }
    }

    @Test
    public void setPersistsKnownSettingsAndAppliesTheLevel() throws Exception
    {
        invoke("iw.test.agent.config:set", "logger.level", "debug", "record.sample.interval.ms", "1500", "unknown", "x");
        // The file below still holds 1500, so "1.5s" is not stored, and set does not fail on it
        // either.
        invoke("iw.test.agent.config:set", "record.sample.interval.ms", "1.5s");
        assertEquals(Level.DEBUG, Logger.getLogger("iw.test.agent").getLevel());

        Properties saved = new Properties();
        try (InputStream in = new FileInputStream("config/iw-test-agent.cnf")) {
            saved.load(in);
        }
        assertEquals("1500", saved.getProperty("record.sample.interval.ms"));
        assertEquals("debug", saved.getProperty("logger.level"));
        // The test never passed this key, so the saved file holds settings beyond those given to
        // set.
        assertEquals("true", saved.getProperty("record.stubs.use.service.signature"));
        assertEquals(null, saved.getProperty("unknown"));
    }

    @Test
    public void setChecksTheCentralAlias() throws Exception
    {
        assertFails("The server at alias nowhere could not be called", () -> invoke("iw.test.agent.config:set", "central.alias", "nowhere"));
        // An alias that can be called is still refused when its server lacks iw.test.admin:info.
        withoutInfo(() -> assertFails("The server at alias central does not have the IwTest package",
            () -> invoke("iw.test.agent.config:set", "central.alias", "central")));
        invoke("iw.test.agent.config:set", "central.alias", "central");
        assertEquals("true", get(invoke("iw.test.agent.config:get"), "central.alias.valid"));
        // An empty alias is accepted without any server check and is stored as "".
        invoke("iw.test.agent.config:set", "central.alias", "");
        assertEquals("", config.getSettings().getProperty("central.alias"));
    }
}
