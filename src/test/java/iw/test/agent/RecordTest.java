/*
 * Tests recording. record:on puts a service under recording, optionally with stub services, and
 * each recorded call writes a folder under the storage location. startup and shutdown add or take
 * the processor out of the chain, and enable and disable switch it while it stays there. The
 * service signature filters what is written, and the sample interval limits how often a call is
 * recorded. Each test gets a fresh temporary folder as storage with interval 0, and all recordings
 * are removed afterwards.
 */
package iw.test.agent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RecordTest extends AgentTest {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    @After
    public void clearRecordings() throws Exception
    {
        invoke("iw.test.agent.record:removeAll");
    }

    @Before
    public void useStorage() throws Exception
    {
        // Interval 0 records every call; theSignatureFiltersAndTheIntervalSamples raises it to
        // show sampling.
        config.set(doc("record.storage.location", storage.getRoot().getPath(), "record.sample.interval.ms", "0",
            "record.services.use.service.signature", "true"));
    }

    /**
     * A recorded service that calls pub.math:addInts.
     */
    public static void sum(IData pipeline) throws Exception
    {
        // The addInts output lands in the same pipeline, so sum returns value, and the inner call
        // counts as a stub call of the recording.
        Service.doInvoke(NSName.create("pub.math:addInts"), pipeline);
    }

    static File[] recordings(String service)
    {
        // Folders are named after the service with ':' replaced by '.', as in "pub.math.addInts".
        // listFiles gives null when the folder does not exist, and that is turned into an empty
        // array.
        File[] folders = new File(storage(), service).listFiles();
        return folders == null ? new File[0] : folders;
    }

    static File storage()
    {
        // Read on each call, so it follows config.set changes made inside a test.
        return new File(config.getSettings().getProperty("record.storage.location"));
    }

    static String read(File folder, String file) throws Exception
    {
        return new String(Files.readAllBytes(new File(folder, file).toPath()), "UTF-8");
    }

    @Test
    public void startupJoinsTheChainAndEnableSwitchesIt() throws Exception
    {
        invoke("iw.test.agent.record:on", "service", "pub.math:addInts");
        // Once shutdown is called the call below writes nothing and status shows running false.
        assertEquals("Recording stopped", get(invoke("iw.test.agent.record:shutdown"), "$message"));
        add(2, 3);
        assertEquals(0, recordings("pub.math.addInts").length);
        assertEquals("false", get(invoke("iw.test.agent.record:status"), "running"));

        assertEquals("Recording started", get(invoke("iw.test.agent.record:startup"), "$message"));
        add(2, 3);
        assertEquals(1, recordings("pub.math.addInts").length);
        // disable keeps the processor in the chain (running true) but stops recording, so the
        // count stays at 1.
        IData status = invoke("iw.test.agent.record:disable");
        assertEquals("true", get(status, "running"));
        assertEquals("false", get(status, "enabled"));
        add(2, 3);
        assertEquals(1, recordings("pub.math.addInts").length);
        assertEquals("true", get(invoke("iw.test.agent.record:enable"), "enabled"));
        add(2, 3);
        assertEquals(2, recordings("pub.math.addInts").length);
        // startup while already running reports a restart, not a start.
        assertEquals("Recording restarted", get(invoke("iw.test.agent.record:startup"), "$message"));
    }

    @Test
    public void onOffListAndRemoveAll() throws Exception
    {
        invoke("iw.test.agent.record:on", "service", "pub.math:addInts", "stubs", new String[] { "pub.string:concat" });
        // on creates the service's folder at once, before any call is recorded.
        assertEquals("Recording service pub.string:concat",
            get(invoke("iw.test.agent.record:on", "service", "pub.string:concat"), "$message"));
        assertTrue(new File(storage(), "pub.string.concat").isDirectory());
        invoke("iw.test.agent.record:off", "service", "pub.string:concat");
        IData[] listed = new IDataMap(invoke("iw.test.agent.record:list")).getAsIDataArray("recordingConfig");
        assertEquals(1, listed.length);
        assertEquals("pub.math:addInts", get(listed[0], "service"));
        // After off, concat is no longer a recorded service but is still listed as a stub of
        // addInts.
        assertArrayEquals(new String[] { "pub.string:concat" }, new IDataMap(listed[0]).getAsStringArray("stubs"));
        invoke("iw.test.agent.record:removeAll");
        assertEquals(0, new IDataMap(invoke("iw.test.agent.record:list")).getAsIDataArray("recordingConfig").length);
    }

    @Test
    public void onNeedsExistingServicesAndStorage() throws Exception
    {
        assertFails("Cannot record no.such:service: the service does not exist",
            () -> invoke("iw.test.agent.record:on", "service", "no.such:service"));
        assertFails("Cannot record with stub no.such:stub: the service does not exist",
            () -> invoke("iw.test.agent.record:on", "service", "pub.math:addInts", "stubs", new String[] { "no.such:stub" }));
        String missing = new File(storage.getRoot(), "missing").getPath();
        config.set(doc("record.storage.location", missing));
        assertFails("Cannot record pub.math:addInts: the storage location " + missing + " does not exist",
            () -> invoke("iw.test.agent.record:on", "service", "pub.math:addInts"));
        // None of the refused on calls left an entry in the list.
        assertEquals(0, new IDataMap(invoke("iw.test.agent.record:list")).getAsIDataArray("recordingConfig").length);
    }

    @Test
    public void aRecordingHoldsInputOutputAndStubCalls() throws Exception
    {
        register("test.record:sum", RecordTest.class, "sum");
        // Turned off so sum's files hold the pipeline as passed, not filtered through the
        // signature that register gave sum.
        config.set(doc("record.services.use.service.signature", "false"));
        invoke("iw.test.agent.record:on", "service", "test.record:sum", "stubs", new String[] { "pub.math:addInts" });
        invoke("test.record:sum", "num1", "2", "num2", "3");

        File recording = recordings("test.record.sum")[0];
        assertTrue(read(recording, "test-input.xml").contains("<value name=\"num1\">2</value>"));
        assertTrue(read(recording, "test-output.xml").contains("<value name=\"value\">5</value>"));
        // Stub calls are stored inside the recording folder, in a subfolder named after the stub,
        // with one folder per call.
        File stub = new File(recording, "pub.math.addInts").listFiles()[0];
        assertTrue(read(stub, "stub-input.xml").contains("<value name=\"num2\">3</value>"));
        assertTrue(read(stub, "stub-output.xml").contains("<value name=\"value\">5</value>"));

        // "x" makes addInts throw NumberFormatException, and the assertion compares the wrapped
        // exception's message.
        assertFails("For input string: \"x\"", () -> invoke("test.record:sum", "num1", "x", "num2", "3"));
        File[] both = recordings("test.record.sum");
        // listFiles gives no set order, so the failed recording is the one that is not the first.
        File failed = both[0].equals(recording) ? both[1] : both[0];
        assertTrue(read(failed, "test-error.xml").contains("<value name=\"class-name\">java.lang.NumberFormatException</value>"));
    }

    @Test
    public void theSignatureFiltersAndTheIntervalSamples() throws Exception
    {
        invoke("iw.test.agent.record:on", "service", "pub.math:addInts");
        invoke("pub.math:addInts", "num1", "2", "num2", "3", "extra", "dropped");
        File recording = recordings("pub.math.addInts")[0];
        // extra is not in the addInts signature, so it is left out of the recorded input.
        assertFalse(read(recording, "test-input.xml").contains("extra"));
        assertTrue(read(recording, "test-output.xml").contains("<value name=\"value\">5</value>"));

        config.set(doc("record.sample.interval.ms", "60000"));
        add(2, 3);
        // With a 60000 ms interval the second call comes too soon after the first and is not
        // recorded.
        assertEquals(1, recordings("pub.math.addInts").length);
    }
}
