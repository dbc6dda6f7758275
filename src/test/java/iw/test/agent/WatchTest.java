/*
 * Checks the agent's watch services. A static method is registered as the service
 * test.watch:callback, and each test subscribes it to events of host services through
 * iw.test.agent.watch:on. The test then triggers those services and takes the pipelines the
 * callback recorded from a shared queue. The queue is static and filled on other threads, so it is
 * cleared before each test and every subscription is removed after it, or a later test would see
 * leftovers. The helper next waits up to five seconds for each expected call, and a 200 ms poll
 * that returns null proves no extra call arrived.
 */
package iw.test.agent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.softwareag.util.IDataMap;
import com.wm.data.IData;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class WatchTest extends AgentTest {

    /**
     * Filled by the callback threads and drained by the test thread; the blocking queue lets next
     * wait for a call that is still in flight.
     */
    static final BlockingQueue<IData> calls = new LinkedBlockingQueue<IData>();

    /**
     * The callback service: keeps its input and the thread it ran on.
     */
    public static void callback(IData pipeline)
    {
        // Stores the thread name in the pipeline itself, so a test can compare it with its own
        // thread and show that the callback ran elsewhere.
        new IDataMap(pipeline).put("thread", Thread.currentThread().getName());
        calls.add(pipeline);
    }

    @Before
    public void registerCallback() throws Exception
    {
        // The queue is emptied on each setup, so a late callback from an earlier test is not taken
        // for one of this test.
        register("test.watch:callback", WatchTest.class, "callback");
        calls.clear();
    }

    @After
    public void clearCallbacks() throws Exception
    {
        invoke("iw.test.agent.watch:removeAll");
    }

    static void on(String service, String event) throws Exception
    {
        // Subscribes the shared callback to one event of one service; the event must be success,
        // error or end, as the rejected registration in onOffListAndRemoveAll shows.
        invoke("iw.test.agent.watch:on", "service", service, "event", event, "callback", "test.watch:callback");
    }

    static IData next() throws Exception
    {
        // Gives null instead of blocking forever when no callback comes within five seconds, so a
        // missing call fails the assertion that uses it.
        return calls.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void startupJoinsTheChainAndEnableSwitchesIt() throws Exception
    {
        on("pub.math:addInts", "success");
        assertEquals("Watching stopped", get(invoke("iw.test.agent.watch:shutdown"), "$message"));
        add(2, 3);
        assertEquals("false", get(invoke("iw.test.agent.watch:status"), "running"));

        assertEquals("Watching started", get(invoke("iw.test.agent.watch:startup"), "$message"));
        add(2, 3);
        assertEquals("success", get(next(), "event"));
        // Disabling keeps the watcher running but stops its callbacks, whereas shutdown reports
        // running as false.
        IData status = invoke("iw.test.agent.watch:disable");
        assertEquals("true", get(status, "running"));
        assertEquals("false", get(status, "enabled"));
        add(2, 3);
        assertEquals("true", get(invoke("iw.test.agent.watch:enable"), "enabled"));
        add(2, 3);
        assertEquals("success", get(next(), "event"));
        // Four additions were made but only two callbacks were taken. If the addition while
        // stopped or the one while disabled had fired, a success call would still be queued here.
        assertNull(calls.poll(200, TimeUnit.MILLISECONDS));
        // A second startup while watching is already running reports a restart rather than a fresh
        // start.
        assertEquals("Watching restarted", get(invoke("iw.test.agent.watch:startup"), "$message"));
    }

    @Test
    public void onOffListAndRemoveAll() throws Exception
    {
        on("pub.math:addInts", "success");
        on("pub.math:addInts", "end");
        on("pub.string:concat", "error");
        assertFails("Cannot register test.watch:callback for event done of pub.math:addInts: done is not success, error or end",
            () -> on("pub.math:addInts", "done"));
        // Three subscriptions on two services give two emitters, because listeners are grouped
        // under the service that emits them.
        assertEquals(2, new IDataMap(invoke("iw.test.agent.watch:list")).getAsIDataArray("emitters").length);

        // Removing one of the two addInts subscriptions and the only concat one leaves a single
        // emitter, so an emitter with no listeners drops out of the list.
        invoke("iw.test.agent.watch:off", "service", "pub.math:addInts", "event", "success", "callback", "test.watch:callback");
        invoke("iw.test.agent.watch:off", "service", "pub.string:concat", "event", "error", "callback", "test.watch:callback");
        IData[] emitters = new IDataMap(invoke("iw.test.agent.watch:list")).getAsIDataArray("emitters");
        assertEquals(1, emitters.length);
        IData listener = new IDataMap(emitters[0]).getAsIDataArray("listeners")[0];
        assertEquals("end", get(listener, "when"));
        assertArrayEquals(new String[] { "test.watch:callback" }, new IDataMap(listener).getAsStringArray("services"));

        // Without an event and a callback, off drops every listener of the service; after the new
        // concat subscription, only removeAll brings the list to zero.
        invoke("iw.test.agent.watch:off", "service", "pub.math:addInts");
        on("pub.string:concat", "success");
        invoke("iw.test.agent.watch:removeAll");
        assertEquals(0, new IDataMap(invoke("iw.test.agent.watch:list")).getAsIDataArray("emitters").length);
    }

    @Test
    public void eventsFireTheirCallbacksOnOtherThreads() throws Exception
    {
        // With all three events watched, a successful call fires success and end and a failing one
        // fires error and end, so each call yields exactly two callbacks.
        on("pub.math:addInts", "success");
        on("pub.math:addInts", "error");
        on("pub.math:addInts", "end");

        // the end callback is told which event ended the call
        add(2, 3);
        // Both calls report success, the end one included, because end is told which event
        // finished the call; their order is not fixed, so both get the same checks.
        for(IData call : new IData[] { next(), next() }) {
            assertEquals("success", get(call, "event"));
            assertEquals("pub.math:addInts", get(call, "emitter"));
            assertEquals("5", get(new IDataMap(call).getAsIData("data"), "value"));
            assertNotEquals(Thread.currentThread().getName(), get(call, "thread"));
        }

        // A non-numeric input makes the addition throw NumberFormatException; the caller still
        // sees that error, and the callbacks get its class and message.
        assertFails("For input string: \"x\"", () -> add("x", 3));
        for(IData call : new IData[] { next(), next() }) {
            assertEquals("error", get(call, "event"));
            assertEquals("java.lang.NumberFormatException", get(call, "exception"));
            assertEquals("For input string: \"x\"", get(call, "exceptionMessage"));
        }
        // Neither call produced a third callback.
        assertNull(calls.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void aCallbackThatCannotStartSkipsNoOther() throws Exception
    {
        // A second name for the same method is subscribed ahead of the shared callback and then
        // deleted from the namespace, so invoking it cannot start.
        register("test.watch:gone", WatchTest.class, "callback");
        invoke("iw.test.agent.watch:on", "service", "pub.math:addInts", "event", "success", "callback", "test.watch:gone");
        on("pub.math:addInts", "success");
        invoke("wm.server.ns:deleteNode", "node_nsName", "test.watch:gone");
        add(2, 3);
        // The remaining subscription still fires, although the deleted callback was registered
        // before it.
        assertEquals("success", get(next(), "event"));
    }
}
