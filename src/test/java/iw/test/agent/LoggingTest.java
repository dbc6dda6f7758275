/*
 * Tests the logging services. setup installs a "console" appender on the root logger and sets the
 * agent logger's level. setLevel and log act on named log4j loggers, and the results are checked
 * with an appender that keeps each event in memory.
 */
package iw.test.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

public class LoggingTest extends AgentTest {

    /**
     * Collects each event as "LEVEL message", such as "ERROR shown". It formats the text itself,
     * so it needs no layout.
     */
    static class Capture extends AppenderSkeleton {

        final List<String> lines = new ArrayList<String>();

        @Override
        protected void append(LoggingEvent event)
        {
            lines.add(event.getLevel() + " " + event.getRenderedMessage());
        }

        @Override
        public void close() {}

        @Override
        public boolean requiresLayout()
        {
            return false;
        }
    }

    @Test
    public void setupReadsThePackageConfiguration() throws Exception
    {
        // Clearing the appenders and the level first means the assertions below see only what
        // setup added.
        Logger.getRootLogger().removeAllAppenders();
        Logger.getLogger("iw.test.agent").setLevel(null);
        // setup still works while the IwTest package is not installed.
        withoutIwTest(() -> invoke("iw.test.agent.logging:setup"));
        assertTrue(Logger.getRootLogger().getAppender("console") != null);
        assertEquals(Level.INFO, Logger.getLogger("iw.test.agent").getLevel());
    }

    @Test
    public void setLevelFiltersWhatLogWrites() throws Exception
    {
        Capture capture = new Capture();
        Logger.getLogger("iw.test.agent.check").addAppender(capture);
        invoke("iw.test.agent.logging:setLevel", "logger", "iw.test.agent.check", "level", "warn");
        assertEquals(Level.WARN, Logger.getLogger("iw.test.agent.check").getLevel());
        // At WARN an info message is dropped. The third call has no message and adds no line,
        // since only "ERROR shown" is captured.
        invoke("iw.test.agent.logging:log", "logger", "iw.test.agent.check", "level", "info", "message", "hidden");
        invoke("iw.test.agent.logging:log", "logger", "iw.test.agent.check", "level", "error", "message", "shown");
        invoke("iw.test.agent.logging:log", "logger", "iw.test.agent.check", "level", "error");
        assertEquals(List.of("ERROR shown"), capture.lines);
    }
}
